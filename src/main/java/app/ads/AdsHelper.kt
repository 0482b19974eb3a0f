/*
 * Chooses and loads banner ads into a layout and shows an in-app promotion for one of several
 * other packages. getAdUnitId picks an ad unit string resource by how long ago the stored install
 * time lies, and loadBanner builds an adaptive AdView with the banner variant and attaches a
 * BannerListener. That listener reveals the banner row, may show a popup, bumps a load counter
 * kept in GameStore preferences and logs each ad event. showPromo picks a package through nested
 * installed-or-skip checks and inflates a promo row unless that package was dismissed. The row
 * gets dismiss and open actions, and opening falls back to a store link whose referrer comes from
 * buildReferralStr.
 */
package app.ads

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.mitario.game.math.mathpuzzles.MyActivity
import com.mitario.game.math.mathpuzzles.R

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Random

abstract class AdsHelper {
    companion object {

        private val countKey = "ADS_COUNT"
        private val openedKey = "ADS_OPENED"

        /**
         * Exposes the preference key under which BannerListener keeps its load counter between
         * calls.
         */
        fun getAdsCountKey(): String = countKey

        fun getAdsOpenedKey(): String = openedKey

        /**
         * Starts from the default unit and overrides it by install age, testing the oldest
         * threshold first so an install over a year old takes the year unit and is not caught by a
         * shorter one; isBnr picks the _rec resource of each pair. With no stored install time
         * (0), or one under a day old, the default stays. Example: an install ten days ago fails
         * the 365-day and 30-day tests and passes the 7-day one, so the week unit is returned.
         */
        fun getAdUnitId(context: Context, isBnr: Boolean): String {
            val installTime = GameStore.getLongPref(context, "INSTALL_TIME_KEY", 0)
            var adsFrom = if (isBnr) context.getString(R.string.admob_prof_rec) else context.getString(R.string.admob_prof)

            if (installTime > 0) {
                when {
                    // The 1000L makes the product Long: 365 days is 31,536,000,000 ms, which would
                    // overflow Int.
                    installTime < System.currentTimeMillis() - 365 * 24 * 60 * 60 * 1000L -> {
                        AppAnalytics.logText("ads for year:")
                        adsFrom = if (isBnr) context.getString(R.string.admob_year_rec) else context.getString(R.string.admob_year)
                    }
                    installTime < System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L -> {
                        AppAnalytics.logText("ads for month:")
                        adsFrom = if (isBnr) context.getString(R.string.admob_month_rec) else context.getString(R.string.admob_month)
                    }
                    installTime < System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L -> {
                        AppAnalytics.logText("ads for week:")
                        adsFrom = if (isBnr) context.getString(R.string.admob_week_rec) else context.getString(R.string.admob_week)
                    }
                    installTime < System.currentTimeMillis() - 24 * 60 * 60 * 1000L -> {
                        AppAnalytics.logText("ads for day:")
                        adsFrom = if (isBnr) context.getString(R.string.admob_day_rec) else context.getString(R.string.admob_day)
                    }
                }
            }

            return adsFrom
        }

        /**
         * BigInteger with signum 1 reads the 16 digest bytes as an unsigned number, and
         * toString(16) drops leading zero digits, so padStart restores the fixed 32-character
         * width. Example: a digest whose first byte is 0x0a yields 31 hex digits and gets one
         * leading '0'. The result is uppercased both for the log and for the return value.
         */
        fun md5Hex(deviceId: String): String {
            val messageDigest = MessageDigest.getInstance("MD5")
            val array = messageDigest.digest(deviceId.toByteArray(Charsets.UTF_8))
            var toReturn = BigInteger(1, array).toString(16)
            toReturn = toReturn.padStart(32, '0')
            AppAnalytics.logInfo("Device MD5 test: " + toReturn.toUpperCase())
            return toReturn.toUpperCase()
        }

        /**
         * Sizes an anchored adaptive banner to the container width in dp, makes a fresh AdView the
         * only child of layoutAds and starts loading; the row is made visible only by
         * BannerListener.onAdLoaded.
         */
        fun loadBanner(context: MyActivity, layoutAds: LinearLayout, pageName: String, popupLayout: RelativeLayout?) {
            val display = context.windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = layoutAds.width.toFloat()
            // The width is 0 while the container has not been laid out yet, so the full screen
            // width is used instead.
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            // The ad size API takes dp, so pixels are divided by density; e.g. 1080 px at density
            // 2.75 gives 392.7, truncated to 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)

            val adsView = AdView(context).apply {
                adUnitId = getAdUnitId(context, true)
                setAdSize(adSize)
            }
            val adRequest = AdRequest.Builder()

            // Clears any earlier banner so repeated calls do not stack AdViews in the row.
            layoutAds.removeAllViews()
            layoutAds.addView(adsView)

            // Attached before loadAd, so the listener is in place when the load result arrives.
            val adListener = BannerListener(context, pageName, layoutAds, popupLayout)
            adsView.adListener = adListener

            adsView.loadAd(adRequest.build())
        }

        /**
         * Receives the callbacks of the banner from one loadBanner call; every event is logged
         * with the page name plus the counter, and only onAdLoaded changes views or stored state.
         */
        private class BannerListener(
            private val activity: MyActivity,
            private val pageName: String,
            private val row: LinearLayout,
            private val popupLayout: RelativeLayout?
        ) : AdListener() {

            /**
             * Read once at construction; onAdLoaded stores this value plus one but leaves the
             * field as it was, so all events of this listener log the same number.
             */
            private var count = GameStore.getIntPref(activity, getAdsCountKey(), 0)

            override fun onAdLoaded() {
                row.visibility = View.VISIBLE
                // The popup is shown on every 8th count when ADS_LOAD is enabled
                if (GameStore.getBoolPref(activity, "ADS_LOAD", false) && popupLayout != null && count % 8 == 1) {
                    // With ADS_LOAD on and a popup layout given, counts 1, 9, 17 and so on pass
                    // the modulo test.
                    popupLayout.visibility = View.VISIBLE

                    AppAnalytics.logContentEvent(activity, "ADS_LOAD", "SHOW_POP_RECL", "RECL:$count", "")

                } else {
                    // Reached for counts such as 0 or 8, with ADS_LOAD off, or with no popup
                    // layout, in which case ?. makes this a no-op.
                    popupLayout?.visibility = View.GONE
                }

                // Persists the next counter value, which the next BannerListener built by
                // loadBanner starts from.
                GameStore.setIntPref(activity, getAdsCountKey(), count + 1)
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdLoadedBnr", pageName + count, "")
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                AppAnalytics.logInfo("failToLoadBnr count:$count")
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdFailedToLoad", pageName + count, "$count")

                super.onAdFailedToLoad(adError)
            }

            override fun onAdClicked() {
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdClicked", pageName + count, "$count")

                super.onAdClicked()
            }

            override fun onAdImpression() {
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdImpression", pageName + count, "$count")

                super.onAdImpression()
            }

            override fun onAdOpened() {
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdOpenedBnr", pageName + count, "")

                super.onAdOpened()
            }

            override fun onAdClosed() {
                AppAnalytics.logContentEvent(activity, "Rclm", "onAdClosed", pageName + count, "$count")

                super.onAdClosed()
            }
        }

        /**
         * Fills offerContainer with at most one promo row: it picks a package, skips the row if
         * that package's promo was dismissed earlier, and otherwise binds the text, the image, an
         * optional close button and a click action. A selectorParam above 15 makes the choice
         * depend on selector % 5 alone and hides the close button; a negative one draws a random
         * selector.
         */
        fun showPromo(activity: MyActivity, offerContainer: LinearLayout, selectorParam: Int) {
            offerContainer.removeAllViews()
            var title: String
            var body: String
            var imgId: Int
            var pkgName: String
            val random = Random()
            val isForce = selectorParam > 15
            var selector = selectorParam
            if (selector < 0) {
                // nextInt(99) yields 0..98, so modulo 9 gives 0..8, and the checks below then use
                // selector % 5, which is 0..4.
                selector = random.nextInt(99) % 9
            }

            AppAnalytics.logInfo("selector:$selector")

            // Each level moves on to the next app when its app is installed (unless forced) or the selector skips it
            if (isPackageInstalled("com.mitario.chess_puzzle", activity.packageManager) && !isForce || selector % 5 >= 1) {
                // Example: selector 7 gives 7 % 5 = 2, which passes the first two skip tests and
                // fails this level's neighbour, so the converter promo shows unless that app is
                // installed, and then the financial one unless that app is installed too. A forced
                // selector of 20 gives 0, failing the very first test, so the chess promo shows
                // even when chess is installed.
                if (isPackageInstalled("com.mitario.lottogen", activity.packageManager) && !isForce || selector % 5 >= 2) {
                    if (isPackageInstalled("com.mitario.converter_free", activity.packageManager) && !isForce || selector % 5 >= 3) {
                        if (isPackageInstalled("com.mitario.financial_calc_free", activity.packageManager) && !isForce || selector % 5 >= 4) {
                            // When this last package is installed and not forced, title, body and
                            // imgId stay empty, so the check further down shows nothing.
                            if (isPackageInstalled("com.mitario.cards", activity.packageManager) && !isForce || selector % 5 >= 5) {
                                title = ""
                                body = ""
                                imgId = 0
                                pkgName = "com.mitario.cards"
                            }
                            else {
                                //cards
                                val textsList = intArrayOf(R.string.card_promo1, R.string.card_promo2, R.string.card_promo3)
                                pkgName = "com.mitario.cards"

                                // nextInt(99) % 3 picks one of the three texts; the 99 values
                                // split evenly, 33 to each.
                                val index = random.nextInt(99) % 3
                                title = activity.getString(R.string.card_promo_title)
                                body = activity.getString(textsList[index])
                                imgId = R.drawable.ic_spade_promo
                            }
                        }
                        else {
                            //financial
                            val textsList = intArrayOf(R.string.financial_promo1, R.string.financial_promo2, R.string.financial_promo3)
                            pkgName = "com.mitario.financial_calc_free"

                            val index = random.nextInt(99) % 3
                            title = activity.getString(R.string.financial_promo_title)
                            body = activity.getString(textsList[index])
                            imgId = R.drawable.ic_fif_promo
                        }
                    }
                    //converter
                    else {
                        //converter
                        val textsList = intArrayOf(R.string.converter_promo1, R.string.converter_promo2, R.string.converter_promo3)
                        pkgName = "com.mitario.converter_free"

                        val index = random.nextInt(99) % 3
                        title = activity.getString(R.string.converter_promo_title)
                        body = activity.getString(textsList[index])
                        imgId = R.drawable.ic_conv_promo
                    }
                }
                //lottogen
                else {
                    //lottogen
                    val textsList = intArrayOf(R.string.lotto_promo1, R.string.lotto_promo2, R.string.lotto_promo3)
                    pkgName = "com.mitario.lottogen"

                    val index = random.nextInt(99) % 3
                    title = activity.getString(R.string.lotto_promo_title)
                    body = activity.getString(textsList[index])
                    imgId = R.drawable.ic_lotto_promo
                }

            } else {
                //chess
                val textsList = intArrayOf(R.string.chess_promo1, R.string.chess_promo2, R.string.chess_promo3)
                pkgName = "com.mitario.chess_puzzle"

                val index = random.nextInt(99) % 3
                title = activity.getString(R.string.chess_promo_title)
                body = activity.getString(textsList[index])
                imgId = R.drawable.ic_chees_promo
            }

            // A stored dismissal time earlier than now suppresses this package's promo; 0 means it
            // was never dismissed.
            val showTime = GameStore.getLongPref(activity, "ADS_DISMISS_MS$pkgName", 0L)
            if (showTime != 0L && showTime < System.currentTimeMillis()) {
                AppAnalytics.logText("USER dismissed the promo myAPP.")
            } else {
                // Filters out the empty result of the innermost branch above.
                if (imgId != 0 && title.length > 0 && body.length > 0) {
                    // Inflating with a root attaches the layout to offerContainer and returns that
                    // container, which is cast to LinearLayout; the findViewById calls below then
                    // search inside it.
                    val row = LayoutInflater.from(activity).inflate(R.layout.promo_blue_bg, offerContainer) as LinearLayout
                    val titleV = row.findViewById<TextView>(R.id.title)
                    val textV = row.findViewById<TextView>(R.id.description)

                    titleV.text = title
                    textV.text = body

                    row.findViewById<ImageView>(R.id.image).background = activity.getDrawable(imgId)

                    val closeAd = row.findViewById<ImageView>(R.id.close_ad)
                    // Forced promos get no close button.
                    if (!isForce && selector >= -1) {
                        closeAd.visibility = View.VISIBLE
                        closeAd.setOnClickListener { view ->
                            offerContainer.removeAllViews()
                            // Recording the time makes the dismissal check above skip this package
                            // on later calls.
                            GameStore.setLongPref(activity, "ADS_DISMISS_MS$pkgName", System.currentTimeMillis())
                            AppAnalytics.logContentEvent(activity, "MY_APP_PROMO", "MY_APP_DISMISS$pkgName", activity.localClassName, "select_content")
                        }
                        closeAd.visibility = View.VISIBLE
                    } else {
                        closeAd.visibility = View.GONE
                    }

                    // Opens the app when it has a launch intent and its store page otherwise;
                    // getLaunchIntentForPackage returns null when the package is absent or has no
                    // launcher activity.
                    row.setOnClickListener { v ->
                        val launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pkgName)
                        if (launchIntent != null) {

                            AppAnalytics.logContentEvent(activity, "MY_APP_PROMO_ON", "Click_$pkgName", activity.localClassName, "view_item")

                            activity.startActivity(launchIntent)

                        } else {
                            AppAnalytics.logContentEvent(activity, "MY_APP_PROMO", "Click_$pkgName", activity.localClassName, "view_item")

                            var referral = "market://details?id=$pkgName"
                            // If building the referrer throws, for instance through a failed !!
                            // check, the bare store link is still opened.
                            try {
                                referral += buildReferralStr("cpc", activity.localClassName, "", "local")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            GameStore.setLongPref(activity, "AdsClickINTRST", System.currentTimeMillis())
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(referral)))
                        }
                    }
                }
            }
        }

        /**
         * Returns the enabled flag from ApplicationInfo, so a disabled app counts as not
         * installed; getApplicationInfo throws NameNotFoundException for an absent package, which
         * the catch turns into false, as the null check does for a missing manager.
         */
        private fun isPackageInstalled(packageName: String, packageManager: PackageManager?): Boolean {
            if (packageManager == null)
                return false
            try {
                if (packageManager.getApplicationInfo(packageName, 0) == null)
                    return false

                val enable = packageManager.getApplicationInfo(packageName, 0).enabled
                AppAnalytics.logInfo("package:$packageName is installed = $enable")

                return enable
            } catch (e: Exception) {
                return false
            }

        }

        /**
         * Builds the referrer parameter for the store URL, escaping = as %3D and & as %26 so all
         * parts travel as one referrer value, and leaves out empty parts. Example: "cpc",
         * "MainActivity", "", "local" gives &referrer=utm_source%3D followed by the converted
         * name, then %26utm_medium%3Dcpc%26utm_term%3DMainActivity%26utm_campaign%3Dlocal, with no
         * utm_content. Any null argument makes !! throw.
         */
        private fun buildReferralStr(utm_medium: String?, utm_term: String?, utm_content: String?, utm_campaign: String?): String {

            // Strips a com.logan19gp. prefix, which this name lacks, and turns dots into underscores.
            val source = "utm_source%3D" + "com.mitario.game.math.simple".replace(Regex("com\\.logan19gp\\."), "")
                .replace(Regex("\\."), "_")
            val medium = "utm_medium%3D" + utm_medium!!
            val content = "utm_content%3D" + utm_content!!
            val term = "utm_term%3D" + utm_term!!
            val campaign = "utm_campaign%3D" + utm_campaign!!
            val toReturn = "&referrer=" + source +
                (if (utm_medium.length > 0) "%26$medium" else "") +
                (if (utm_term.length > 0) "%26$term" else "") +
                (if (utm_content.length > 0) "%26$content" else "") +
                (if (utm_campaign.length > 0) "%26$campaign" else "")

            AppAnalytics.logText("tracking:$toReturn")

            return toReturn
        }

    }
}
