/*
 * Keeps the app's record of owned in-app products in string preferences, storing a SHA-256 hex
 * marker under each product's hashed id; the marker is built from the product id, a suffix and the
 * secret field. queryInappPurchases asks the billing client for owned in-app purchases and passes
 * each one through acknowledgePurchase and saveAllPurchases, which write markers via saveSku.
 * Products it does not match are overwritten through saveSkuState. The readers isAdsRemoved,
 * isAllFeaturesUnlocked, isCalcUnlocked, isHintUnlocked and isNextUnlocked recompute the expected
 * marker and compare it with the stored one, and the single-feature checks fall back to the full
 * unlock. Every key and value goes through hashToHex, so the preferences hold only 64-character
 * lowercase hex strings.
 */
package app.ads

import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.mitario.game.math.mathpuzzles.MyActivity
import com.mitario.game.math.mathpuzzles.R
import java.math.BigInteger
import java.security.MessageDigest

/**
 * Has no members of its own; all behaviour lives in the companion object Checker, whose functions
 * are called on the class name or as Checker inside it.
 */
abstract class PurchaseManager {
    companion object Checker {
        /**
         * Appended last to every hashed marker and every default value, so changing it makes all
         * stored markers stop matching and every product reads as not owned until saved again.
         */
        private val secret = "hsgfklhkl"
        /**
         * Only a value hashed as sku + matchSuffix + secret passes the checks below; saveSku with
         * isAck false and saveSkuState put "nsa" in this position instead.
         */
        private val matchSuffix = "eAdevarat"

        /**
         * Returns the raw 32-byte digest of the UTF-8 bytes of base, which toHex then turns into
         * text.
         */
        private fun sha256(base: String): ByteArray {
            // If getInstance throws, the stack trace is printed and digest is null, so the !!
            // below throws instead of returning a digest.
            val digest: MessageDigest? = try {
                MessageDigest.getInstance("SHA-256")
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
            // A new MessageDigest is taken on every call, so reset only clears a fresh instance
            // and no digest state is shared between calls.
            digest!!.reset()
            return digest.digest(base.toByteArray(Charsets.UTF_8))
        }

        /**
         * BigInteger(1, data) reads the bytes as a positive number, and the width "%0<2n>x" pads
         * with leading zeros so no zero bytes are lost; for bytes 0x00 0x0f the format is "%04x"
         * of 15, giving "000f" rather than "f", and a SHA-256 digest always becomes 64 hex
         * characters.
         */
        fun toHex(data: ByteArray): String {
            return String.format(
                "%0" + data.size * 2 + "x",
                BigInteger(1, data)
            )
        }




        /**
         * Tells whether the marker stored for this exact SKU is present, choosing the preference
         * key by product family: all three ads variants read the ADS key and all three unlock
         * variants read the UNLOCK key. For example, after saveSku stores ADS_20, the ADS key
         * holds hashToHex(ADS_20 + matchSuffix + secret), so isSkuValid(ADS_20) is true while
         * isSkuValid(ADS) is false.
         */
        fun isSkuValid(context: Context, sku: String): Boolean {
            if (sku.equals(context.getString(R.string.SKU_INAPP_ADS)) || sku.equals(
                    context.getString(
                        R.string.SKU_INAPP_ADS_20
                    )
                ) || sku.equals(
                    context.getString(R.string.SKU_INAPP_ADS_50)
                )
            ) {
                // When nothing is stored, the default is hashToHex(ADS + "nadevarat" + secret); it
                // is built with a different middle part from the matchSuffix marker, so a missing
                // preference falls through to false.
                val key = GameStore.helper.getStringPref(
                    context, hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                    hashToHex(context.getString(R.string.SKU_INAPP_ADS) + "nadevarat" + secret)
                )
                // The same comparison is written three times; since sku is already one of the
                // three ads ids, it checks the stored value against that one SKU's marker.
                if (key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    ) || key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    ) || key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    )
                ) {
                    return true
                }
            } else if (sku.equals(context.getString(R.string.SKU_INAPP_NEXT))) {
                val key = GameStore.helper.getStringPref(
                    context, hashToHex(context.getString(R.string.SKU_INAPP_NEXT)),
                    hashToHex(context.getString(R.string.SKU_INAPP_NEXT) + "nadevarat" + secret)
                )
                if (key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    )
                ) {
                    return true
                }
            } else if (sku.equals(context.getString(R.string.SKU_INAPP_PRIME))) {
                val key = GameStore.helper.getStringPref(
                    context, hashToHex(context.getString(R.string.SKU_INAPP_PRIME)),
                    hashToHex(context.getString(R.string.SKU_INAPP_PRIME) + "nadevarat" + secret)
                )
                if (key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    )
                ) {
                    return true
                }
            } else if (sku.equals(context.getString(R.string.SKU_INAPP_HINT))) {
                val key = GameStore.helper.getStringPref(
                    context, hashToHex(context.getString(R.string.SKU_INAPP_HINT)),
                    hashToHex(context.getString(R.string.SKU_INAPP_HINT) + "nadevarat" + secret)
                )
                if (key.equals(
                        hashToHex(sku + matchSuffix + secret)
                    )
                ) {
                    return true
                }
            } else if (sku.equals(context.getString(R.string.SKU_INAPP_UNLOCK))
                || sku.equals(context.getString(R.string.SKU_INAPP_UNLOCK_20))
                || sku.equals(context.getString(R.string.SKU_INAPP_UNLOCK_50))
            ) {
                val key = GameStore.helper.getStringPref(
                    context, hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                    hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK) + "nadevarat" + secret)
                )
                // Same rule as the ads family: the UNLOCK key may hold the marker of UNLOCK,
                // UNLOCK_20 or UNLOCK_50, and only the variant passed in as sku can match.
                if (key == hashToHex(sku + matchSuffix + secret) ||
                    key == hashToHex(sku + matchSuffix + secret) ||
                    key == hashToHex(sku + matchSuffix + secret)
                ) {
                    return true
                }
            } else {
                // Any SKU outside the nine known ids is never valid, whatever is stored.
                return false
            }
            return false
        }

        // only the first SKU of the list is checked
        fun hasValidSku(context: Context, skus: ArrayList<String>): Boolean {
            // An empty list is logged and treated as not owned.
            if (skus.size < 1) {
                AppAnalytics.helper.logInfo("no SKU to check.")
                return false
            }
            // The return inside the loop ends it on the first element, so the result is isSkuValid
            // of skus[0].
            for (sku in skus) {
                return isSkuValid(context, sku)
            }
            return false
        }

        /**
         * Lists the nine product ids in a fixed order: ads, unlock, then the single features.
         * queryInappPurchases walks this list when deciding which keys to reset.
         */
        fun getAllSkus(activity: MyActivity): ArrayList<String> {
            val skuList = ArrayList<String>()
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_ADS))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_ADS_50))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_ADS_20))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_UNLOCK))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_UNLOCK_50))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_UNLOCK_20))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_PRIME))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_HINT))
            skuList.add(activity.resources.getString(R.string.SKU_INAPP_NEXT))
            return skuList
        }

        /**
         * Returns false when the ADS key holds the marker of any of the three ads variants, or
         * when isAllFeaturesUnlocked is true; it returns true only when neither kind of marker is
         * found.
         */
        fun isAdsRemoved(context: Context): Boolean {
            val skuAdsUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                hashToHex(context.getString(R.string.SKU_INAPP_ADS) + "nadevarat" + secret)
            )
            // The log line holds both the stored value and the expected marker for the base ADS
            // SKU, so the two can be compared in the logs.
            AppAnalytics.helper.logInfo(
                "skuAdsUnl:$skuAdsUnl allGood" + hashToHex(
                    context.getString(R.string.SKU_INAPP_ADS) + matchSuffix + secret
                )
            )
            if (skuAdsUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_ADS)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Matches Ads remove forever")
                return false
            } else if (skuAdsUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_ADS_20)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Matches Ads remove forever 20")
                return false
            } else if (skuAdsUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_ADS_50)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Matches Ads remove forever 50")
                return false
            } else {
                return !isAllFeaturesUnlocked(context)
            }
        }

        /**
         * True when the UNLOCK key holds the marker of UNLOCK, UNLOCK_20 or UNLOCK_50. The calc,
         * hint and next checks fall back to this function, and isAdsRemoved does too.
         */
        fun isAllFeaturesUnlocked(context: Context): Boolean {
            val skuAllUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK) + "nadevarat" + secret)
            )
            AppAnalytics.helper.logInfo(
                "skuAllUnl:$skuAllUnl allGood:" + hashToHex(
                    context.getString(R.string.SKU_INAPP_UNLOCK) + matchSuffix + secret
                )
            )
            if (skuAllUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_UNLOCK)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match all features forever")
                return true
            } else if (skuAllUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_UNLOCK_20)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match all features forever 20")
                return true
            } else if (skuAllUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_UNLOCK_50)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match all features forever 50")
                return true
            } else {
                return false
            }
        }

        /**
         * Reads the PRIME key and matches it only against the PRIME marker; when that fails, the
         * full unlock still grants the feature.
         */
        fun isCalcUnlocked(context: Context): Boolean {
            val skuCalcUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_PRIME)),
                hashToHex(context.getString(R.string.SKU_INAPP_PRIME) + "nadevarat" + secret)
            )
            AppAnalytics.helper.logInfo("skuCalcUnl:$skuCalcUnl\nskuCalcUnlGood:" + hashToHex(context.getString(R.string.SKU_INAPP_PRIME) + matchSuffix + secret))

            if (skuCalcUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_PRIME)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match select calc forever")
                return true
            } else {
                return isAllFeaturesUnlocked(context)
            }
        }

        /**
         * Same pattern as isCalcUnlocked, applied to the HINT key and HINT marker.
         */
        fun isHintUnlocked(context: Context): Boolean {
            val skuHintUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_HINT)),
                hashToHex(context.getString(R.string.SKU_INAPP_HINT) + "nadevarat" + secret)
            )
            AppAnalytics.helper.logInfo("skuHintUnl:$skuHintUnl\nskuHintUnlGood:" + hashToHex(context.getString(R.string.SKU_INAPP_HINT) + matchSuffix + secret))
            if (skuHintUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_HINT)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match select hint forever")
                return true
            } else {
                return isAllFeaturesUnlocked(context)
            }
        }

        /**
         * Same pattern as isCalcUnlocked, applied to the NEXT key and NEXT marker.
         */
        fun isNextUnlocked(context: Context): Boolean {
            val skuNextUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_NEXT)),
                hashToHex(context.getString(R.string.SKU_INAPP_NEXT) + "nadevarat" + secret)
            )
            AppAnalytics.helper.logInfo("skuNextUnl:$skuNextUnl\nskuNextUnlGood:" + hashToHex(context.getString(R.string.SKU_INAPP_NEXT) + matchSuffix + secret))
            if (skuNextUnl == hashToHex(
                    context.getString(R.string.SKU_INAPP_NEXT)
                            + matchSuffix + secret
                )
            ) {
                AppAnalytics.helper.logInfo("Match select NEXT forever")
                return true
            } else {
                return isAllFeaturesUnlocked(context)
            }
        }

        /**
         * Builds a nine-line report "<sku> is true|false", logs it and returns it; saveSkuState
         * calls it after writing and queryInappPurchases calls it after syncing.
         */
        fun getPurchaseStatus(context: Context): String {
            val skuAllUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK) + "nadevarat" + secret)
            )
            val skuAdsUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                hashToHex(context.getString(R.string.SKU_INAPP_ADS) + "nadevarat" + secret)
            )
            val skuCalcUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_PRIME)),
                hashToHex(context.getString(R.string.SKU_INAPP_PRIME) + "nadevarat" + secret)
            )
            val skuHintUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_HINT)),
                hashToHex(context.getString(R.string.SKU_INAPP_HINT) + "nadevarat" + secret)
            )
            val skuNextUnl = GameStore.helper.getStringPref(
                context, hashToHex(context.getString(R.string.SKU_INAPP_NEXT)),
                hashToHex(context.getString(R.string.SKU_INAPP_NEXT) + "nadevarat" + secret)
            )


            // The three ads lines all test the one ADS value, and the three unlock lines all test
            // the one UNLOCK value, so at most one line in each family can be true.
            val unl: String = (context.getString(R.string.SKU_INAPP_UNLOCK) + " is " +
                    (skuAllUnl == hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_UNLOCK_20) + " is " +
                    (skuAllUnl == hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK_20) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_UNLOCK_50) + " is " +
                    (skuAllUnl == hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK_50) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_ADS) + " is " +
                    (skuAdsUnl == hashToHex(context.getString(R.string.SKU_INAPP_ADS) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_ADS_20) + " is " +
                    (skuAdsUnl == hashToHex(context.getString(R.string.SKU_INAPP_ADS_20) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_ADS_50) + " is " +
                    (skuAdsUnl == hashToHex(context.getString(R.string.SKU_INAPP_ADS_50) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_PRIME) + " is " +
                    (skuCalcUnl == hashToHex(context.getString(R.string.SKU_INAPP_PRIME) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_HINT) + " is " +
                    (skuHintUnl == hashToHex(context.getString(R.string.SKU_INAPP_HINT) + matchSuffix + secret)) + "\n" +
                    context.getString(R.string.SKU_INAPP_NEXT) + " is " +
                    (skuNextUnl == hashToHex(context.getString(R.string.SKU_INAPP_NEXT) + matchSuffix + secret)))
            AppAnalytics.helper.logInfo(unl)
            return unl
        }

        /**
         * Every preference key and value in this object is produced here, so a stored value can
         * only be compared by hashing the expected input the same way.
         */
        fun hashToHex(input: String): String {
            return toHex(sha256(input))
        }


        /**
         * Syncs the stored markers with the in-app purchases the billing client reports as owned;
         * the work runs in the asynchronous callback, after this function has returned.
         */
        fun queryInappPurchases(activity: MyActivity) {
            val beforeTime = System.currentTimeMillis()
            AppAnalytics.helper.logInfo("beforeTime:$beforeTime")
            var ownItems = ""
            var itemsCount = 0
            // When the boolean preference "KEEP_ON" is true, the query is skipped and the stored
            // markers stay as they are.
            if (GameStore.helper.getBoolPref(activity, "KEEP_ON", false)) {
                return
            }
            activity.getBillingClient().queryPurchasesAsync(
                "inapp"
            ) { billingResult: BillingResult, list: List<Purchase> ->

                AppAnalytics.helper.logInfo("PURCHASES INAPP QUERY finished size:" + list.size)
                // A response code other than OK is only logged, and the stored state is left
                // untouched.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    if (list.size > 0) {

                        // For each of the nine SKUs, the inner loop walks every purchase; the SKU
                        // is reset by saveSkuState only when no purchase in the list passes
                        // hasValidSku. Because of the nesting, each purchase reaches
                        // acknowledgePurchase once per outer pass, up to nine times.
                        resetLoop@ for (resetSKU in Checker.getAllSkus(activity)) {
                            for (purchaseInApp in list) {
                                // For a purchase that is PURCHASED and already acknowledged, this
                                // call writes its markers right away, so the hasValidSku check
                                // just below finds them. For one not yet acknowledged, the markers
                                // are written only later, in the acknowledge callback.
                                Checker.acknowledgePurchase(activity, purchaseInApp)
                                AppAnalytics.helper.logInfo(
                                    "INAPP_skuDetail:" + purchaseInApp.skus +
                                            " json:" + purchaseInApp
                                )

                                // Takes the same path as hasValidSku: only the first SKU of the
                                // purchase decides whether the current resetSKU is skipped.
                                if (Checker.hasValidSku(activity, purchaseInApp.skus)) {
                                    AppAnalytics.helper.logText("the purchase is already saved.")
                                    // the state of this SKU is then left as it is
                                    continue@resetLoop
                                } else {
                                    AppAnalytics.helper.logText("NEW feature. Needs to be saved.")
                                    // Writes markers only when the purchase is PURCHASED. The
                                    // current resetSKU can still be reset after the inner loop,
                                    // and the next outer pass then usually finds the purchase
                                    // valid and continues.
                                    Checker.saveAllPurchases(activity, purchaseInApp)
                                }
                            }
                            Checker.saveSkuState(activity, resetSKU, false)
                        }
                    } else {
                        // With an empty owned list, all nine keys get the same "nsa" value built
                        // from an empty SKU, which is not of the matchSuffix form the checks
                        // compare against.
                        Checker.saveSkuState(activity, "", true)
                    }
                    Checker.getPurchaseStatus(activity)

                    AppAnalytics.helper.logContentEvent(
                        activity,
                        "INV",
                        "OWNED" + itemsCount,
                        "O:" + ownItems,
                        "OWN:" + ownItems
                    )
                } else {
                    AppAnalytics.helper.logText("Billing Purchases response CODE:" + billingResult.responseCode)
                }

            }
        }

        /**
         * Writes hashToHex(selectedSKU + "nsa" + secret) under the key of the SKU that equals
         * selectedSKU, or under all nine keys when isAll is true. The middle part is "nsa" rather
         * than matchSuffix, so this records not-owned state. An unknown selectedSKU with isAll
         * false writes nothing, and only the report is logged.
         */
        fun saveSkuState(context: Context, selectedSKU: String, isAll: Boolean) {
            val secret = Checker.secret
            if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS_50) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS_50)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS_20) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS_20)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_HINT) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_HINT)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_NEXT) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_NEXT)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_PRIME) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_PRIME)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK_20) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK_20)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK_50) || isAll) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK_50)),
                    Checker.hashToHex(selectedSKU + "nsa" + secret)
                )
            }
            getPurchaseStatus(context)
        }

        /**
         * Does nothing for a purchase that is pending or in any state other than PURCHASED.
         * Otherwise it stores an accepted marker for every SKU in the purchase.
         */
        fun saveAllPurchases(
            context: Context,
            purchase: Purchase
        ) {
            if (purchase.purchaseState != PurchaseState.PURCHASED) {
                AppAnalytics.helper.logInfo("purchase not completed, state:" + purchase.purchaseState)
                return
            }
            for (selectedSKU in purchase.skus) {
                saveSku(context, selectedSKU, purchase.purchaseTime, true)
            }
        }

        // the _20 and _50 variants are stored under the key of their base SKU
        fun saveSku(
            context: Context,
            selectedSKU: String,
            purchaseTime: Long?,
            isAck: Boolean
        ) {
            val secret = Checker.secret
            if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS_20)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_ADS_50)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_ADS)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_HINT)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_HINT)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_NEXT)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_NEXT)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_PRIME)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_PRIME)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK_20)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            } else if (selectedSKU == context.getString(R.string.SKU_INAPP_UNLOCK_50)) {
                GameStore.helper.setStringPref(
                    context, Checker.hashToHex(context.getString(R.string.SKU_INAPP_UNLOCK)),
                    Checker.hashToHex(selectedSKU + (if (isAck) matchSuffix else "nsa") + secret)
                )
            }
        }

        /**
         * Acts only on PURCHASED items. An unacknowledged one is sent for acknowledgement and its
         * markers are saved in the callback, while an acknowledged one has its markers saved at
         * once.
         */
        fun acknowledgePurchase(
            activity: MyActivity,
            purchaseInApp: Purchase
        ) {
            if (purchaseInApp.purchaseState == PurchaseState.PURCHASED) {
                if (!purchaseInApp.isAcknowledged) {
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseInApp.purchaseToken)
                        .build()
                    // The callback logs the response code and then saves every SKU of the purchase
                    // as owned; the result code plays no part in that save.
                    activity.getBillingClient().acknowledgePurchase(params) { billingResult: BillingResult ->
                        AppAnalytics.helper.logText("onAcknowledgePurchaseResponse - billingResult:" + billingResult.responseCode)
                        for (selectedSKU in purchaseInApp.skus) {
                            saveSku(activity, selectedSKU, purchaseInApp.purchaseTime, true)
                        }
                    }
                } else {
                    AppAnalytics.helper.logInfo("purchase is Acknowledged for:$purchaseInApp")
                    for (selectedSKU in purchaseInApp.skus) {
                        saveSku(activity, selectedSKU, purchaseInApp.purchaseTime, true)
                    }
                }
            }
        }

    }
}
