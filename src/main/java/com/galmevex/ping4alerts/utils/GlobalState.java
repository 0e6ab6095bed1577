/*
 * Application subclass that sets up process-wide services at startup: crash reporting,
 * notification channels, logging to a rolling file and to logcat, and the background job creator.
 * It exposes itself and its application context through static getters. It also owns one lazily
 * created network request queue, which a preference can switch to a mock HTTP stack. Helper
 * methods tag requests so they can be cancelled together.
 */
package com.galmevex.ping4alerts.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.android.volley.mock.MockHttpStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.JobManager;
import com.galmevex.ping4alerts.jobs.JobHandler;

import io.fabric.sdk.android.Fabric;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalState extends Application {

    private static final Logger log = LoggerFactory.getLogger(GlobalState.class);

    private boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public static final String TAG = "Ping4alerts";

    private RequestQueue mRequestQueue;

    /**
     * Both statics are set in onCreate, so getInstance and getAppContext return null if called
     * before the application is created.
     */
    private static GlobalState sInstance;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the later setup steps so that code reached from them can already use the
        // static getters.
        sInstance = this;
        context = getApplicationContext();

        Fabric.with(this, new Crashlytics());

        NotificationUtils.initChannels(this);

        configureLogbackDirectly();

        JobManager.create(this).addJobCreator(new JobHandler());
    }

    /**
     * Allows the multi-dex to load before app starts
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return context;
    }

    public static synchronized GlobalState getInstance() { return sInstance; }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is read only when the queue is first built, so changing it later has no
            // effect for the rest of the process.
            boolean running_test = prefs.getBoolean("com.galmevex.ping4alerts.running_as_test", false);

            if(running_test) {
                log.warn("In test mode using MOCK Volley");
                mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new MockHttpStack());
            } else {
                mRequestQueue = Volley.newRequestQueue(getApplicationContext());
            }
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // An empty or null tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
        // requests.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Each attempt gets a 30 s initial timeout, with Volley's default retry count and backoff
        // multiplier. The one-argument overload below keeps whatever policy the request already
        // has and always tags with TAG.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        VolleyLog.d("Adding request to queue: %s", request.getUrl());
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request has been queued yet, since the queue is only created on first
        // use.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    private void configureLogbackDirectly() {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        final LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset clears any appenders and levels configured earlier, so the code below alone
        // decides where logs go.
        lc.reset();

        String path = getFilesDir().getAbsolutePath();

        // setup FileAppender
        final RollingFileAppender fileAppender = new RollingFileAppender();
        fileAppender.setAppend(true);
        fileAppender.setContext(lc);
        fileAppender.setFile(path+"/ping4alerts.txt");


        final TimeBasedRollingPolicy fileAppenderRollingPolicy = new TimeBasedRollingPolicy();
        // The yyyy-ww date pattern rolls the file over once a week, and setMaxHistory(2) keeps two
        // archived weeks besides the current file.
        fileAppenderRollingPolicy.setFileNamePattern(path+"/ping4alerts.%d{yyyy-ww}.txt");
        fileAppenderRollingPolicy.setMaxHistory(2);
        // The policy needs its parent appender before it starts, and the appender needs its policy
        // and encoder before its own start.
        fileAppenderRollingPolicy.setParent(fileAppender);
        fileAppenderRollingPolicy.setContext(lc);
        fileAppenderRollingPolicy.start();

        fileAppender.setRollingPolicy(fileAppenderRollingPolicy);

        final PatternLayoutEncoder filePle = new PatternLayoutEncoder();

        // File lines carry month/day and time to the millisecond, the thread, the level padded to
        // five characters, and the logger name shortened to about 36 characters.
        filePle.setPattern("%d{MM/dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        filePle.setContext(lc);
        filePle.start();
        fileAppender.setEncoder(filePle);

        fileAppender.start();

        // setup LogcatAppender
        final PatternLayoutEncoder logcatTagPle = new PatternLayoutEncoder();
        logcatTagPle.setContext(lc);
        // Logcat lines leave out time and level because logcat records those itself.
        logcatTagPle.setPattern("[%thread] %msg%n");
        logcatTagPle.start();

        final LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatTagPle);
        logcatAppender.start();

        // add the file and logcat appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE at the root sends every level to both appenders.
        root.setLevel(Level.TRACE);
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(lc);
    }

}
