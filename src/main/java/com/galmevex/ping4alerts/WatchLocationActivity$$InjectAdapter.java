/*
 * Dagger binding that builds WatchLocationActivity fragments and fills their injected Bus and
 * WatchLocationService fields. attach resolves one binding for each field by its type key, and
 * getDependencies reports both as members-injection dependencies. injectMembers then copies each
 * binding's current value into the matching field. attach must run before get or injectMembers,
 * because both binding fields stay null until then.
 */
package com.galmevex.ping4alerts;

import com.galmevex.ping4alerts.service.WatchLocationService;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WatchLocationActivity$$InjectAdapter extends Binding<WatchLocationActivity>
        implements MembersInjector<WatchLocationActivity>, Provider<WatchLocationActivity> {
    private Binding<Bus> mBus;
    private Binding<WatchLocationService> watchLocationService;

    public WatchLocationActivity$$InjectAdapter() {
        super("com.galmevex.ping4alerts.WatchLocationActivity", "members/com.galmevex.ping4alerts.WatchLocationActivity", false, WatchLocationActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", WatchLocationActivity.class, getClass().getClassLoader());
        watchLocationService = (Binding<WatchLocationService>) linker.requestBinding("com.galmevex.ping4alerts.service.WatchLocationService", WatchLocationActivity.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mBus);
        injectMembersBindings.add(watchLocationService);
    }

    @Override
    public WatchLocationActivity get() {
        // Each call constructs a new fragment with the no-argument constructor and injects it, so
        // callers never share an instance.
        WatchLocationActivity result = new WatchLocationActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(WatchLocationActivity object) {
        object.mBus = mBus.get();
        object.watchLocationService = watchLocationService.get();
    }

}
