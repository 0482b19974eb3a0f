/*
 * Robolectric tests of SettingsActivity, always opened the way a player reaches it: through the
 * settings button of GameActivity. They check that the activity writes its choices to GameStore
 * preferences, fills the promo slots and version text, and opens links through intents. They also
 * check that buying ad removal starts a timed discount offer that is still shown after a pause and
 * resume. openFromGame must run first in every test, because it sets the shared controller.
 * FirebaseApp instances are cleared after each test so the next one starts without any left over.
 */
package com.mitario.game.math.mathpuzzles

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.ads.AdsHelper
import app.ads.GameStore
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by openFromGame; the purchase test drives the activity's lifecycle through it.
     */
    private lateinit var controller: ActivityController<SettingsActivity>

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    private fun openFromGame(): SettingsActivity {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        game.findViewById<View>(R.id.settings).performClick()
        // The shadow records the intent instead of starting it, and that same intent builds
        // SettingsActivity, so the activity sees whatever the game put in it.
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Runs the tasks queued on the main looper; the level test runs it after the spinner selection
     * and before it reads the prefs that selection writes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun promoTitle(settings: SettingsActivity, id: Int) =
        settings.findViewById<LinearLayout>(id).findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun settingsStoreLevelAndFullScreenShowPromosVersionAndClose() {
        val settings = openFromGame()
        settings.findViewById<Spinner>(R.id.level_selector).setSelection(3)
        idle()
        // One selection sets three prefs: position 3 stores LEVEL 3 along with that level's
        // MAX_VAL 48 and OPERANDS "+-+-".
        assertEquals(48, GameStore.getIntPref(app, "MAX_VAL", 0))
        assertEquals("+-+-", GameStore.getStringPref(app, "OPERANDS", ""))
        assertEquals(3, GameStore.getIntPref(app, "LEVEL", 0))

        settings.findViewById<CheckBox>(R.id.cb_full_screen).performClick()
        // The default passed is true, so a false result proves the click wrote false and not that
        // the pref is missing.
        assertFalse(GameStore.getBoolPref(app, "FULL_SCREEN", true))

        // The promo_matr slot is expected to hold the lotto promo and promo_sudoku the chess
        // promo.
        assertEquals(app.getString(R.string.lotto_promo_title), promoTitle(settings, R.id.promo_matr))
        assertEquals(app.getString(R.string.chess_promo_title), promoTitle(settings, R.id.promo_sudoku))
        // A fixed string, so this assertion changes whenever the shown version does.
        assertEquals("Version 1.3.48", settings.findViewById<TextView>(R.id.version_id).text.toString())

        settings.findViewById<View>(R.id.textOtherApps).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).nextStartedActivity.action)
        // Pressing Up in the action bar must finish the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun purchaseButtonOpensItsLinkAndStartsATimedOffer() {
        val settings = openFromGame()
        // Taken before the click, so the stored end time must be at least 5 * 60000 = 300000 ms
        // past this moment.
        val before = System.currentTimeMillis()
        settings.findViewById<View>(R.id.buyAds).performClick()
        assertEquals(app.getString(R.string.ads_settings_link), shadowOf(settings).nextStartedActivity.dataString)
        val offer = GameStore.getStringPref(app, "OFFER_ID", "")
        // Either discount link may be chosen, so both are accepted.
        assertTrue(offer in listOf(app.getString(R.string.buy_ads_discount20), app.getString(R.string.buy_ads_discount50)))
        assertTrue(GameStore.getLongPref(app, "OFFER_END_TIME", 0) >= before + 5 * 60000L)

        // The offer button is checked only after a pause and resume, when the activity shows it
        // with the running offer.
        controller.pause().resume()
        val offerButton = settings.findViewById<TextView>(R.id.buyAllUnlDiscount)
        assertEquals(View.VISIBLE, offerButton.visibility)
        assertTrue(offerButton.text.startsWith(app.getString(R.string.offer_buy_ads)))
        offerButton.performClick()
        // The offer button opens the same link stored in OFFER_ID.
        assertEquals(offer, shadowOf(settings).nextStartedActivity.dataString)
    }

    @Test
    fun anOfferEndsTenSecondsBeforeItsEndTime() {
        val settings = openFromGame()
        // With 9 s left the offer already counts as over, and with 11 s it is active, so
        // isOfferActive keeps a margin of about 10 s before OFFER_END_TIME.
        GameStore.setLongPref(app, "OFFER_END_TIME", System.currentTimeMillis() + 9000L)
        assertFalse(settings.isOfferActive())
        GameStore.setLongPref(app, "OFFER_END_TIME", System.currentTimeMillis() + 11000L)
        assertTrue(settings.isOfferActive())
    }

    @Test
    fun aClosedPromoStaysClosed() {
        val settings = openFromGame()
        val container = settings.findViewById<LinearLayout>(R.id.buy_container)
        // Index 1 puts the lotto promo into the given container.
        AdsHelper.showPromo(settings, container, 1)
        assertEquals(app.getString(R.string.lotto_promo_title), container.findViewById<TextView>(R.id.title).text.toString())
        container.findViewById<View>(R.id.close_ad).performClick()
        // Closing removes the promo's view, and the second call adds nothing, so the closing is
        // remembered beyond the removed view.
        assertEquals(0, container.childCount)
        AdsHelper.showPromo(settings, container, 1)
        assertEquals(0, container.childCount)
    }
}
