// Stand-in for Google Mobile Ads' Ad Manager interstitial (see ../Ads.kt): a placeholder ad.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.PlaceholderFullScreenAd

class AdManagerAdRequest : AdRequest() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}

abstract class AdManagerInterstitialAdLoadCallback : AdLoadCallback<AdManagerInterstitialAd>()

class AdManagerInterstitialAd : PlaceholderFullScreenAd() {
    fun show(activity: Activity) = present()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) {
            // Any unit id loads here without fail; the SDK can report onAdFailedToLoad.
            callback.onAdLoaded(AdManagerInterstitialAd())
        }
    }
}
