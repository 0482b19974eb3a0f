// Stand-in for Google Mobile Ads' rewarded ads (see ../Ads.kt): a placeholder ad whose ad unit
// grants 5 uses when shown.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.PlaceholderFullScreenAd

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd : PlaceholderFullScreenAd() {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        present { listener.onUserEarnedReward(RewardItem(5, "uses")) }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            // Any unit id loads here without fail; the SDK can report onAdFailedToLoad.
            callback.onAdLoaded(RewardedAd())
        }
    }
}
