/*
 * Wires Dagger field injection for ToggleQuietTimePreference. attach asks the linker for the
 * Context and SharedPreferences bindings and for the members binding of TwoStatePreference.
 * getDependencies reports all three as members-injection dependencies. injectMembers then copies
 * the resolved values into the preference's fields and delegates to the supertype binding. attach
 * must run before injectMembers, since the three binding fields stay null until then.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.jraf.android.backport.switchwidget.TwoStatePreference;

public final class ToggleQuietTimePreference$$InjectAdapter extends Binding<ToggleQuietTimePreference> implements MembersInjector<ToggleQuietTimePreference> {
    private Binding<Context> mContext;
    private Binding<SharedPreferences> mSharedPreferences;
    private Binding<TwoStatePreference> supertype;

    public ToggleQuietTimePreference$$InjectAdapter() {
        // A null provide key and a "members/" key register this adapter only for injecting fields
        // into existing instances, never for creating them; false marks it non-singleton.
        super(null, "members/com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference", false, ToggleQuietTimePreference.class);
    }

    @Override
    public void attach(Linker linker) {
        mContext = (Binding<Context>) linker.requestBinding("android.content.Context", ToggleQuietTimePreference.class, getClass().getClassLoader());
        mSharedPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", ToggleQuietTimePreference.class, getClass().getClassLoader());
        // The superclass is requested as a members binding so any fields it declares for injection
        // are filled on the same object.
        supertype = (Binding<TwoStatePreference>) linker.requestBinding("members/org.jraf.android.backport.switchwidget.TwoStatePreference", ToggleQuietTimePreference.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mContext);
        injectMembersBindings.add(mSharedPreferences);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ToggleQuietTimePreference object) {
        object.mContext = mContext.get();
        object.mSharedPreferences = mSharedPreferences.get();
        // Superclass fields are injected after this class's own two fields.
        supertype.injectMembers(object);
    }
}
