// Stand-in for the Unity Ads service (not served here). It serves no ad: load and show tell the
// listener that was set that the ad failed, and no ad is ever ready, so every screen goes on as
// after a failed ad.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    /**
     * This stub has only one error value, while the real UnityAdsError enum lists several.
     */
    public enum UnityAdsError { NOT_INITIALIZED }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static IUnityAdsListener listener;

    /**
     * Ignores every argument and starts nothing, whereas the real call starts the ad service for
     * that game ID.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode) {
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void load(String placementId) {
        fail(placementId);
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId) {
        fail(placementId);
    }

    private static void fail(String placementId) {
        if (listener != null) {
            listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "no ad for " + placementId);
        }
    }
}
