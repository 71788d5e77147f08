package com.quasavo.sacontacts.common.events;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * App-wide event channel over one LiveData. Observers see the latest event only, and an observer
 * that starts later receives the last event posted before it.
 */
public class EventBus {

    /**
     * Created lazily under the class lock, so all callers share one LiveData.
     */
    private static EventBus sInstance;

    private final MutableLiveData<Object> mEvent = new MutableLiveData<>();

    public static synchronized EventBus getInstance() {
        if (sInstance == null) {
            sInstance = new EventBus();
        }
        return sInstance;
    }

    /**
     * Delivered at once on the main thread; from another thread it is posted to the main thread.
     */
    public void postEvent(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // setValue is allowed only on the main thread and notifies active observers before
            // returning.
            mEvent.setValue(event);
        } else {
            // If several posts arrive before the main thread runs, only the last is delivered.
            mEvent.postValue(event);
        }
    }

    public LiveData<Object> getEvent() {
        return mEvent;
    }
}
