/*
 * Injects the Bus field of WatchListCursorAdapter through Dagger's binding mechanism. The linker
 * first calls attach to resolve the Bus binding. getDependencies then reports it as a
 * members-injection dependency, and injectMembers copies the bound Bus into the adapter's mBus
 * field.
 */
package com.galmevex.ping4alerts.adapters;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<WatchListCursorAdapter>} which injects the {@code @Inject}
 * fields of {@code WatchListCursorAdapter}.
 */
public final class WatchListCursorAdapter$$InjectAdapter extends Binding<WatchListCursorAdapter>
    implements MembersInjector<WatchListCursorAdapter> {
  private Binding<Bus> mBus;

  public WatchListCursorAdapter$$InjectAdapter() {
    // The null provide key means this binding only injects members and never constructs the
    // adapter.
    super(null, "members/com.galmevex.ping4alerts.adapters.WatchListCursorAdapter", false,
        WatchListCursorAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WatchListCursorAdapter.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBus);
  }

  @Override
  public void injectMembers(WatchListCursorAdapter object) {
    object.mBus = mBus.get();
  }

}
