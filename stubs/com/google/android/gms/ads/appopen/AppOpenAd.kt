// Stand-in for Google Mobile Ads' app-open ad (see ../Ads.kt): a placeholder ad.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.PlaceholderFullScreenAd

class AppOpenAd : PlaceholderFullScreenAd() {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    fun show(activity: Activity) = present()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            // Any unit id loads here without fail, unlike the SDK.
            callback.onAdLoaded(AppOpenAd())
        }
    }
}
