/*
 * Host screen that runs first-launch onboarding for location permission and then starts either
 * location tracking or server-only registration, depending on what the user allows. It also
 * schedules database cleanup and swaps three reused fragments into R.id.container from a bottom
 * navigation bar. The FIRST_TIME_PREF flag decides in onCreate whether onboarding appears, and
 * onRequestPermissionsResult sets it false once the user grants or acknowledges a denial. The Bus
 * is injected in onCreate and subscribed only between onResume and onPause. Static, lazily built
 * ImageLoader and DatabaseHelper instances are shared with other screens, for example
 * SavedItemDetailActivity deletes through getHelper.
 */
package com.galmevex.ping4alerts;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.galmevex.ping4alerts.jobs.DatabaseCleanJob;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.preferences.ShowPreferencesActivity;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.BitmapLruCache;
import com.galmevex.ping4alerts.utils.DatabaseHelper;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.Ln;
import com.squareup.otto.Bus;

import io.fabric.sdk.android.Fabric;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity
{
  private Context mContext;
  /**
   * Static, so one helper outlives individual activity instances; it is created on the first
   * getHelper call.
   */
  private static DatabaseHelper databaseHelper = null;
  private Dialog mOnboardingDialog;
  public static final String RUNNING_AS_TEST = "com.galmevex.ping4alerts.running_as_test";
  public static final String FIRST_TIME_PREF = "com.galmevex.ping4alerts.first_time";
  private static final int PERMISSION_REQUEST_CODE = 0;
  /**
   * Both permissions go into a single request, but onRequestPermissionsResult looks only at
   * grantResults[0], the fine-location result.
   */
  private String[] LocationPermissions = new String[] {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

  @Inject
  protected Bus eventBus;

  private static ImageLoader mImageLoader;

  /**
   * Synchronized so that concurrent first callers cannot build two loaders; the loader reuses the
   * application's shared request queue with a BitmapLruCache.
   */
  public static synchronized ImageLoader getImageLoader() {
    if (mImageLoader == null) {
      mImageLoader = new ImageLoader(GlobalState.getInstance().getRequestQueue(),
                                     new BitmapLruCache());
    }
    return mImageLoader;
  }

  public static synchronized DatabaseHelper getHelper() {
    if (databaseHelper == null) {
      // Built from the application context, so the cached static helper does not keep any activity
      // alive.
      databaseHelper = OpenHelperManager.getHelper(GlobalState.getAppContext(),
                                                   DatabaseHelper.class);
    }
    return databaseHelper;
  }

  public void initializeApp() {
    try {
      DatabaseHelper databaseHelper = MainActivity.getHelper();
      if (databaseHelper != null) {
        Dao alertDao = databaseHelper.getAlertInfoDao();
        if (alertDao != null) {
          // If this query throws SQLException, the Play Services check on the next line is skipped
          // and the error is only logged.
          alertDao.countOf();
        }
      }

      Globals.verifyGooglePlayServices(this, mContext);
    } catch (SQLException e) {
      log.error("Error trying to fetch the count of alerts and details.", e);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // eventBus is injected in onCreate, which always precedes onResume, so it is non-null here.
    // Unregistering in onPause keeps the activity from receiving events while in the background.
    eventBus.register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Ln.d("Unregister event bus");
    eventBus.unregister(this);
  }

  @Override
  protected void onStart() {
    super.onStart();

    GlobalState globalState = ((GlobalState) this.getApplication());
    // initializeApp repeats on every start for as long as GlobalState reports itself
    // uninitialized.
    if (!globalState.isInitialized()) {
      initializeApp();
    }
  }

  private ActionBarDrawerToggle mDrawerToggle = null;
  private AlertListFragment mAlertsActivityFragment = null;
  private ShowPreferencesActivity mPreferencesFragment = null;
  private WatchLocationActivity mWatchLocationFragment = null;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mContext = this;

    Fabric.with(this, new Crashlytics());
    Crashlytics.setUserIdentifier(Globals.getMobileId(this));

    Globals.verifyGooglePlayServices(this, this);

    // Don't start location tracking stuff unless location permissions granted.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // The default of true means a fresh install shows onboarding. Cancelling onboarding writes
    // true again, so only a permission result clears the flag.
    if (sharedPref.getBoolean(FIRST_TIME_PREF, true)) {
      showOnboardingDialog();
    } else {
      // Only fine location is tested here, whereas both broadcast receivers accept either fine or
      // coarse.
      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED) {

        // Permission is already granted
        log.info("Location permissions granted; starting location tracking...");
        Globals.initLocationTrackingServices(mContext);
      } else {
        // Permission is denied or hasn't been granted
        log.info("Location permissions aren't granted; check registration service");
        ServerRegistrationService.init(mContext);
      }
    }

    DatabaseCleanJob.scheduleJob();

    // Start all @Inject-donated functionality.
    final MainActivity ma = this;
    // Must run before onResume registers eventBus, because injection is what fills that field.
    Injector.init(new RootModule(), this);

    setContentView(R.layout.main_activity);

    BottomNavigationView mBottomNavigationView = (BottomNavigationView) this.findViewById(R.id.bottom_navigation);
    // Returning true for every item makes the tapped item show as selected, even for ids not
    // listed in the switch.
    mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
      switch (item.getItemId()) {
        case R.id.alert_list:
          ma.showAlertList();
          break;
        case R.id.watch_location:
          ma.launchWatchLocations();
          break;
        case R.id.settings:
          ma.launchSettings();
          break;
      }
      return true;
    });

    // On recreation the fragment manager restores the fragment that was already showing, so the
    // alert list is added only on first creation.
    if (savedInstanceState == null) {
      showAlertList();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mDrawerToggle != null) {
      mDrawerToggle.onConfigurationChanged(newConfig);
    }
  }

  private void launchWatchLocations() {
    if (mWatchLocationFragment == null) {
      mWatchLocationFragment = new WatchLocationActivity();
    }
    // The fragment instance is reused across taps. Here the guard is isAdded, while the other two
    // screens check isVisible.
    if (!mWatchLocationFragment.isAdded()) {
      // Pops one back-stack entry before the replace, and the replace is not added to the back
      // stack, so Back leaves the activity instead of walking through tabs.
      getSupportFragmentManager().popBackStack();
      getSupportFragmentManager().beginTransaction().replace(R.id.container, mWatchLocationFragment).commit();
    }
  }

  private void launchSettings() {
    if (mPreferencesFragment == null) {
      mPreferencesFragment = new ShowPreferencesActivity();
    }
    if (!mPreferencesFragment.isVisible()) {
      getSupportFragmentManager().popBackStack();
      getSupportFragmentManager().beginTransaction().replace(R.id.container, mPreferencesFragment).commit();
    }
  }

  private void showAlertList() {
    if (mAlertsActivityFragment == null) {
      mAlertsActivityFragment = new AlertListFragment();
    }
    if (!mAlertsActivityFragment.isVisible()) {
      getSupportFragmentManager().popBackStack();
      getSupportFragmentManager().beginTransaction().replace(R.id.container, mAlertsActivityFragment).commit();
    }
  }

  /**
   * Full-screen onboarding dialog. Orientation is locked while it shows and reset to SENSOR on
   * each exit path: back, cancel, grant, or acknowledged denial.
   */
  private void showOnboardingDialog() {
    mOnboardingDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
    final MainActivity ma = this;
    mOnboardingDialog.setOnKeyListener((dialog, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        mOnboardingDialog.dismiss();
        ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ma.finish();
      }
      // prevent the usual back-pressed action from destroying the activity
      return true;
    });
    View view = this.getLayoutInflater().inflate(R.layout.product_overview,  null);
    view.findViewById(R.id.ok_button).setOnClickListener( (l) -> {
      log.info("Requesting location permission now...");
      // The user's answer arrives in onRequestPermissionsResult; the dialog stays open until then.
      ActivityCompat.requestPermissions(ma, ma.LocationPermissions, PERMISSION_REQUEST_CODE);
    });
    view.findViewById(R.id.cancel_btn).setOnClickListener( (l) -> {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext());
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // Keeping the flag true means the next launch shows onboarding again.
        prefEditor.putBoolean(FIRST_TIME_PREF, true);
        prefEditor.apply();

        mOnboardingDialog.dismiss();
        ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        log.info("User cancelled onboarding screen.");
        ma.finish();
    });
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    mOnboardingDialog.addContentView(view, params);
    TextView policyTextView = (TextView)view.findViewById(R.id.policy);
    policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    mOnboardingDialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // requestCode is not checked, so any permission result delivered to this activity is handled
    // as the onboarding request.
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    SharedPreferences.Editor prefEditor = sharedPref.edit();

    // An empty grantResults, as when the request is interrupted, matches neither branch, so the
    // dialog stays up and the preference is unchanged.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // User agreed to allow location usage
      log.info("Location permission granted");
      prefEditor.putBoolean(FIRST_TIME_PREF, false).apply();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      mOnboardingDialog.dismiss();
      log.info("Starting location tracking...");
      Globals.initLocationTrackingServices(mContext);
    } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
      // User refused location usage
      log.info("Location permission denied");
      final MainActivity ma = this;
      // The dialog is not cancelable, so the user must pick one of the two buttons.
      new AlertDialog.Builder(mContext).setMessage(R.string.location_permission_text)
          .setCancelable(false)
          .setNegativeButton("Request Permission Again", (dialog, which) -> {
            // Asking again delivers a fresh result to this method, which repeats the grant or deny
            // handling.
            ActivityCompat.requestPermissions(ma, ma.LocationPermissions, PERMISSION_REQUEST_CODE);
            dialog.dismiss();
          })
          .setPositiveButton("Got It", (dialog, which) -> {
            // The flag is cleared even though permission was denied, so later launches skip
            // onboarding and onCreate takes the ServerRegistrationService branch.
            prefEditor.putBoolean(FIRST_TIME_PREF, false).apply();
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            ma.mOnboardingDialog.dismiss();
            log.info("Starting server registration...");
            ServerRegistrationService.init(ma.mContext);
            dialog.dismiss();
          }).create().show();
    }
  }

}
