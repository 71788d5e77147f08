package com.quasavo.sacontacts;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.work.Configuration;

import com.quasavo.sacontacts.csdk.SACContactManager;
import com.quasavo.sacontacts.csdk.SACLocalDB;
import com.quasavo.sacontacts.csdk.SANativeForCSDK;
import com.quasavo.sacontacts.utils.NativeContactUtil;

/**
 * Application subclass that exposes a static context and remembers which activity is currently in
 * the foreground.
 */
public class SAContactsApplication extends Application implements Configuration.Provider {

    /**
     * Assigned in onCreate, so it is null before the application is created; getInstance casts it
     * back to this class.
     */
    public static Context sContext;
    private static Activity currentActivity;

    /**
     * Lives in an application-level ViewModelStore rather than an activity's store, so it survives
     * activity recreation and lasts for the whole process.
     */
    private GlobalViewModel globalViewModel;
    private ViewModelStore viewModelStore;

    @Override
    public void onCreate() {
        super.onCreate();

        // Save the context
        sContext = this;

        // Initialize ViewModelStore
        viewModelStore = new ViewModelStore();

        // Initialize the GlobalViewModel
        globalViewModel = new ViewModelProvider(viewModelStore,
                ViewModelProvider.AndroidViewModelFactory.getInstance(this))
                .get(GlobalViewModel.class);

        // Set app's theme
        setTheme();

        // Register the lifecycle callbacks to track the current activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Not needed for this implementation
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Not needed for this implementation
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Set the current activity when it's resumed
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clear the current activity when it's paused
                if (currentActivity == activity) {
                    // Clear only if the paused activity is the one being tracked, so a stale pause
                    // cannot wipe a newer activity; the field is null whenever no tracked activity
                    // is resumed.
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Not needed for this implementation
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Not needed for this implementation
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Not needed for this implementation
            }
        });
    }

    /**
     * WorkManager starts on first use with this configuration; the manifest has no androidx.startup
     * provider to start it.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static SAContactsApplication getInstance() {
        return (SAContactsApplication) sContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Get the GlobalViewModel instance.
     *
     * @return The GlobalViewModel
     */
    public GlobalViewModel getGlobalViewModel() {
        return globalViewModel;
    }

    /**
     * Clean up ViewModels when the application terminates.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears every ViewModel held by the application store, including globalViewModel.
        viewModelStore.clear();
    }

    /**
     * Order matters: the native library must be loaded before any native call, the JNI environment
     * set before the database is created, and the database opened before the manager wraps it and
     * is published through Globals.
     */
    public void appInit() {
        SACLocalDB.loadLibrary();
        SANativeForCSDK nativeMethods = new SANativeForCSDK();
        nativeMethods.setJNIEnv();
        SACLocalDB db = SACLocalDB.createInstance();
        db.open();
        SACContactManager manager = new SACContactManager(db);
        Globals.setContactManager(manager);
    }

    public void loadContactAccounts() {
        Globals.setContactAccounts(NativeContactUtil.getAllContactAccounts(sContext));
    }

    public void setTheme() {
        String theme = Prefs.getThemeMode();
        // "default" follows the system night mode; if the system reports anything other than yes
        // or no, theme stays "default" and ends up as light below.
        if (theme.compareToIgnoreCase("default") == 0) {
            UiModeManager uiModeMgr = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            int currentNightMode = uiModeMgr.getNightMode();
            if (currentNightMode == UiModeManager.MODE_NIGHT_YES) {
                theme = "night";
            } else if (currentNightMode == UiModeManager.MODE_NIGHT_NO) {
                theme = "light";
            }
        }

        // Only "night" (any case) selects dark mode; every other value, including unknown ones,
        // selects light.
        if (theme.compareToIgnoreCase("night") == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
