/*
 * Starts Firebase when the process starts and manages one app-open ad at a time. prepareActivity
 * loads an ad into appOpenAd when none is held, and showAppOpenAd takes it out and shows it.
 * showAppOpenAd always ends by calling the listener, whether the ad is closed, fails to show or
 * was never loaded. After a close, the next ad is loaded for the activity last passed to
 * attachActivity, so attachActivity must have been called for that reload to happen.
 */
package com.mitario.game.math.mathpuzzles

import android.app.Activity
import android.app.Application
import app.ads.AppAnalytics
import app.ads.GameStore
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.FirebaseApp

/**
 * The application: sets up Firebase and keeps the app-open ad for the activity on screen.
 */
class MyApplication : Application() {
    /**
     * Set only by attachActivity; while it is null, no ad is reloaded after one closes.
     */
    private var activity: Activity? = null
    private var appOpenAd: AppOpenAd? = null

    interface AppReadyListener {
        fun onReady()
    }

    override fun onCreate() {
        super.onCreate()
        // Makes the default FirebaseApp when no FirebaseInitProvider has made it.
        FirebaseApp.initializeApp(this)
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Loads an app-open ad unless one is ready.
     */
    fun prepareActivity(activity: Activity) {
        if (appOpenAd != null) return
        AppOpenAd.load(activity, getString(R.string.app_open_add_Id), AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // A failed load only logs, so appOpenAd stays null and the next showAppOpenAd
                    // calls onReady at once.
                    AppAnalytics.logInfo("AppOpenAd error loading ads:$loadAdError")
                }
            })
    }

    /**
     * Shows the ready app-open ad and calls listener.onReady() once it is closed, or at once when
     * no ad is ready.
     */
    fun showAppOpenAd(activity: Activity, listener: AppReadyListener) {
        val ad = appOpenAd
        if (ad == null) {
            listener.onReady()
            return
        }
        // Cleared before showing, so one ad is never shown twice and prepareActivity can load the
        // next.
        appOpenAd = null
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Stamps the show time in AdsClickINTRST, the same preference the interstitial
                // updates when it shows.
                GameStore.setLongPref(activity, "AdsClickINTRST", System.currentTimeMillis())
            }

            override fun onAdDismissedFullScreenContent() {
                listener.onReady()
                this@MyApplication.activity?.let { prepareActivity(it) }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                listener.onReady()
            }
        })
        ad.show(activity)
    }
}
