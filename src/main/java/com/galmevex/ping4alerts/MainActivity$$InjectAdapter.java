/*
 * Dagger binding that supplies MainActivity's Bus field. attach looks up the Bus binding by key
 * through the linker, and getDependencies reports it as a members-injection dependency so the
 * graph can validate and link it. injectMembers then copies the bus into the activity, and get
 * creates a new activity and injects it the same way.
 */
package com.galmevex.ping4alerts;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MainActivity$$InjectAdapter extends Binding<MainActivity> implements MembersInjector<MainActivity>, Provider<MainActivity> {
  private Binding<Bus> eventBus;

  public MainActivity$$InjectAdapter() {
    super("com.galmevex.ping4alerts.MainActivity", "members/com.galmevex.ping4alerts.MainActivity", false, MainActivity.class);
  }

  @Override public void attach(Linker linker) {
    eventBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", MainActivity.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(eventBus);
  }

  @Override public MainActivity get() {
    MainActivity result = new MainActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MainActivity object) {
    // eventBus is set only in attach, so the linker must attach this binding before any injection,
    // or this line throws NullPointerException.
    object.eventBus = eventBus.get();
  }
}
