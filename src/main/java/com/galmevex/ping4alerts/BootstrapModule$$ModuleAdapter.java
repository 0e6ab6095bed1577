/*
 * Describes BootstrapModule to Dagger 1's runtime. It lists the classes whose members a graph
 * built from the module can inject, and contributes one binding, an Otto Bus. The graph creates
 * the module with newModule and collects bindings through getBindings. The Bus binding resolves by
 * calling module.provideOttoBus.
 */
package com.galmevex.ping4alerts;

import com.squareup.otto.Bus;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * Module adapter for {@link BootstrapModule}.
 */
public final class BootstrapModule$$ModuleAdapter extends ModuleAdapter<BootstrapModule> {
  /**
   * Each "members/" key names a class that the graph may inject through inject(target).
   */
  private static final String[] INJECTS = { "members/com.galmevex.ping4alerts.MainActivity", "members/com.galmevex.ping4alerts.WatchLocationActivity", "members/com.galmevex.ping4alerts.service.WatchLocationService", "members/com.galmevex.ping4alerts.AddWatchLocationActivity", "members/com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference", "members/com.galmevex.ping4alerts.dialogs.QuietTimeDialog", "members/com.galmevex.ping4alerts.adapters.WatchListCursorAdapter", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public BootstrapModule$$ModuleAdapter() {
    // The three false flags are the overrides, complete and library settings of ModuleAdapter.
    super(BootstrapModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, false);
  }

  @Override
  public BootstrapModule newModule() {
    return new BootstrapModule();
  }

  @Override
  public void getBindings(BindingsGroup bindings, BootstrapModule module) {
    bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideOttoBusProvidesAdapter(module));
  }

  /**
   * Provides access to a singleton {@link com.squareup.otto.Bus}.
   */
  public static final class ProvideOttoBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final BootstrapModule module;

    public ProvideOttoBusProvidesAdapter(BootstrapModule module) {
      // The true flag makes the binding a singleton, so provideOttoBus runs once and every
      // injection shares that Bus.
      super("com.squareup.otto.Bus", true, "com.galmevex.ping4alerts.BootstrapModule", "provideOttoBus");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Bus get() {
      // Delegates to the module instance passed in by getBindings.
      return module.provideOttoBus();
    }
  }
}
