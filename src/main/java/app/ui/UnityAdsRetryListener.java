/*
 * Unity Ads listener bound to a MainActivity plus the chromecast flag, url and title it hands on
 * later. It shows the ad as soon as a placement is ready. Whether the ad finishes or fails, it
 * calls MainActivity.openExternalPlayer with the stored values, so both outcomes lead to the same
 * next step.
 */
package app.ui;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import tv.ixvebex.MainActivity;

/** Hands control back to MainActivity once the ad finishes or fails */
public final class UnityAdsRetryListener implements IUnityAdsListener {

    public final MainActivity activity;
    public final Boolean chromecast;
    public final String url;
    public final String title;

    public UnityAdsRetryListener(MainActivity activity, Boolean chromecast, String url, String title) {
        this.activity = activity;
        this.chromecast = chromecast;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        UnityAds.show(this.activity, placementId);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        // No action needed
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // A failed ad takes the same path as a finished one, so an ad error does not hold back the
        // external player.
        MainActivity.openExternalPlayer(this.activity, this.chromecast, this.url, this.title);
    }

    @Override
    public final void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        MainActivity.openExternalPlayer(this.activity, this.chromecast, this.url, this.title);
    }
}
