/*
 * Settings screen where the player picks one of five level presets, toggles full-screen mode,
 * opens store links for ad removal or a full unlock, and sees promo tiles and the app version.
 * Every choice is written through GameStore preferences (LEVEL, MAX_VAL, OPERANDS, FULL_SCREEN),
 * and those preferences are the state this screen shares with the rest of the game. Clicking a
 * purchase link can also store a timed discount offer under OFFER_ID, OFFER_END_TIME and
 * OFFER_DISC. onResume then calls updateOfferView, which uses isOfferActive to decide whether the
 * discount button is shown. Leaving the screen shows an interstitial from onPause.
 */
package com.mitario.game.math.mathpuzzles

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.ads.AdsHelper
import app.ads.AppAnalytics
import app.ads.GameStore
import app.ads.PurchaseManager

/**
 * Extends MyActivity, which provides showInterstitial and openLink. The lateinit view fields are
 * bound only in onCreate after setContentView, so nothing may read them before that point.
 */
class SettingsActivity : MyActivity() {
    private lateinit var levelSelector: Spinner
    private lateinit var buy_ads: TextView
    private lateinit var buy_all_unl: TextView
    private lateinit var buy_all_unl_discount: TextView
    private lateinit var textOffer: TextView
    private lateinit var cb_full_screen: CheckBox
    private lateinit var textOtherApps: TextView
    private lateinit var optionCheckBox1: CheckBox
    private lateinit var optionCheckBox2: CheckBox
    private lateinit var optionCheckBox3: CheckBox
    private lateinit var optionCheckBox4: CheckBox
    private lateinit var optionCheckBox5: CheckBox
    private lateinit var optionCheckBox6: CheckBox
    private lateinit var optionCheckBox7: CheckBox
    private lateinit var optionCheckBox8: CheckBox
    private lateinit var optionCheckBox9: CheckBox
    private lateinit var optionCheckBox10: CheckBox
    private lateinit var buy_container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_layout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The to34 container is made visible only on API levels above 34. On other versions it
        // keeps the visibility set in the layout.
        if (Build.VERSION.SDK_INT > 34) {
            val llContainer: LinearLayout = findViewById<LinearLayout>(R.id.to34)
            llContainer.visibility = View.VISIBLE
        }
        levelSelector = findViewById(R.id.level_selector)
        buy_ads = findViewById(R.id.buyAds)
        buy_all_unl_discount = findViewById(R.id.buyAllUnlDiscount)
        textOffer = findViewById(R.id.textOffer)
        buy_all_unl = findViewById(R.id.buyAllUnl)
        cb_full_screen = findViewById(R.id.cb_full_screen)
        textOtherApps = findViewById(R.id.textOtherApps)

        optionCheckBox1 = findViewById(R.id.opt_box_1)
        optionCheckBox2 = findViewById(R.id.opt_box_2)
        optionCheckBox3= findViewById(R.id.opt_box_3)
        optionCheckBox4= findViewById(R.id.opt_box_4)
        optionCheckBox5= findViewById(R.id.opt_box_5)
        optionCheckBox6= findViewById(R.id.opt_box_6)
        optionCheckBox7= findViewById(R.id.opt_box_7)
        optionCheckBox8= findViewById(R.id.opt_box_8)
        optionCheckBox9= findViewById(R.id.opt_box_9)
        optionCheckBox10= findViewById(R.id.opt_box_10)
        buy_container= findViewById(R.id.buy_container)

        // Entry i describes level i+1 with its label, getLevelLength(i+1) and an operator group.
        // Entries 0 and 1 use group 1, entries 2 and 3 use group 2, and entry 4 uses group 3. This
        // is the same position/2+1 rule that onItemSelected applies when saving.
        val levels: Array<String?> = arrayOfNulls<String>(5)
        levels[0] =
            getString(R.string.operators_plus_minus) + " - max Value=" + GameStore.getLevelLength(
                1
            ) + " (" + GameStore.buildOperatorString(1, false) + ")"
        levels[1] =
            getString(R.string.operators_plus_minus_ntd_div) + " - max Value=" + GameStore.getLevelLength(
                2
            ) + " (" + GameStore.buildOperatorString(1, false) + ")"
        levels[2] =
            getString(R.string.operators_plus_minus_multiplication) + " - max Value=" + GameStore.getLevelLength(
                3
            ) + " (" + GameStore.buildOperatorString(2, false) + ")"
        levels[3] =
            getString(R.string.operators_plus_minus_mlt_div) + " - max Value=" + GameStore.getLevelLength(
                4
            ) + " (" + GameStore.buildOperatorString(2, false) + ")"
        levels[4] =
            getString(R.string.operators_plus_minus_mlt_div_powers) + " - max Value=" + GameStore.getLevelLength(
                5
            ) + " (" + GameStore.buildOperatorString(3, false) + ")"
        val dataAdapter = ArrayAdapter(this, R.layout.spinner_item, levels)
        dataAdapter.setDropDownViewResource(R.layout.spinner_item)
        levelSelector.setAdapter(
            dataAdapter
        )
        // Restores the saved level index. When LEVEL has never been stored it falls back to 0, the
        // first entry.
        levelSelector.setSelection(GameStore.getIntPref(this, "LEVEL", 0))

        if (!PurchaseManager.isAdsRemoved(this)) {
            buy_ads.visibility = View.GONE
            buy_all_unl_discount.visibility = View.GONE
            textOffer.visibility = View.GONE
        } else {
            buy_ads.visibility = View.VISIBLE
            val layout: LinearLayout = findViewById<LinearLayout>(R.id.ad_layout)
            if (PurchaseManager.isAdsRemoved(this)) AdsHelper
                .loadBanner(this, layout, "Settings", null)
            // Records the click time under AdsClickINTRST before opening the ad-settings link. It
            // then seeds a new offer only when isOfferActive reports none running.
            buy_ads.setOnClickListener {
                GameStore.setLongPref(
                    this,
                    "AdsClickINTRST",
                    System.currentTimeMillis()
                )
                openLink(this, getString(R.string.ads_settings_link))
                // Start a new limited-time discount offer when none is running
                if (!isOfferActive()) {
                    // The millisecond clock modulo 100 acts as the chooser. Remainders 71..99 (29
                    // of 100 values) store the 50% offer lasting 1000*60*5 = 300000 ms. Remainders
                    // 0..70 store the 20% offer lasting 900000 ms.
                    if ((System.currentTimeMillis() % 100) > 70) {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID",
                            getString(R.string.buy_ads_discount50)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME",
                            System.currentTimeMillis() + 1000 * 60 * 5
                        )
                        GameStore.setStringPref(this, "OFFER_DISC", "50")
                    } else {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID",
                            getString(R.string.buy_ads_discount20)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME",
                            System.currentTimeMillis() + 1000 * 60 * 15
                        )
                        GameStore.setStringPref(this, "OFFER_DISC", "20")
                    }
                } else {
                    // Reached while an offer is still running. The logged value is now minus
                    // OFFER_END_TIME, which is negative here; with two minutes left it logs
                    // -120000.
                    AppAnalytics.logInfo("buy_ads isOfferActive = false Time to next OFFER:" + (System.currentTimeMillis() - GameStore.getLongPref( this,
                        "OFFER_END_TIME",  System.currentTimeMillis())))
                }
            }
        }
        // When everything is unlocked, the unlock button, the discount button and the offer text
        // are all hidden. Otherwise the unlock button is shown with its own click handler.
        if (PurchaseManager.isAllFeaturesUnlocked(this)) {
            buy_all_unl.visibility = View.GONE
            buy_all_unl_discount.visibility = View.GONE
            textOffer.visibility = View.GONE
        } else {
            buy_all_unl.visibility = View.VISIBLE
            buy_all_unl.setOnClickListener {
                GameStore.setLongPref(
                    this,
                    "AdsClickINTRST",
                    System.currentTimeMillis()
                )
                openLink(this, getString(R.string.ads_settings_buy_unlock_link))
                // Start a new limited-time discount offer when none is running
                if (!isOfferActive()) {
                    // Uses the same 29-in-100 split and the same 5-minute and 15-minute durations
                    // as the ad-removal handler, but stores the unlock discount string resources
                    // as OFFER_ID.
                    if ((System.currentTimeMillis() % 100) > 70) {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID",
                            getString(R.string.buy_all_unl_discount50)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME",
                            System.currentTimeMillis() + 1000 * 60 * 5
                        )
                        GameStore.setStringPref(this, "OFFER_DISC", "50")
                    } else {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID",
                            getString(R.string.buy_all_unl_discount20)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME",
                            System.currentTimeMillis() + 1000 * 60 * 15
                        )
                        GameStore.setStringPref(this, "OFFER_DISC", "20")
                    }
                }else {
                        AppAnalytics.logInfo("buy_all_unl isOfferActive = false Time to next OFFER:" + (System.currentTimeMillis() - GameStore.getLongPref( this,
                            "OFFER_END_TIME",  System.currentTimeMillis())))
                }
            }
        }
        // Opens the developer's store page through an ACTION_VIEW intent built from a fixed URI.
        textOtherApps.setOnClickListener(
            View.OnClickListener {
                val browserIntent: Intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
                    )
                )
                startActivity(browserIntent)
            }
        )
        // Each promo container is passed to AdsHelper.showPromo together with its own slot number.
        val layoutPromo: LinearLayout = findViewById<LinearLayout>(R.id.promo_matr)
        AdsHelper.showPromo(this, layoutPromo, 16)


        AdsHelper.showPromo(
            this,
            findViewById<LinearLayout>(R.id.promo_sq),
            17
        )
        AdsHelper.showPromo(
            this,
            findViewById<LinearLayout>(R.id.promo_cube),
            18
        )
        AdsHelper.showPromo(
            this,
            findViewById<LinearLayout>(R.id.promo_fracslog),
            19
        )
        AdsHelper.showPromo(
            this,
            findViewById<LinearLayout>(R.id.promo_sudoku),
            20
        )
        // Full-screen mode defaults to on when no FULL_SCREEN value has been stored.
        cb_full_screen.setChecked(
            GameStore.getBoolPref(this, "FULL_SCREEN", true)
        )

        cb_full_screen.setOnCheckedChangeListener { view: CompoundButton, isChecked: Boolean ->

            GameStore.setBoolPref(
                this,
                "FULL_SCREEN",
                isChecked
            )
            // The event label joins both settings, for example "F:true_L:2" for full screen on at
            // level index 2.
            AppAnalytics.logContentEvent(
                this, "chk_FULSCR",
                "SETTINGS",
                "CLICK",  "F:"+isChecked
                        +"_L:" + GameStore.getIntPref(this, "LEVEL", 0)
            )
        }
        // The purchase container is hidden unconditionally, whatever the purchase state.
        buy_container.setVisibility(View.GONE)

        levelSelector.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                position: Int, id: Long
            ) {
                // For position 3, this stores MAX_VAL = getLevelLength(4), OPERANDS =
                // buildOperatorString(2, false) and LEVEL = 3. The three keys therefore always
                // describe the same entry the spinner label shows.
                val maxValue = GameStore.getLevelLength(position + 1)
                GameStore.setIntPref(
                    this@SettingsActivity,
                    "MAX_VAL", maxValue
                )
                val operators = GameStore.buildOperatorString((position / 2) + 1, false)
                GameStore.setStringPref(
                    this@SettingsActivity,
                    "OPERANDS", operators
                )
                GameStore.setIntPref(
                    this@SettingsActivity,
                    "LEVEL", position
                )
                AppAnalytics.logContentEvent(
                    this@SettingsActivity, "chng_LEVEL",
                    "SETTINGS", "CHANGE", "F:" + this@SettingsActivity.cb_full_screen.isChecked + "_L:" + position
                )
            }

            // When nothing is selected, the stored level keys are left unchanged.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
        showVersion()
    }

    /**
     * Shows the versionName from the package info. Builds whose type contains "debug" get a fixed
     * build tag appended to the text. If the package lookup throws, the stack trace is printed and
     * the version view keeps its layout text.
     */
    private fun showVersion() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName

            if (BuildConfig.BUILD_TYPE.contains("debug")) {
                findViewById<TextView>(R.id.version_id).setText("Version D_" + version + "_48 (e882168) 2024-11-05T17:58EST")
            } else
                findViewById<TextView>(R.id.version_id).setText("Version " + version)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause(){
        super.onPause()
        // An interstitial is requested every time this screen is paused, including when a purchase
        // link or the store page is opened.
        showInterstitial()
        AppAnalytics.logInfo("show Ads inter")
    }
   /**
    * The action-bar up arrow enabled in onCreate closes this screen instead of navigating up the
    * stack. All other menu items go to the superclass.
    */
   override fun onOptionsItemSelected(item: MenuItem): Boolean {

       when (item.itemId) {
           android.R.id.home -> {
               finish();
               return true;
           }
           else -> return super.onOptionsItemSelected(item);
       }
    }

    /**
     * Runs after returning from a store link, so the button visibility is recomputed from the
     * current purchase state. updateOfferView then shows any offer that a click handler stored
     * before leaving.
     */
    override fun onResume() {
        super.onResume()
        val removeAds = PurchaseManager.isAdsRemoved(this)
        if (!removeAds)buy_ads.visibility =View.GONE
        if (PurchaseManager.isAllFeaturesUnlocked(this)) {
            buy_all_unl.visibility =View.GONE
            buy_ads.visibility =View.GONE
        }
        updateOfferView()
    }

    // An offer counts as active only while more than 10 seconds remain
    fun isOfferActive(): Boolean {
        var offerActive = false
        // When OFFER_END_TIME is unset, the default is the current time, which is never more than
        // now + 10000, so an unset offer reads as inactive. An end time 8 seconds away also reads
        // as inactive.
        val offerEndTime = GameStore.getLongPref(
            this,
            "OFFER_END_TIME", System.currentTimeMillis()

        )
        if (offerEndTime > (System.currentTimeMillis() + 10000)) {
            offerActive = true
        }
        return offerActive
    }

    /**
     * Shows or hides the discount button and offer text based on isOfferActive. While an offer is
     * active, the button's click handler opens the stored offer and then immediately stores a new
     * offer.
     */
    fun updateOfferView() {

        var offerActive = isOfferActive()
        if (offerActive) {
            // Formats OFFER_DISC with a percent sign appended, such as "20%", into the offer_disc
            // string. It falls back to 20 when no discount is stored.
            val disc = String.format(
                getString(R.string.offer_disc),
                GameStore.getStringPref(this, "OFFER_DISC", "20") + "%"
            )

            val offerId = GameStore.getStringPref(this, "OFFER_ID", "none")
            // A null OFFER_ID, or one without "all" in it, gets the ad-removal text. Any other ID
            // gets the unlock text, and in both cases the discount line follows on a new line.
            val offerText = if (offerId == null || !offerId.contains("all")) getString(R.string.offer_buy_ads) + "\n" + disc else getString(
                R.string.buy_all_unl
            ) + "\n" + disc
            buy_all_unl_discount.setText(offerText)
            buy_all_unl_discount.setVisibility(View.VISIBLE)
            textOffer.setVisibility(View.VISIBLE)
            buy_all_unl_discount.setOnClickListener(
                View.OnClickListener {
                    GameStore.setLongPref(
                        this,
                        "AdsClickINTRST",
                        System.currentTimeMillis()
                    )
                    // Opens whatever OFFER_ID holds. It falls back to the 20% unlock string when
                    // none is stored, and toString turns the nullable result into a String.
                    val url = GameStore.getStringPref(
                        this,
                        "OFFER_ID", getString(R.string.buy_all_unl_discount20)
                    ).toString()
                    AppAnalytics.logText("User try to buy " + url)
                    openLink(this, url)

                    // Here the clock modulo 10000 decides the next offer. Remainders 7001..9999
                    // (2999 of 10000) store a 5-minute 50% unlock offer, and anything else stores
                    // a 15-minute 20% one. Either way the current offer is replaced without an
                    // isOfferActive check.
                    if ((System.currentTimeMillis() % 10000) > 7000) {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID", getString(R.string.buy_all_unl_discount50)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME", System.currentTimeMillis() + 1000 * 60 * 5
                        )
                        GameStore.setStringPref(
                            this,
                            "OFFER_DISC", "50"
                        )
                    } else {

                        GameStore.setStringPref(
                            this,
                            "OFFER_ID", getString(R.string.buy_all_unl_discount20)
                        )
                        GameStore.setLongPref(
                            this,
                            "OFFER_END_TIME", System.currentTimeMillis() + 1000 * 60 * 15
                        )
                        GameStore.setStringPref(
                            this,
                            "OFFER_DISC", "20"
                        )
                    }

                })
        } else {
            // With no active offer, both the discount button and its explanatory text are removed
            // from the layout.
            buy_all_unl_discount.setVisibility(View.GONE)
            textOffer.setVisibility(View.GONE)
        }
    }
}
