/*
 * Dagger adapter that creates an AddWatchLocationActivity and fills its two injected fields, the
 * watch location service and the event bus. attach looks up both bindings from the linker by key,
 * getDependencies reports them as member-injection dependencies, and get builds the activity and
 * then calls injectMembers. Because injectMembers reads the bindings that attach stores, attach
 * must run before get or injectMembers.
 */
package com.galmevex.ping4alerts;

import com.galmevex.ping4alerts.service.WatchLocationService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AddWatchLocationActivity$$InjectAdapter extends Binding<AddWatchLocationActivity> implements Provider<AddWatchLocationActivity>, MembersInjector<AddWatchLocationActivity> {
    private Binding<WatchLocationService> watchLocationService;
    private Binding<Bus> mBus;

    public AddWatchLocationActivity$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each call to get builds a new
        // activity.
        super("com.galmevex.ping4alerts.AddWatchLocationActivity", "members/com.galmevex.ping4alerts.AddWatchLocationActivity", false, AddWatchLocationActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        watchLocationService = (Binding<WatchLocationService>) linker.requestBinding("com.galmevex.ping4alerts.service.WatchLocationService", AddWatchLocationActivity.class, getClass().getClassLoader());
        mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AddWatchLocationActivity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go only in the members set, since the activity's constructor takes no
        // arguments.
        injectMembersBindings.add(watchLocationService);
        injectMembersBindings.add(mBus);
    }

    @Override
    public AddWatchLocationActivity get() {
        AddWatchLocationActivity result = new AddWatchLocationActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AddWatchLocationActivity object) {
        // Direct assignment works because both fields are package-visible in the activity.
        object.watchLocationService = watchLocationService.get();
        object.mBus = mBus.get();
    }
}
