package com.galmevex.ping4alerts;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.ping4alerts.service.WatchLocationService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Module adapter for {@link RootModule}.
 */
public final class RootModule$$ModuleAdapter extends ModuleAdapter<RootModule> {
  /**
   * Classes whose members this module may inject, written as "members/" keys. ObjectGraph rejects
   * injection into a class not listed here.
   */
  private static final String[] INJECTS = { "members/com.galmevex.ping4alerts.MainActivity", "members/com.galmevex.ping4alerts.WatchLocationActivity", "members/com.galmevex.ping4alerts.service.WatchLocationService", "members/com.galmevex.ping4alerts.AddWatchLocationActivity", "members/com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference", "members/com.galmevex.ping4alerts.dialogs.QuietTimeDialog", "members/com.galmevex.ping4alerts.adapters.WatchListCursorAdapter", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * Loaded with this module, so the Bus binding of BootstrapModule is in the same graph.
   */
  private static final Class<?>[] INCLUDES = { BootstrapModule.class, };

  public RootModule$$ModuleAdapter() {
    // Arguments: not overriding, includes BootstrapModule, complete, not a library.
    super(RootModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public RootModule newModule() {
    return new RootModule();
  }

  @Override
  public void getBindings(BindingsGroup bindings, RootModule module) {
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.content.SharedPreferences", new ProvideSharedPreferencesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.galmevex.ping4alerts.service.WatchLocationService", new ProvideWatchLocationServiceProvidesAdapter(module));
  }

  /**
   * Provides the application {@link android.content.Context}, not as a singleton.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final RootModule module;

    public ProvideContextProvidesAdapter(RootModule module) {
      super("android.content.Context", false, "com.galmevex.ping4alerts.RootModule", "provideContext");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Provides the default {@link android.content.SharedPreferences}, built from the Context binding.
   */
  public static final class ProvideSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
    private final RootModule module;
    private Binding<Context> context;

    public ProvideSharedPreferencesProvidesAdapter(RootModule module) {
      super("android.content.SharedPreferences", false, "com.galmevex.ping4alerts.RootModule", "provideSharedPreferences");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Must run before get, which reads the Context binding.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", RootModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // A method argument, so it goes into the get set.
      getBindings.add(context);
    }

    @Override
    public SharedPreferences get() {
      return module.provideSharedPreferences(context.get());
    }
  }

  /**
   * Provides access to a singleton {@link com.galmevex.ping4alerts.service.WatchLocationService}.
   */
  public static final class ProvideWatchLocationServiceProvidesAdapter extends ProvidesBinding<WatchLocationService> implements Provider<WatchLocationService> {
    private final RootModule module;
    private Binding<Context> context;

    public ProvideWatchLocationServiceProvidesAdapter(RootModule module) {
      // The true flag makes the service a singleton, so every screen that posts to it and
      // registers it on the bus shares one instance. This binding takes the place of the
      // service's own WatchLocationService$$InjectAdapter, which would build it without an api.
      super("com.galmevex.ping4alerts.service.WatchLocationService", true, "com.galmevex.ping4alerts.RootModule", "provideWatchLocationService");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", RootModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public WatchLocationService get() {
      // The service's constructor injects its own bus and context through Injector.
      return module.provideWatchLocationService(context.get());
    }
  }
}
