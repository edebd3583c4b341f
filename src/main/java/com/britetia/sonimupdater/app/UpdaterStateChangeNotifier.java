/*
 * Holds the updater's current state as a single process-wide int and pushes each change to
 * registered listeners. Callers either poll getState or register to be told when setState changes
 * the state.
 */
package com.britetia.sonimupdater.app;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdaterStateChangeNotifier {

    @IntDef({STATE_CHECKING_FOR_UPDATES, STATE_DOWNLOADING_UPDATES,
            STATE_INSTALLING_UPDATES, STATE_NO_UPDATES, STATE_NEXT_UPDATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppUpdates {
    }

    public static final UpdaterStateChangeNotifier Instance = new UpdaterStateChangeNotifier();

    public static final int STATE_CHECKING_FOR_UPDATES = 0;
    public static final int STATE_DOWNLOADING_UPDATES = 1;
    public static final int STATE_INSTALLING_UPDATES = 2;
    public static final int STATE_NO_UPDATES = 3;
    public static final int STATE_NEXT_UPDATE = 4;
    public static final int STATE_IDLE = -1;

    /**
     * A copy-on-write list lets a listener add or remove listeners from inside its callback
     * without breaking the loop in notifyUpdaterState.
     */
    private CopyOnWriteArrayList<OnUpdaterStateChangeListener> mListeners;

    private int mState = STATE_IDLE;

    private UpdaterStateChangeNotifier() {
        mListeners = new CopyOnWriteArrayList<>();
    }

    private void notifyUpdaterState() {
        for (OnUpdaterStateChangeListener listener : mListeners) {
            listener.onUpdaterStateChange(mState);
        }
    }

    /**
     * The same listener added twice is called twice for each change. With the flag set, it also
     * gets the current state at once, for example STATE_IDLE before any update.
     */
    public void addListener(OnUpdaterStateChangeListener listener, boolean shouldNotifyImmediateState) {
        mListeners.add(listener);
        if (shouldNotifyImmediateState) {
            listener.onUpdaterStateChange(mState);
        }
    }

    public int getState() {
        return mState;
    }

    public void removeListener(OnUpdaterStateChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setState(@AppUpdates int state) {

        // Listeners hear only real changes: setting 2 while the state is already 2 notifies
        // nobody.
        if (mState != state) {
            mState = state;
            notifyUpdaterState();
        }
        mState = state;

    }

    public interface OnUpdaterStateChangeListener {
        void onUpdaterStateChange(@AppUpdates int updaterState);
    }
}
