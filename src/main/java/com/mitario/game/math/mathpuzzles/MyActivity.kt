/*
 * Serves as a shared base activity that connects Play Billing purchases, Ad Manager interstitial
 * ads, a notification-permission prompt and a chain of like, rate and feedback dialogs, keeping
 * timestamps and flags in GameStore.helper preferences. onCreate must run first: it builds and
 * connects the billing client, records the install time, starts the first ad load and may open the
 * like dialog; onResume then re-queries purchases and may prompt for notifications. A purchase
 * goes from buyItem (or the offer dialog) to an async SKU-details query, then startPurchase
 * launches the billing flow, and the client's purchases listener passes completed purchases to
 * processPurchases for saving and acknowledgement. Ads cycle through loadInterstitial, which fills
 * adManagerInterstitialAd and sets adLoaded, and showInterstitial, which consumes them and
 * triggers the next load.
 */
package com.mitario.game.math.mathpuzzles

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.ads.AdsHelper
import app.ads.AppAnalytics
import app.ads.GameStore
import app.ads.PurchaseManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

/**
 * Subclasses inherit the billing, ad and dialog helpers; loadInterstitial and showInterstitial are
 * open so a screen can replace the ad behaviour, and the dialog methods take a MyActivity so they
 * can be run against another instance of this class.
 */
open class MyActivity : AppCompatActivity() {
    /**
     * Captured once in onCreate and only used as a prefix in the interstitial analytics labels.
     */
    private lateinit var locale : Locale
    /**
     * Assigned in onCreate, so every member that touches it (buyItem, processPurchases,
     * getBillingClient, onDestroy) must run after onCreate or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set only by a successful load; showInterstitial reads it only while adLoaded is true, which
     * keeps the lateinit access from happening before the first load completes.
     */
    private lateinit var adManagerInterstitialAd: AdManagerInterstitialAd
    /**
     * True from a successful load until the ad makes an impression, is clicked, is dismissed,
     * fails to load, or fails to show with error code 1; showInterstitial checks it before
     * touching the ad.
     */
    private var adLoaded = false

    /**
     * Called from the SKU-details query callback in buyItem; does nothing unless the query
     * returned OK, then launches the billing flow for the entry whose sku equals skuStr, so an id
     * missing from the returned list only produces log lines. The billing client comes from owner,
     * not from this.
     */
    private fun startPurchase( skuStr: String, owner: MyActivity, activity: Activity,
                               responseCode : BillingResult, list: List<SkuDetails>?){
        AppAnalytics.helper.logInfo("responseCode:$responseCode")
        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK){
            list?.forEach { skuDetails ->
                val sku = skuDetails.sku
                val price = skuDetails.price
                AppAnalytics.helper.logInfo("sku:${skuDetails.sku}| price:$price")
                if (skuStr == sku){
                    AppAnalytics.helper.logText("START BUY ITEM $skuStr")
                    val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .build()
                    val responseCode = owner.billingClient.launchBillingFlow(activity, flowParams)
                    AppAnalytics.helper.logInfo("responseCode:${responseCode.responseCode}")
                }
            }
        }
    }

    /**
     * Registered as a property initializer because the activity-result API requires registration
     * before the activity starts. On denial it stores NOTIF_LAST (which holds back the onResume
     * prompt for 50 hours) and, on API 33 and above, sets NOTIF_CHECK, which makes the next
     * prompt's allow button open system settings instead of this launcher, then asks again through
     * requestPermissions with code 47322, whose answer arrives in onRequestPermissionsResult.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                AppAnalytics.helper.logText("isGranted permission for POST_NOTIFICATIONS!!!!!!")
            } else {
                AppAnalytics.helper.logText("User didn't Granted permission for POST_NOTIFICATIONS!!!!!!")
                GameStore.helper.setLongPref(this@MyActivity, "NOTIF_LAST", System.currentTimeMillis())
                if (android.os.Build.VERSION.SDK_INT > 32) {
                    GameStore.helper.setBoolPref(this@MyActivity, "NOTIF_CHECK", true)
                    requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 47322)
                }
            }
        }

    /**
     * Exposes the client built in onCreate to other callers; it throws if called before onCreate
     * has run.
     */
    fun getBillingClient() : BillingClient{
        return billingClient
    }

    private fun onTopicSubscribed(task: Task<Void>) {
        task.isSuccessful
    }

    /**
     * Completion handler for the messaging token request started in onCreate; a failed task is
     * only logged as a warning.
     */
    private fun onTokenReceived(task: Task<String>) {
        if (!task.isSuccessful) {
            Log.w("MyActivity", "getInstanceId failed", task.exception)
            return
        }
        val token = task.result
    }

    /**
     * Receives the acknowledgement result for each purchase acknowledged in processPurchases and
     * logs it, with the last label prefixed "OK" on success and "N_" otherwise; for example,
     * response code 0 gives "OK0".
     */
    private fun onAcknowledged(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK ) {
            AppAnalytics.helper.logContentEvent(
                this@MyActivity,
                "ackPrch", "" + billingResult.responseCode, "resp:" + billingResult.responseCode, "OK" + billingResult.responseCode)
        } else {
            AppAnalytics.helper.logContentEvent(
                this@MyActivity,
                "ackPrch", "" + billingResult.responseCode, "resp:" + billingResult.responseCode, "N_" + billingResult.responseCode)
        }
    }

    /**
     * Entry point for a purchase, also reached from the offer dialog's OK button. The query list
     * always holds the same nine ids whatever skuStr is, so startPurchase can only buy an item
     * that is among them.
     */
    fun buyItem(activity: Activity, skuStr: String) {
        AppAnalytics.helper.logContentEvent(activity, "BUY_ITEM", activity.localClassName, "BUY", "Item:$skuStr")
        val skuList: MutableList<String> = ArrayList()
        skuList.add(getString(R.string.remove_ads_offer))
        skuList.add(getString(R.string.one_level))
        skuList.add(getString(R.string.p_25))
        skuList.add(getString(R.string.p_45))
        skuList.add(getString(R.string.p_55))
        skuList.add(getString(R.string.p_75))
        skuList.add(getString(R.string.p_50))
        skuList.add(getString(R.string.p_25o))
        skuList.add(getString(R.string.p_45o))
        val p1 = SkuDetailsParams.newBuilder()
        p1.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        AppAnalytics.helper.logInfo("is available: " + billingClient.isReady)
        // Any non-empty string from getNetworkStatus stops the purchase: the string is shown in a
        // dialog with only a close button, and no billing query is made.
        if (GameStore.helper.getNetworkStatus(this).isNotEmpty()) {
            val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
            val mes = GameStore.helper.getNetworkStatus(this)
            builder.setMessage(mes)
            builder.setNegativeButton(
                getString(R.string.close),
                DialogInterface.OnClickListener { _, _ ->
                    AppAnalytics.helper.logContentEvent(activity, "BUY_NO_INTR", activity.localClassName, "click", "CANCEL")
                })
            AppAnalytics.helper.logInfo(mes)
            builder.create().show()
            return
        }

        // The query is asynchronous; the purchase continues in startPurchase once the store
        // returns the details.
        billingClient.querySkuDetailsAsync(p1.build() ) { responseCode, skuDetailsList ->
            startPurchase(skuStr, this, activity, responseCode, skuDetailsList)
        }
    }

    /**
     * Starts an asynchronous load; the result only sets state in the callbacks, so a caller can't
     * assume an ad is ready when this returns.
     */
    open fun loadInterstitial() {
        val adRequest = AdManagerAdRequest.Builder().build()
        val adLoadCallback: AdManagerInterstitialAdLoadCallback = object : AdManagerInterstitialAdLoadCallback () {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                AppAnalytics.helper.logInfo("AdManagerInterstitialAd error loading ads:$loadAdError")
                AppAnalytics.helper.logContentEvent(this@MyActivity, "RCLI_A", "ADS_GGL_fail", "Error_I", "ERROR_$loadAdError")
                // A failed load leaves adManagerInterstitialAd holding any earlier ad, but
                // adLoaded false keeps showInterstitial from using it.
                adLoaded = false
            }
            override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                AppAnalytics.helper.logInfo("ads loaded.")
                adManagerInterstitialAd = interstitialAd
                // This dismissal callback applies only until showInterstitial sets its own
                // callback on the same ad before showing it, which replaces this one.
                adManagerInterstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            this@MyActivity.loadInterstitial()
                            GameStore.helper.setBoolPref(this@MyActivity, "ADS_LOAD", true)
                            GameStore.helper.setLongPref(this@MyActivity, "AdsClick", System.currentTimeMillis())
                            // Whole days since the stored install time, by integer division;
                            // installed 3.5 days ago gives 302400000 / 86400000 = 3. If no install
                            // time is stored, the default of now gives 0.
                            val d = (System.currentTimeMillis()- GameStore.helper.getLongPref(this@MyActivity, "INSTALL_TIME_KEY", System.currentTimeMillis()))/ 86400000L
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "RCLI_A", "ADS_GGL_Load", "Error_I", "" + d)
                        }
                    })
                // Set after the callback is attached, so a caller that sees adLoaded true finds
                // the ad fully set up.
                adLoaded = true
            }
        }
        AdManagerInterstitialAd.load(
            this,
            AdsHelper.getAdUnitId(this, false),
            adRequest, adLoadCallback)
    }

    /**
     * Opens any URI string with an ACTION_VIEW intent, and leaves the start, and any case with no
     * matching app, to GameStore.helper.startIntentSafely.
     */
    fun openLink(activity: Activity, link: String) {
        GameStore.helper.startIntentSafely(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Builds the discount offer text from substrings of the SKU id and, on OK, starts buyItem with
     * that same id.
     */
    fun showOfferDialog(activity: MyActivity, offerSkuStr : String) {
        val screen = activity.localClassName
        AppAnalytics.helper.logContentEvent(activity, "BUY_DLG", screen, "show", "shw_$offerSkuStr")
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(getString(R.string.gameName))
        // An id containing "all" picks the ff_loss text; any other id picks all_uncertainty.
        val what2loss = if (offerSkuStr.contains("all")) {
            getString(R.string.ff_loss)
        } else {
            getString(R.string.all_uncertainty)
        }
        // Only the substring "50" chooses the higher figure, so an id containing "50" gives "50%"
        // and any other gives "20%".
        val price = if (offerSkuStr.contains("50")) {
            "50%"
        } else {
            "20%"
        }
        // offer_remove_fraction is filled in order with the fixed "5", the chosen loss text and
        // the percentage, so its placeholders must match that order.
        builder.setMessage(String
            .format(
                getString(R.string.offer_remove_fraction),
                "5",
                what2loss,
                price
            )
        )
        builder.setPositiveButton(getString(R.string.ok)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "BUY_DLG", screen, "click", "BUY_$offerSkuStr")
            buyItem(activity, offerSkuStr)
        }
        builder.setNegativeButton(getString(R.string.close)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "BUY_DLG", screen, "click", "CANCEL$offerSkuStr")
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Reached from the like dialog's No button; the positive button is labelled with the email
     * string resource.
     */
    fun showFeedbackDialog(activity: MyActivity) {
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(getString(R.string.feedback))
        builder.setMessage(getString(R.string.feedback_more))
        val gmail = getString(R.string.email)
        builder.setPositiveButton(gmail
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "FEEDBACK", activity.localClassName, "clickEML", "EMAIL")
            // The message body carries the game version, the Android release and the device
            // manufacturer and model, so a reply shows which device sent it.
            val mailtoVal = "Game Version: 1.3.48 \nAndroid " +
                    "version: " + Build.VERSION.RELEASE + " \n Device: " + Build.MANUFACTURER + " - " + Build.MODEL
            val mailto = Intent(Intent.ACTION_SEND)
            mailto.type = "text/plain"
            mailto.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback))
            mailto.putExtra(Intent.EXTRA_TEXT, mailtoVal)
            // Sending feedback pushes the next like prompt 30 days ahead (2592000000 ms), since
            // onCreate only shows it once LIKE_UPDATE is more than a day in the past.
            GameStore.helper.setLongPref(activity, "LIKE_UPDATE", System.currentTimeMillis() + 2592000000L)
            GameStore.helper.startIntentSafely(activity, Intent.createChooser(mailto, getString(R.string.fdBck_mail)))
        }
        builder.setNegativeButton(getString(android.R.string.cancel)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "FEEDBACK", activity.localClassName, "clickCANL", "CANCEL")
            // Cancelling writes a separate FEEDBACK key set to seven days ahead (604800000 ms); it
            // does not change LIKE_UPDATE.
            GameStore.helper.setLongPref(activity, "FEEDBACK", System.currentTimeMillis() + 604800000L)
        }
        builder.create().show()
    }

    /**
     * First step of the rating chain started from onCreate: Yes leads to showRateDialog and No
     * leads to showFeedbackDialog, each logged first.
     */
    fun showLikeDialog(activity: MyActivity) {
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setMessage(getString(R.string.do_you_like))
        builder.setPositiveButton(getString(R.string.yes)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "LIKE", activity.localClassName, "clickYS", "YES")
            showRateDialog(activity)
        }
        builder.setNegativeButton(getString(R.string.no)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "LIKE", activity.localClassName, "clickNO", "NO")
            showFeedbackDialog(activity)
        }
        builder.create().show()
    }

    /**
     * Offers three paths: review opens the store page, close only logs, and share sends the store
     * link through a chooser.
     */
    fun showRateDialog(activity : MyActivity) {
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
        builder.setTitle(getString(R.string.rate_game))
        builder.setMessage(getString(R.string.love_rate))
        builder.setPositiveButton(getString(R.string.review)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "RATE", activity.localClassName, "clickRAT", "RATE")
            val intent = Intent(Intent.ACTION_VIEW)
            // The store page is built from this activity's own packageName, so each build of the
            // app points to its own listing.
            val rateGame = "https://play.google.com/store/apps/details?id=$packageName"
            intent.data = Uri.parse(rateGame)
            // Unlike the other buttons, this starts the intent directly rather than through
            // startIntentSafely.
            startActivity(intent)
        }
        builder.setNegativeButton(getString(R.string.close)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "RATE", activity.localClassName, "clickCAN", "CANCEL")
        }
        builder.setNeutralButton(getString(R.string.share_game)
        ) { _, _ ->
            AppAnalytics.helper.logContentEvent(activity, "RATE", activity.localClassName, "clickSHR", "SHARE")
            val shareGame = "https://play.google.com/store/apps/details?id=$packageName"
            val mailto = Intent(Intent.ACTION_SEND)
            mailto.type = "text/plain"
            mailto.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.like_share)
            )
            mailto.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.fdb_more) + shareGame
            )
            // Sharing pushes the next like prompt 90 days ahead (7776000000 ms); the review and
            // close buttons leave LIKE_UPDATE unchanged.
            GameStore.helper.setLongPref(activity, "LIKE_UPDATE", System.currentTimeMillis() + 7776000000L)
            GameStore.helper.startIntentSafely(activity, Intent.createChooser(mailto, getString(R.string.fdBck_mail)))
        }
        builder.create().show()
    }


    /**
     * Order matters here: billingClient and locale must be set before any later callback or method
     * reads them, and INSTALL_TIME_KEY is written before loadInterstitial so the day count in its
     * callback has a value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // enablePendingPurchases is part of the builder chain here, and every purchase update from
        // any billing flow arrives at this one listener.
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchasesList: MutableList<Purchase>?)
                {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Non-OK results, including user cancellations, are ignored, so
                        // processPurchases only runs for OK updates.
                        processPurchases(purchasesList!!)
                    }
                }
            }).build()
        // Connection setup and disconnection are only logged; nothing in this class reconnects
        // after onBillingServiceDisconnected.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    AppAnalytics.helper.logContentEvent(this@MyActivity, "BILLING", "OK","READY","READY")

                } else {
                    AppAnalytics.helper.logContentEvent(this@MyActivity, "BILLING", ""+ billingResult.responseCode,"NOT_READY","NOT_READY" )
                }
            }
            override fun onBillingServiceDisconnected() {
                AppAnalytics.helper.logContentEvent(this@MyActivity, "BILLING", "","Disconnected","Disconnected" )
            }
        })
        locale = resources.configuration.locale
        FirebaseMessaging.getInstance().subscribeToTopic("all_topic")
            .addOnCompleteListener { task -> onTopicSubscribed(task) }
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> onTokenReceived(task) }
        // A stored value below 1 (the default 0) means no install time has been recorded yet, so
        // this runs only on the first launch and later launches keep the original time.
        if (GameStore.helper.getLongPref(this, "INSTALL_TIME_KEY", 0L) < 1) {
            GameStore.helper.setLongPref(this, "INSTALL_TIME_KEY", System.currentTimeMillis())
        }
        loadInterstitial()
        // Starts PurchaseManager's own purchase-status check with the application context,
        // separate from the queryInappPurchases call made on each resume.
        PurchaseManager.Checker.getPurchaseStatus(applicationContext)
        // Holds the same nine ids as buyItem in a different order; this query only logs the
        // returned details through logSkuDetails.
        val skuList: MutableList<String> = ArrayList()
        skuList.add(getString(R.string.remove_ads_offer))
        skuList.add(getString(R.string.one_level))
        skuList.add(getString(R.string.p_25o))
        skuList.add(getString(R.string.p_45o))
        skuList.add(getString(R.string.p_25))
        skuList.add(getString(R.string.p_45))
        skuList.add(getString(R.string.p_55))
        skuList.add(getString(R.string.p_75))
        skuList.add(getString(R.string.p_50))
        val p1 = SkuDetailsParams.newBuilder()
        p1.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(p1.build() ) { billingResult, skuDetailsList ->
            logSkuDetails(billingResult, skuDetailsList)
        }
        // LIKE_UPDATE holds the earliest time after which the like dialog may appear; 0 means it
        // has never been set.
        val likeTime = GameStore.helper.getLongPref(this, "LIKE_UPDATE", 0L)
        // On the first launch the time is set one hour ahead (3600000 ms) and no dialog is shown.
        if ( likeTime < 1) {
            GameStore.helper.setLongPref(this, "LIKE_UPDATE", System.currentTimeMillis() + 3600000L)
        }else if (TextUtils.isEmpty(GameStore.helper.getNetworkStatus(this))  ){
            AppAnalytics.helper.logInfo("likeTime" + likeTime + " dif:" + (System.currentTimeMillis() - 86400000L))
            // The stored time must be more than 24 hours in the past; with a first launch at time
            // T, LIKE_UPDATE is T + 1 h, so the dialog can first appear on a launch after T + 25
            // h.
            if ( likeTime < System.currentTimeMillis() -  86400000L){
                // Before showing, the next chance is moved five days ahead (432000000 ms), so
                // dismissing the dialog without choosing still delays the next prompt.
                GameStore.helper.setLongPref(this, "LIKE_UPDATE", System.currentTimeMillis() + 432000000L)
                val loc = resources.configuration.locale
                val screen = localClassName
                val txt = loc.toString() + "_" + packageName
                AppAnalytics.helper.logContentEvent(this, "DIALOG_LIKE", screen,"click", txt )
                showLikeDialog(this)
            }
        }
    }

    override fun onDestroy() {
        // The billing connection started in onCreate ends with the activity.
        billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * Logs each returned SKU detail; the response code is not checked, and a null list logs
     * nothing.
     */
    private fun logSkuDetails(
        responseCode: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        skuDetailsList?.forEach { skuDetails ->
            AppAnalytics.helper.logInfo("sku:$skuDetails")
        }
    }

    /**
     * Receives the result of the requestPermissions call made by permissionLauncher on denial; the
     * request code 47322 links the two.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppAnalytics.helper.logText("onRequestPermissionsResult requestCode:$requestCode")
        AppAnalytics.helper.logInfo("" + permissions.toString())
        grantResults.forEach { gr -> AppAnalytics.helper.logInfo("" +gr) }

        if (requestCode == 47322) {
            AppAnalytics.helper.logText("onRequestPermissionsResult permission for POST_NOTIFICATIONS!!!!!!")
            //Permission granted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppAnalytics.helper.logText("Permission is NOT granted. permission for POST_NOTIFICATIONS!!!!!!")
            } else {
                AppAnalytics.helper.logText("Permission is NOT granted. permission for POST_NOTIFICATIONS!!!!!!")
            }
        }
    }

    /**
     * Runs on every return to the foreground: it always re-queries purchases, then on API 33 and
     * above may prompt for notification permission.
     */
    override fun onResume() {
        super.onResume()
        PurchaseManager.Checker.queryInappPurchases(this)
        if (android.os.Build.VERSION.SDK_INT > 32) {
            val notifTime = GameStore.helper.getLongPref(this@MyActivity, "NOTIF_LAST", 0L)
            //do not call often - check last time asked
            val leastIntervalTime = System.currentTimeMillis() - 180000000L
            AppAnalytics.helper.logText("$notifTime - $leastIntervalTime Ask permission last time:${GameStore.helper.formatDate(notifTime)}")
            if (notifTime > leastIntervalTime) {
                AppAnalytics.helper.logText("no need to ask permission again, last time:${GameStore.helper.formatDate(notifTime)}")
            } else {
                // The permission is checked only after the time gate passes, so an app that
                // already has it still gets a log line on each qualifying resume and no dialog.
                val permissionCheck = applicationContext
                    .checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    AppAnalytics.helper.logText("PERMISSION_GRANTED for POST_NOTIFICATIONS!!!!!!")
                } else {
                    AppAnalytics.helper.logText("REQUEST PERMISSION for POST_NOTIFICATIONS!!!!!!")
                    val builder = AlertDialog.Builder(this@MyActivity)
                    // The allow button chooses its route from NOTIF_CHECK: once permissionLauncher
                    // has recorded a denial it opens a system settings screen, otherwise it
                    // launches the runtime permission request.
                    builder.setMessage(R.string.notification_message).setCancelable(true)
                        .setTitle(R.string.notification_title).setPositiveButton(
                            getString(R.string.allow),
                            { dialog, which ->
                                if (GameStore.helper.getBoolPref(
                                        this@MyActivity,
                                        "NOTIF_CHECK",
                                        false
                                    )
                                ) {
                                    AppAnalytics.helper.logText("Request permission for POST_NOTIFICATIONS!!!!!!")
                                    val intent = Intent(Settings.ACTION_NOTIFICATION_ASSISTANT_SETTINGS)
                                    intent.putExtra(
                                        Settings.EXTRA_APP_PACKAGE,
                                        "com.example.game.math.simple"
                                    )
                                    startActivity(intent)
                                } else {
                                    permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }
                        ).setNegativeButton(
                            getString(R.string.close),
                            { dialog, which ->
                                dialog.dismiss()
                            }
                        )
                    val notifAlert: Dialog = builder.create()
                    // Showing a dialog on a finishing activity can fail, so it is skipped in that
                    // case.
                    if (!isFinishing) {
                        notifAlert.show()
                    }
                }
            }
        }
    }

    /**
     * Tries the gates in order and shows the loaded ad only when all pass. The time gates read
     * AdsClickINTRST, which is rewritten on show, click and dismiss; for example, a value stored
     * 35 seconds ago gives lastClick = 35 < 40 and skips, while the default 0 gives a very large
     * lastClick and passes.
     */
    open fun showInterstitial() {
        val timestamp = GameStore.helper.getLongPref(this, "AdsClickINTRST", 0L)
        val lastClick = ((System.currentTimeMillis() - timestamp)/1000L)
        // The first gate depends only on the value returned by
        // PurchaseManager.Checker.isAdsRemoved; when it returns false, nothing is shown or loaded.
        if (!PurchaseManager.Checker.isAdsRemoved(this)){
            AppAnalytics.helper.logInfo("Ads Interstitial NOT show! Feature bought!")
        } else if ( lastClick < 40L ) {
            AppAnalytics.helper.logInfo("Ads Interstitial NOT show. One in the past $lastClick sec!")
        } else if (isFinishing){
            AppAnalytics.helper.logInfo("Ads Interstitial NOT show. App is Finishing!")
        } else if (timestamp > (System.currentTimeMillis() - 30000) ) {
            AppAnalytics.helper.logInfo("Ads Interstitial NOT time. $timestamp now:${System.currentTimeMillis()}")
        }else {
            // Read once here, so every callback below reports the same install-age duration
            // through formatDuration.
            val installTime = GameStore.helper.getLongPref(this, "INSTALL_TIME_KEY", System.currentTimeMillis())
            // When no ad is ready, a new load starts instead, so the next call can show one; this
            // call shows nothing.
            if (adLoaded) {
                AppAnalytics.helper.logInfo("Ads Interstitial SHOULD show!")
                // Setting a callback here replaces the one attached in loadInterstitial, so after
                // this point only these handlers run for this ad.
                adManagerInterstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            // Refreshing the timestamp when the ad appears starts the 40-second
                            // spacing measured on the next call.
                            GameStore.helper.setLongPref(this@MyActivity, "AdsClickINTRST", System.currentTimeMillis())
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "ADS_GGL_I", "onAdShowedFullScr_I",
                                locale.toString() + "_", "shwed" + AppAnalytics.helper.formatDuration(installTime))
                            super.onAdShowedFullScreenContent()
                        }
                        override fun onAdClicked() {
                            GameStore.helper.setLongPref(this@MyActivity, "AdsClickINTRST", System.currentTimeMillis())
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "ADS_GGL_I", "onAdClicked_I",
                                locale.toString() + "_", "Clked" + AppAnalytics.helper.formatDuration(installTime))
                            // Clearing the flag and reloading right away prepares a fresh ad for
                            // the next showInterstitial call.
                            adLoaded = false
                            loadInterstitial()
                            super.onAdClicked()
                        }
                        override fun onAdDismissedFullScreenContent() {
                            GameStore.helper.setLongPref(this@MyActivity, "AdsClickINTRST", System.currentTimeMillis())
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "ADS_GGL_I", "onAdDismissedFullScr_I",
                                locale.toString() + "_", "dismsed" + AppAnalytics.helper.formatDuration(installTime))
                            adLoaded = false
                            loadInterstitial()
                            super.onAdDismissedFullScreenContent()
                        }
                        override fun onAdFailedToShowFullScreenContent(adError: AdError
                        ) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "ADS_GGL_I", "adError_I",
                                locale.toString() + "_", "Failled" + AppAnalytics.helper.formatDuration(installTime))
                            AppAnalytics.helper.logText(" AdERROR:$adError")
                            // Only error code 1 clears adLoaded; with any other code the flag
                            // keeps its value while a reload is still started.
                            if (adError.code == 1) {
                                adLoaded = false
                            }
                            loadInterstitial()
                            AppAnalytics.helper.logText(" INTERSTITIAL ADMOB ERROR!$adError")
                        }
                        override fun onAdImpression() {
                            AppAnalytics.helper.logContentEvent(this@MyActivity, "ADS_GGL_I", "onAdImpression_I",
                                locale.toString() + "_", "Imprsed" + AppAnalytics.helper.formatDuration(installTime))
                            // After an impression the ad counts as used, so a later call loads a
                            // new one instead of showing this one again.
                            adLoaded = false
                            super.onAdImpression()
                        }
                    })
                // Shown on this activity; the callbacks above then update the timestamp and the
                // flag as the ad moves through its lifecycle.
                adManagerInterstitialAd.show(this)
            } else {
                AppAnalytics.helper.logText("loadInterstitial - INTERSTITIAL ADMOB NOT INIT!")
                loadInterstitial()
            }
        }
    }

    /**
     * Called by the purchases listener and usable by other callers. It stores and acknowledges
     * purchased items and logs a summary, using the billing client built in onCreate.
     */
    fun processPurchases(purchasesList: List<Purchase>) {
        var subItems = ""
        if (purchasesList.isNotEmpty()) {
            for (purchase in purchasesList) {
                // Only purchases in the PURCHASED state are handled; purchases in any other state
                // are neither saved nor acknowledged.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    AppAnalytics.helper.logInfo("purchased:$purchase")
                    var skuStr = ""
                    // A purchase can cover several SKUs; each one is saved with the purchase time
                    // and added to a comma-ended list.
                    for (sku in purchase.skus) {
                        PurchaseManager.Checker.saveSku(this, sku, purchase.purchaseTime, true)
                        skuStr += "$sku,"
                    }
                    // A semicolon separates one purchase's part from the next, so two purchases
                    // give a summary such as "a,3;b,10".
                    if (subItems.isNotEmpty()) {
                        subItems += ";"
                    }
                    // Whole hours since the purchase, by integer division; a purchase made 3.5
                    // hours ago gives 3, so one SKU "x" adds "x,3".
                    val hDiff =  (System.currentTimeMillis() - purchase.purchaseTime) / (60 * 60 * 1000)
                    subItems = "$subItems$skuStr$hDiff"
                    val ackPurchaseResponseListener = AcknowledgePurchaseResponseListener { onAcknowledged(it) }
                    // Only purchases not yet acknowledged are acknowledged; the result goes to
                    // onAcknowledged.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResponseListener)
                    }
                }
            }
        }else{
            AppAnalytics.helper.logInfo("no purchases for this user.")
        }
        // Logged on every call, including an empty list, where the summary is just "P:".
        AppAnalytics.helper.logContentEvent(this, "INV", "FEATURES", "OWN", "P:$subItems")

    }
}
