package com.quasavo.sacontacts;

import android.app.Activity;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' application (Robolectric takes "Test" + the manifest's application class). After each
 * test it destroys the screens the test left open: they hold raw handles of native objects their
 * parent screens freed, and a later theme switch in the one sandbox would recreate them.
 */
public class TestSAContactsApplication extends SAContactsApplication implements TestLifecycleApplication {
    /**
     * Screens created and not yet destroyed, oldest first.
     */
    private final List<Activity> open = new ArrayList<>();

    @Override
    public void onCreate() {
        // Registered before super.onCreate(), so every screen created after the application starts
        // is tracked.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { open.add(a); }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { open.remove(a); }
        });
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Walks backwards, newest screen first. Each destroy fires onActivityDestroyed, which
        // removes that screen from the list, so the remaining lower indices stay valid.
        for (int i = open.size() - 1; i >= 0; i--) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(open.get(i));
        }
    }
}
