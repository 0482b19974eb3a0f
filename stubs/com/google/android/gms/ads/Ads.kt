// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no served package provides in
// the form this app calls. No ad network is asked: a load serves a placeholder ad at once, and
// show() runs the full-screen callbacks in order (shown, impression, reward, dismissed), once an ad.
package com.google.android.gms.ads

import android.content.Context
import android.widget.TextView
import com.google.android.gms.ads.rewarded.RewardItem

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

open class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height is always 50 here, while the SDK works out the adaptive banner height from the
         * device and width.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

/**
 * A banner whose placeholder ad is a labelled strip of the requested size.
 */
class AdView(context: Context) : TextView(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var adSize = AdSize(0, 50)

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
        setHeight((adSize.height * resources.displayMetrics.density).toInt())
        // Loads never fail here, whatever adUnitId or request; the SDK can call onAdFailedToLoad.
        adListener?.onAdLoaded()
        adListener?.onAdImpression()
    }
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/**
 * What the placeholder full-screen ads share: show() runs their callbacks in order. Like a real
 * ad, each shows once; showing it again fails.
 */
abstract class PlaceholderFullScreenAd {
    private var callback: FullScreenContentCallback? = null
    private var shown = false

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    protected fun present(reward: () -> Unit = {}) {
        if (shown) {
            callback?.onAdFailedToShowFullScreenContent(AdError(0, "The ad has already been shown."))
            return
        }
        shown = true
        callback?.onAdShowedFullScreenContent()
        callback?.onAdImpression()
        reward()
        callback?.onAdDismissedFullScreenContent()
    }
}
