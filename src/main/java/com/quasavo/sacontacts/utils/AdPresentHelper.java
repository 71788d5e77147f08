/*
 * Abstract contract for showing ads: a global enable switch, interstitials keyed by a screen code,
 * and rewarded ads whose progress is reported through a listener.
 */
package com.quasavo.sacontacts.utils;

import android.app.Activity;

public abstract class AdPresentHelper {
    public interface RewardAdListener{
        void onADRewardLoaded();
        void onADRewardFailed();
        void onADRewardSuccess();
        void onADRewardClose();
    }
    /**
     * Screen codes passed as the view argument to the interstitial and reward methods.
     */
    public static final int VIEW_EXPORT_CONTACTS = 0;
    public static final int VIEW_IMPORT_CONTACTS = 1;

    public abstract boolean AdEnabled();

    public abstract boolean InterstitialADEnabled(int view);
    public abstract void loadInterstitialAD(int view, Activity activity);
    public abstract void showInterstitialAD(int view, Activity activity);
    public abstract void destroyInterstitialAd();

    public abstract void PresentRewardAd(Activity activity, int view, RewardAdListener listener);
    public abstract void destroyRewardAd();

}
