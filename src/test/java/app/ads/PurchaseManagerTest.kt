/*
 * Tests purchase state in two ways: through GameActivity, with its offer dialog and a processed
 * purchase, and through PurchaseManager.Checker's saved-SKU checks used on their own. The checks
 * read back what saveSku and processPurchases saved, and Firebase instances are cleared after each
 * test.
 */
package app.ads

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import com.android.billingclient.api.Purchase
import com.google.firebase.FirebaseApp
import com.mitario.game.math.mathpuzzles.GameActivity
import com.mitario.game.math.mathpuzzles.R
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val checker = PurchaseManager.Checker

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /**
     * SKUs are product ids taken from string resources, so these tests follow the resource values.
     */
    private fun sku(id: Int) = app.getString(id)

    @Test
    fun unpaidUntilAPurchaseIsSavedThenItsFeatureOpens() {
        val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.getBillingClient() != null)
        activity.showOfferDialog(activity, sku(R.string.buy_all_unl_discount50))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("50%"))
        // Confirming the offer alone unlocks nothing: with no purchase reported back, the features
        // stay locked and the coin button stays visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(checker.isAllFeaturesUnlocked(app))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.eqCoin).visibility)

        // A minimal purchase in the billing library's JSON form, with purchaseState 1 for
        // purchased and acknowledged set to true.
        val json = "{\"productId\":\"${sku(R.string.SKU_INAPP_UNLOCK_50)}\",\"purchaseState\":1," +
            "\"purchaseTime\":1,\"purchaseToken\":\"token\",\"acknowledged\":true}"
        activity.processPurchases(listOf(Purchase(json, "signature")))
        assertTrue(checker.isAllFeaturesUnlocked(app))
        // Pause and resume let the activity re-read the unlock before the coin button is checked.
        controller.pause().resume()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.eqCoin).visibility)
    }

    @Test
    fun eachSavedSkuOpensOnlyItsFeature() {
        assertFalse(checker.isHintUnlocked(app) || checker.isCalcUnlocked(app) || checker.isNextUnlocked(app))
        assertTrue(checker.isAdsRemoved(app))

        // The last argument decides the unlock: saved with false the hint stays locked, and saved
        // with true it opens.
        checker.saveSku(app, sku(R.string.SKU_INAPP_HINT), 1L, false)
        assertFalse(checker.isHintUnlocked(app))
        checker.saveSku(app, sku(R.string.SKU_INAPP_HINT), 1L, true)
        assertTrue(checker.isHintUnlocked(app))
        assertFalse(checker.isCalcUnlocked(app) || checker.isNextUnlocked(app))

        // Saving one ads SKU makes only that SKU valid, not the other ads SKU.
        checker.saveSku(app, sku(R.string.SKU_INAPP_ADS_20), 1L, true)
        assertFalse(checker.isAdsRemoved(app))
        assertTrue(checker.isSkuValid(app, sku(R.string.SKU_INAPP_ADS_20)))
        assertFalse(checker.isSkuValid(app, sku(R.string.SKU_INAPP_ADS_50)))
        assertTrue(checker.hasValidSku(app, arrayListOf(sku(R.string.SKU_INAPP_HINT), sku(R.string.SKU_INAPP_NEXT))))
        assertFalse(checker.hasValidSku(app, arrayListOf(sku(R.string.SKU_INAPP_NEXT), sku(R.string.SKU_INAPP_HINT))))

        // Saving state for an empty SKU brings both checks back to their values before any save.
        checker.saveSkuState(app, "", true)
        assertFalse(checker.isHintUnlocked(app))
        assertTrue(checker.isAdsRemoved(app))
    }
}
