/*
 * Runs the number-puzzle screen, where the player builds equations from the current NumberPuzzle's
 * numbers and operators in a SelectorView and submits them against the puzzle's target. Each
 * submission is checked against the puzzle and sorted into a new response, an extra response, a
 * duplicate or a wrong result, and SolutionsView is then redrawn with the updated puzzle. State
 * shared across methods lives in GameStore preferences: the saved puzzle string, per-level lists
 * of stored puzzles, the played-games count, the level, and the remaining hint, calculation and
 * new-game counts. onCreate restores or creates the puzzle, onResume passes it to startGame to
 * wire the selector listener, and startNewGame takes the next stored puzzle. A rewarded ad refills
 * one counter, chosen by a reward type that a dialog button stores before the ad is shown.
 */
package com.mitario.game.math.mathpuzzles

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.mitario.game.math.mathpuzzles.views.SelectorView
import com.mitario.game.math.mathpuzzles.views.SolutionsView
import app.model.EntryRef
import app.model.NumberPuzzle
import org.json.JSONArray
import app.ads.AdsHelper
import app.ads.AppAnalytics
import app.ads.GameStore
import app.ads.PurchaseManager
import java.util.Locale
import kotlin.random.Random

/**
 * Every method reads and writes the same lateinit game and the GameStore counters, so a puzzle
 * must be assigned in onCreate before onResume or any click handler runs.
 */
class GameActivity : MyActivity() {

    /**
     * The puzzle now being played. onCreate assigns it, startNewGame and onResume can replace it,
     * and onPause and several submit paths write its string form under GAME_SAVED_KEY.
     */
    private lateinit var game: NumberPuzzle
    private lateinit var summaryContainer: LinearLayout
    private lateinit var extraEqContainer: LinearLayout
    private lateinit var equationsContainer: SolutionsView
    private lateinit var playHintCount: TextView
    private lateinit var eqBody: TextView
    private lateinit var eqResult: TextView
    private lateinit var info: ImageView
    private lateinit var hintButton: ImageView
    private lateinit var backButton: ImageView
    private lateinit var settings: ImageView
    private lateinit var extraBtn: ImageView
    private lateinit var nextButton: ImageView
    private lateinit var playHint: ImageView
    private lateinit var eqSelector: SelectorView
    private lateinit var playNext: ImageView
    private lateinit var playNextCount: TextView
    private lateinit var playCalc: ImageView
    private lateinit var playCalcCount: TextView
    private lateinit var eqCoin : ImageView

    /**
     * Holds a loaded rewarded ad, or null when none is loaded. The button-update methods and the
     * unlock dialogs check it to decide whether to offer the ad option, and showRewardedAd sets it
     * back to null after one use.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Builds one line per level from the GAMES_COUNT_LEVEL_1 to _5 counters, which startNewGame
     * and createInitialGame write. Returning true marks the long click as handled, so the help
     * button's normal click does not also fire.
     */
    private fun showGameStats(view: View?): Boolean {
        val s = "L1:" + GameStore.getIntPref(this, GAMES_COUNT_LEVEL_1, 0) +
                "\nL2:" + GameStore.getIntPref(this, GAMES_COUNT_LEVEL_2, 0) +
                "\nL3:" + GameStore.getIntPref(this, GAMES_COUNT_LEVEL_3, 0) +
                "\nL4:" + GameStore.getIntPref(this, GAMES_COUNT_LEVEL_4, 0) +
                "\nL5:" + GameStore.getIntPref(this, GAMES_COUNT_LEVEL_5, 0)
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
        AppAnalytics.logInfo("gameList:$s")
        return true
    }

    /**
     * Re-applies full screen mode when the system bars become visible.
     */
    private fun keepFullScreen(decorView: View, newVisibility: Int, visibility: Int) {
        // The system bars are visible when the FULLSCREEN flag is not set.
        if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
            // Writes back the full set of immersive flags chosen in onCreate, not just FULLSCREEN,
            // so the bars are hidden again whenever the system shows them.
            decorView.systemUiVisibility = newVisibility
        }
    }

    /**
     * Asks the puzzle for its next hint and then either redraws the solutions view with all hints
     * so far or, when the hint is empty, shows a toast instead.
     */
    private fun showHint() {
        val hint = game.nextHint()
        AppAnalytics.logInfo("hint:$hint")
        // The stored hint count is read only for the analytics label; it defaults to
        // FREE_HIT_BLOCK when the key is absent and is shown as "U" when hints are unlocked. The
        // counter is decremented in updateHintButton, not here.
        var hintLeft = GameStore.getIntPref(this, REWARDSHINT_FEATURE, FREE_HIT_BLOCK).toString()
        if (PurchaseManager.isHintUnlocked(this)) hintLeft = "U"
        AppAnalytics.logContentEvent(
            this,
            "add_HINT",
            "res_" + game.target,
            "CLICK_HINT",
            "H" + hintLeft + "_G:" + GameStore.getIntPref(
                this,
                GAMES_PLAYED,
                0
            ) + "_" + hint.toKeyString()
        )
        if (hint.isEmpty()) Toast.makeText(
            baseContext,
            getString(R.string.ads_already_shown),
            Toast.LENGTH_SHORT
        ).show()
        else {
            // game.hints is the puzzle's full list of hints so far, so the view receives every
            // revealed hint, not only the newest one.
            equationsContainer.setHint(game.hints)
            equationsContainer.invalidate()
        }
    }

    /**
     * Joins the selector tokens with no separator: ["12", "+", "3"] becomes "12+3". An empty list
     * returns an empty string before the first element is read.
     */
    fun formatSolution(solution: ArrayList<String>): String {
        if (solution.isEmpty()) return ""
        var s = solution[0]
        for (i in 1 until solution.size) {
            s += solution[i]
        }
        return s
    }

    /**
     * Shows the extra equations found for the current game.
     */
    private fun showExtraEquation() {
        val inflater = LayoutInflater.from(this)
        val dialog = inflater.inflate(R.layout.action_log, null)
        val tx = dialog.findViewById<TextView>(R.id.result)
        // extraResponsesText supplies the body when at least one extra response exists; otherwise
        // the no_solution string is shown.
        if (game.extraResponses.size > 0) tx.text = game.extraResponsesText()
        else tx.text = getString(R.string.no_solution)
        extraEqContainer.removeAllViews()
        extraEqContainer.addView(dialog)
        extraEqContainer.visibility = View.VISIBLE
        // After 1.5 seconds only the child views are removed. The container keeps its VISIBLE
        // state until its touch listener in onCreate hides it.
        extraEqContainer.postDelayed({ extraEqContainer.removeAllViews() }, 1500)
        // Save the current game
        GameStore.setStringPref(this, GAME_SAVED_KEY, game.toString())
    }

    /**
     * Inflates the action_summary layout into summaryContainer. It stays there until the
     * container's touch listener clears it, because no timer is set.
     */
    private fun showInstallSummary() {
        val inflater = LayoutInflater.from(this)
        val dialog = inflater.inflate(R.layout.action_summary, null)
        summaryContainer.removeAllViews()
        summaryContainer.visibility = View.VISIBLE
        summaryContainer.addView(dialog)
    }

    /**
     * Records the given id under "REWARD_ID", but the load request itself always uses the
     * reward_add_Id resource. Every caller in this class passes that same resource, so the two
     * agree. Loading runs in the background, so rewardedAd stays null until onAdLoaded runs.
     */
    fun loadRewardedAd(activity: Activity, adId: String) {
        GameStore.setStringPref(activity, "REWARD_ID", adId)
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            activity,
            activity.getString(R.string.reward_add_Id),
            adRequest,
            object : RewardedAdLoadCallback() {
                // A failed load leaves rewardedAd null, so the dialogs hide their ad option and
                // the button updates try loading again.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AppAnalytics.logInfo(adError.message)
                    rewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    AppAnalytics.logInfo("Ad was loaded.")
                    // The callback parameter shadows the field, so the qualified name is needed to
                    // store the ad in the activity.
                    this@GameActivity.rewardedAd = rewardedAd
                    rewardedAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            AppAnalytics.logInfo("Ad was shown.")
                        }
                    })
                }
            })
    }

    /**
     * Shows the loaded rewarded ad.
     */
    fun showRewardedAd() {
        GameStore.setLongPref(this@GameActivity, "AdsClickINTRST", System.currentTimeMillis())
        // When no ad is loaded, the safe call skips show() entirely, but the field is still
        // cleared and a new load still starts.
        rewardedAd?.show(this) { rewardItem: RewardItem -> onRewardEarned(rewardItem) }
        // A rewarded ad shows only once, so the next one is loaded.
        rewardedAd = null
        loadRewardedAd(this, getString(R.string.reward_add_Id))
    }

    /**
     * Reads the reward type from REWARDS_FEATURE_KEY, which the unlock dialogs set just before
     * showing the ad, so the counter that is refilled depends on which dialog the player used.
     */
    private fun onRewardEarned(rewardItem: RewardItem) {
        GameStore.setLongPref(this@GameActivity, "AdsClickINTRST", System.currentTimeMillis())
        // rewardItem.type is only the default for when no reward type has been stored yet; a
        // stored value from an earlier dialog takes priority.
        val rewardType = GameStore.getStringPref(this@GameActivity, REWARDS_FEATURE_KEY, rewardItem.type)
        if (rewardType != null) {
            AppAnalytics.logContentEvent(
                this@GameActivity,
                "REWARD",
                rewardType,
                "REWARD",
                "Item:" + rewardType + "_" + rewardItem.amount
            )
        }
        if (HINT_FEATURE_KEY == rewardType) {
            // The stored count is replaced by rewardItem.amount, not added to, so unused uses are
            // lost.
            GameStore.setIntPref(this@GameActivity, REWARDSHINT_FEATURE, rewardItem.amount)
            val feature = getString(R.string.FEATURE_HINT_BTN)
            // The message is formatted from the reward amount and the feature's display name, in
            // that order.
            val message = String.format(getString(R.string.rewarded_FEATURE), rewardItem.amount, feature)
            Toast.makeText(this@GameActivity, message, Toast.LENGTH_SHORT).show()
            AppAnalytics.logInfo(
                (message + HINT_FEATURE_KEY + "=" +
                        GameStore.getIntPref(this@GameActivity, REWARDSHINT_FEATURE, 0))
            )
        } else if (CALC_FEATURE_KEY == rewardType) {
            // As with hints, the calculation count is set to the reward amount rather than
            // increased by it.
            GameStore.setIntPref(this@GameActivity, REWARDS_CALC_FEATURE, rewardItem.amount)
            val feature = getString(R.string.CALCULATE)
            val message = String.format(getString(R.string.rewarded_FEATURE), rewardItem.amount, feature)
            Toast.makeText(this@GameActivity, message, Toast.LENGTH_SHORT).show()
            AppAnalytics.logInfo(
                (message + CALC_FEATURE_KEY + "=" +
                        GameStore.getIntPref(this@GameActivity, REWARDS_CALC_FEATURE, 0))
            )
        } else if (NEW_FEATURE_KEY == rewardType) {
            // The new-game count is also replaced by the amount; updateNextButton and the
            // next-button click then read this key.
            GameStore.setIntPref(this@GameActivity, REWARDS_NEW_FEATURE, rewardItem.amount)
            val feature = getString(R.string.text_new_game)
            val message = String.format(getString(R.string.rewarded_FEATURE), rewardItem.amount, feature)
            Toast.makeText(this@GameActivity, message, Toast.LENGTH_SHORT).show()
            AppAnalytics.logInfo(
                (message + NEW_FEATURE_KEY + "=" +
                        GameStore.getIntPref(this@GameActivity, REWARDS_NEW_FEATURE, 0))
            )
        }
    }

    /**
     * Shows the summary layout.
     */
    private fun showSummary() {
        // Inflates the action_info layout into summaryContainer. onClear in the selector listener
        // calls it, and it stays until the container is touched.
        val inflater = LayoutInflater.from(this)
        val dialog = inflater.inflate(R.layout.action_info, null)
        summaryContainer.removeAllViews()
        summaryContainer.visibility = View.VISIBLE
        summaryContainer.addView(dialog)
    }

    /**
     * Shows a message for a short time.
     */
    private fun showTemporaryMessage(text: String) {
        // Uses the same summaryContainer as the summary views, so a temporary message replaces any
        // summary that is showing, and vice versa.
        val inflater = LayoutInflater.from(this)
        val dialog = inflater.inflate(R.layout.toast_message, null)
        summaryContainer.removeAllViews()
        val message = dialog.findViewById<TextView>(R.id.txtMessage)
        message.text = text
        summaryContainer.visibility = View.VISIBLE
        summaryContainer.addView(dialog)
        // After 1.5 seconds the container is emptied and set to GONE, unlike showExtraEquation,
        // which only empties its container.
        summaryContainer.postDelayed({
            summaryContainer.removeAllViews()
            summaryContainer.visibility = View.GONE
        }, 1500)
    }

    /**
     * Starts the next stored game and generates more games.
     */
    private fun startNewGame() {
        // The level can only rise here. For example, gamesPlayed 14 gives 14 % 15 = 14, so level 2
        // becomes 3; at gamesPlayed 29 it rises again, and once the level passes 3 it never rises
        // further.
        var level = GameStore.getIntPref(this, LEVEL, 0)
        val gamesPlayed = GameStore.getIntPref(this, GAMES_PLAYED, 1)
        AppAnalytics.logInfo("level updated: $level gamesPlayed:$gamesPlayed")
        // Level up is occurred at 1-3 levels
        if (level <= 3) {
            // crossGames > 13 holds only when gamesPlayed % 15 equals 14, that is at 14, 29, 44
            // and so on.
            val crossGames = gamesPlayed % 15
            if (crossGames > 13) {
                level++
                GameStore.setIntPref(this, LEVEL, level)
                AppAnalytics.logInfo("level updated: $level")
            }
        }
        // If the current level's stored list is empty or unparsable, the lists one and two levels
        // below are tried in turn; gamesLevel is the level whose list is used.
        val stringGames = GameStore.getStringPref(this, GAMES_LEVEL_KEY + level, "")
        // parseGames turns the stored string into a mutable list of puzzles. The fallback checks
        // below also handle a null result.
        var games = GameStore.parseGames(stringGames!!)
        var gamesLevel = level
        // The pre-decrement changes gamesLevel before the key is built. At level 4 this tries
        // GAMES_LEVEL_3, and if that is also empty the next block tries GAMES_LEVEL_2.
        if (games == null || games.size < 1) games = GameStore.parseGames(
            GameStore.getStringPref(
                this,
                GAMES_LEVEL_KEY + (--gamesLevel),
                ""
            )!!
        )
        if (games == null || games.size < 1) games = GameStore.parseGames(
            GameStore.getStringPref(
                this,
                GAMES_LEVEL_KEY + (--gamesLevel),
                ""
            )!!
        )
        if (games != null && games.size >= 1) {
            // Takes the first stored puzzle from the list and writes the shortened list back under
            // the level it came from, so the same puzzle is not served twice.
            game = NumberPuzzle(games[0].toString())
            games.removeAt(0)
            GameStore.setStringPref(this, GAMES_LEVEL_KEY + gamesLevel, GameStore.serializeGames(games))
        } else {
            // When none of the three lists has a puzzle, a new NumberPuzzle is built from the
            // stored level number, which defaults to 1 here.
            game = NumberPuzzle(GameStore.getIntPref(this, LEVEL, 1))
        }
        // GAMES_PLAYED counts started games, so it goes up on every new puzzle whether or not the
        // previous one was finished.
        GameStore.setIntPref(this, GAMES_PLAYED, gamesPlayed + 1)
        // Records how many puzzles are left in the list that was used, under the level that list
        // came from. showGameStats displays this value.
        GameStore.setIntPref(this, GAMES_COUNT_LEVEL_KEY + gamesLevel, games?.size ?: 0)
        val target = "res_" + game.target
        AppAnalytics.logContentEvent(
            this,
            "clk_NEW_Game",
            target,
            "CLICK",
            "G:" + (gamesPlayed + 1) + "_" + game
        )
        // showInterstitial, startGame and startGeneration run in this order, so an ad may appear
        // while the new puzzle is being wired up and the stored lists are being refilled.
        showInterstitial()
        startGame(game)
        GameStore.startGeneration(this)
    }

    /**
     * Shows either the remaining calculation count or the play-ad button. With isCalculate true it
     * also spends one calculation. When calculation is unlocked, both views are hidden and nothing
     * is stored.
     */
    private fun updateCalcButton(isCalculate: Boolean) {
        var calcLeft: Int
        if (PurchaseManager.isCalcUnlocked(this)) {
            playCalcCount.visibility = View.GONE
            playCalc.visibility = View.GONE
        } else {
            calcLeft = GameStore.getIntPref(this, REWARDS_CALC_FEATURE, FREE_HIT_BLOCK)
            // A count of 1 or less is treated as used up. The ad button is shown when an ad is
            // loaded; otherwise the count stays visible and an ad load starts.
            if (calcLeft <= 1) {
                if (rewardedAd != null) {
                    playCalc.visibility = View.VISIBLE
                    playCalcCount.visibility = View.GONE
                } else {
                    playCalc.visibility = View.GONE
                    playCalcCount.visibility = View.VISIBLE
                    loadRewardedAd(this, getString(R.string.reward_add_Id))
                }
                // Any non-empty network status string hides both views, even if the code above has
                // just made one of them visible.
                if (GameStore.getNetworkStatus(this).isNotEmpty()) {
                    playCalc.visibility = View.GONE
                    playCalcCount.visibility = View.GONE
                }
                // Clamping to 1 means the decrement below stores 0, never a negative number. For
                // example, a stored 0 or 1 both become 0, and a stored 5 becomes 4 and shows "4".
                calcLeft = 1
            } else {
                playCalc.visibility = View.GONE
                playCalcCount.visibility = View.VISIBLE
            }
            if (isCalculate) playCalcCount.text = "" + (calcLeft - 1) else playCalcCount.text =
                "" + calcLeft
            if (isCalculate) GameStore.setIntPref(this, REWARDS_CALC_FEATURE, calcLeft - 1)
        }
    }

    /**
     * Updates the hint button and the hints left.
     */
    private fun updateHintButton(isHint: Boolean) {
        var hintLeft: Int
        if (PurchaseManager.isHintUnlocked(this)) {
            playHint.visibility = View.GONE
            playHintCount.visibility = View.GONE
        } else {
            // The hint counter defaults to FREE_HIT_BLOCK here, while the hint button's click
            // reads the same key with a default of 5.
            hintLeft = GameStore.getIntPref(this, REWARDSHINT_FEATURE, FREE_HIT_BLOCK)
            playHintCount.text = "" + hintLeft
            // Unlike the calculation button, the cutoff is below 1, so a stored 1 still counts as
            // a normal count and can be spent.
            if (hintLeft < 1) {
                playHintCount.text = "0"
                if (rewardedAd != null) {
                    playHint.visibility = View.VISIBLE
                    playHintCount.visibility = View.GONE
                } else {
                    playHint.visibility = View.GONE
                    playHintCount.visibility = View.VISIBLE
                    loadRewardedAd(this, getString(R.string.reward_add_Id))
                }
                if (GameStore.getNetworkStatus(this).isNotEmpty()) {
                    playHint.visibility = View.GONE
                    playHintCount.visibility = View.GONE
                }
                // As in updateCalcButton, the clamp keeps the stored count at zero or above. A
                // stored 3 with isHint shows "2" and stores 2, and a stored 0 stores 0.
                hintLeft = 1
            } else {
                playHint.visibility = View.GONE
                playHintCount.visibility = View.VISIBLE
            }
            // When isHint is false and the count is zero, the label keeps the "0" set above.
            if (isHint) playHintCount.text = "" + (hintLeft - 1)
            if (isHint) GameStore.setIntPref(this, REWARDSHINT_FEATURE, hintLeft - 1)
        }
    }

    /**
     * Follows the same pattern as updateCalcButton for the new-game counter, with the free-game
     * default NEW_FEATURE_LIMIT.
     */
    private fun updateNextButton(isNext: Boolean) {
        var newLeft: Int
        if (PurchaseManager.isNextUnlocked(this)) {
            playNextCount.visibility = View.GONE
            playNext.visibility = View.GONE
        } else {
            newLeft = GameStore.getIntPref(this, REWARDS_NEW_FEATURE, NEW_FEATURE_LIMIT)
            // Only the default differs from updateCalcButton. NEW_FEATURE_LIMIT (5) is used here,
            // while the next-button click reads the same key with FREE_HIT_BLOCK (25) as the default.
            if (newLeft <= 1) {
                if (rewardedAd != null) {
                    playNext.visibility = View.VISIBLE
                    playNextCount.visibility = View.GONE
                } else {
                    playNext.visibility = View.GONE
                    playNextCount.visibility = View.VISIBLE
                    loadRewardedAd(this, getString(R.string.reward_add_Id))
                }
                if (GameStore.getNetworkStatus(this).isNotEmpty()) {
                    playNext.visibility = View.GONE
                    playNextCount.visibility = View.GONE
                }
                // Clamped to 1 so that isNext stores 0 rather than a negative count.
                newLeft = 1
            } else {
                playNext.visibility = View.GONE
                playNextCount.visibility = View.VISIBLE
            }
            if (isNext) playNextCount.text = "" + (newLeft - 1) else playNextCount.text =
                "" + newLeft
            if (isNext) GameStore.setIntPref(this, REWARDS_NEW_FEATURE, newLeft - 1)
        }
    }

    /**
     * Returns the first puzzle bundled in the gamesinstall raw resource and appends the rest to
     * the stored level-0 list.
     */
    fun createInitialGame() : NumberPuzzle {

        val gameStr = GameStore.readRawResource(this, R.raw.gamesinstall)
        AppAnalytics.logInfo("gameStr:$gameStr")
        // The raw resource is parsed as a JSON array, and each element's string form is passed to
        // the NumberPuzzle constructor.
        val arr = JSONArray(gameStr)
        // Element 0 is the returned game; elements from index 1 are added to the stored level-0
        // list.
        val game = NumberPuzzle(arr[0].toString())
        AppAnalytics.logInfo("gamesNew=$game")

        val stringGames = GameStore.getStringPref(this, GAMES_LEVEL_KEY + 0, "")
        val games = GameStore.parseGames(stringGames!!)
        var i = 1
        // This loop runs from index 1 through the last index. For example, a four-element array
        // appends three puzzles, and a one-element array appends none.
        while (i <= arr.length() - 1) {
            val b = NumberPuzzle(arr[i].toString())
            games.add(b)
            AppAnalytics.logInfo("gamesNew=$b")
            i++
        }
        GameStore.setStringPref(this, GAMES_LEVEL_KEY + 0, GameStore.serializeGames(games))
        // Keeps the level-0 count equal to the list just saved, for showGameStats.
        GameStore.setIntPref(this, GAMES_COUNT_LEVEL_KEY + 0, games.size)

        return game
    }

    /**
     * Loads the puzzle's numbers, operators and target into the selector, redraws the solutions
     * view and registers the selector listener. Inside the listener, game means this parameter;
     * every call in this class passes the activity's game field, so both refer to the same puzzle.
     */
    fun startGame(game: NumberPuzzle) {
        AppAnalytics.logInfo("New GAME!!!!")
        AppAnalytics.logInfo("game:$game")
        // Update next button
        updateNextButton(false)
        // The selector shows the puzzle's numbers and operators, and setResult receives the target
        // as an Int.
        eqSelector.setNumberSelection(game.numbers)
        eqSelector.setOperatorsSelection(game.operators)
        eqSelector.setResult(game.target.toInt())
        eqSelector.invalidate()
        equationsContainer.setGame(game)
        equationsContainer.invalidate()
        val target = "res_" + game.target
        AppAnalytics.logContentEvent(
            this,
            "UPDATE_VIEW",
            target,
            "NEW",
            "G:" + GameStore.getIntPref(this, GAMES_PLAYED, 0) + "_" + game.describe()
        )
        // The three callbacks share one rule: the shown result is a preview only, and only
        // onSubmit spends a calculation or changes the puzzle.
        eqSelector.setListener(object : SelectorView.EquationListener {
            override fun onChanged(solution: ArrayList<String>) {
                val solutionOut = formatSolution(solution)
                val size = solution.size
                // More than two tokens means at least number, operator, number, so there is
                // something to evaluate. Shorter input shows only the typed text.
                if (size > 2) {
                    eqBody.text = solutionOut + " = "
                    // Show the result only while calculations are left or unlocked
                    val isShowCalculate =
                        GameStore.getIntPref(this@GameActivity, REWARDS_CALC_FEATURE, FREE_HIT_BLOCK) > 0
                    // The preview result is hidden only when calculation is locked and the stored
                    // count is zero or below; reading the count here does not decrement it.
                    if (!PurchaseManager.isCalcUnlocked(this@GameActivity) && !isShowCalculate) {
                        eqResult.text = ""
                        eqResult.visibility = View.GONE
                    } else {
                        eqResult.text = "" + NumberPuzzle.evaluate(solution)
                        eqResult.visibility = View.VISIBLE
                    }
                } else {
                    eqBody.text = solutionOut
                    eqResult.text = ""
                    eqResult.visibility = View.GONE
                }
            }

            // Clears the shown equation and shows the info summary. The event name includes
            // whether calculations are still available, so it reads "CLICK_true" or "CLICK_false".
            override fun onClear(solution: ArrayList<String>) {
                val solutionOut = formatSolution(solution)
                val gamesPlayed = GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1)
                val isShowCalculate =
                    GameStore.getIntPref(this@GameActivity, REWARDS_CALC_FEATURE, FREE_HIT_BLOCK) > 0
                AppAnalytics.logContentEvent(
                    this@GameActivity,
                    "CLICK_" + isShowCalculate,
                    "res_" + game.target,
                    "CLICK",
                    "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                )
                eqResult.text = ""
                eqResult.visibility = View.GONE
                eqBody.text = ""
                showSummary()
            }

            override fun onSubmit(solution: ArrayList<String>) {
                val solutionOut = formatSolution(solution)
                // The full token list is evaluated before a trailing operator is dropped, so the
                // displayed result and eval come from the raw input.
                val eval = NumberPuzzle.evaluate(solution)
                eqBody.text = solutionOut + " = "
                eqResult.text = "" + eval
                eqResult.visibility = View.VISIBLE
                // After one second the shown equation and result are cleared. eqResult stays
                // VISIBLE but empty.
                eqResult.postDelayed({
                    eqBody.text = ""
                    eqResult.text = ""
                }, 1000)
                // An even length ends with an operator, drop it
                if (solution.size > 1 && solution.size % 2 < 1) {
                    solution.removeAt(solution.size - 1)
                }
                // Every submission spends one calculation, whether the equation is right, wrong or
                // a duplicate.
                updateCalcButton(true)
                val gamesPlayed = GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1)
                val target = "res_" + game.target
                // First checks that the equation reaches the target. Then hasSolution decides
                // whether it counts as a main response or only as an extra one.
                if (game.evaluatesToTarget(solution)) {
                    if (game.hasSolution(solution)) {
                        // Even when the equation is accepted, one already in responses is not
                        // added again and only triggers the duplicate message.
                        val isDuplicate = game.containsResponse(solution)
                        if (!isDuplicate) {
                            game.addResponse(solution)
                            equationsContainer.setResponses(game)
                            equationsContainer.invalidate()
                            // The puzzle is finished once its responses are complete. The
                            // next-game views are hidden, since a finished puzzle can start a new
                            // one without spending the counter.
                            if (game.isFinished()) { // show results
                                playNext.visibility = View.GONE
                                playNextCount.visibility = View.GONE
                                AppAnalytics.logInfo("GAME ended! Start new game!!!")
                                // Add additional 5 hints rewards at the end of level
                                if (gamesPlayed % 5 + 1 == 5) {
                                    // Add hints for finishing each level
                                    if (!PurchaseManager.isHintUnlocked(this@GameActivity)) {
                                        // gamesPlayed % 5 + 1 == 5 holds at 4, 9, 14 and so on,
                                        // the same step at which showLevelProgress shows a full
                                        // bar and the bonus message; five hints are added unless
                                        // hints are unlocked.
                                        val hintLeft = GameStore.getIntPref(
                                            this@GameActivity,
                                            REWARDSHINT_FEATURE,
                                            FREE_HIT_BLOCK
                                        )
                                        GameStore.setIntPref(
                                            this@GameActivity,
                                            REWARDSHINT_FEATURE,
                                            hintLeft + 5
                                        )
                                    }
                                }
                                // Add extra hints for finishing game with extra eq.
                                if (game.extraResponses != null && game.extraResponses.size > 0
                                ) {
                                    // Each extra response found adds one hint, even when hints are
                                    // unlocked. For example, two extra responses add 2 to the
                                    // stored count.
                                    val hintLeft = GameStore.getIntPref(
                                        this@GameActivity,
                                        REWARDSHINT_FEATURE,
                                        FREE_HIT_BLOCK
                                    )
                                    GameStore.setIntPref(
                                        this@GameActivity, REWARDSHINT_FEATURE,
                                        hintLeft + game.extraResponses.size
                                    )
                                }
                                // The hint label is refreshed before the level progress is shown,
                                // so it already includes the bonuses just stored.
                                updateHintButton(false)
                                showLevelProgress()
                                AppAnalytics.logContentEvent(
                                    this@GameActivity,
                                    "Game_FIN_True",
                                    target,
                                    "DONE",
                                    "G:" + gamesPlayed + "_" + solutionOut
                                )
                            } else {
                                // The praise message is chosen from the clock: millis % 3 gives 0
                                // for fantastic, 1 for wonderful and 2 for excellent.
                                var id = R.string.text_excellent
                                val i = System.currentTimeMillis() % 3
                                if (i < 1) id = R.string.text_fantastic
                                else if (i < 2) id = R.string.text_wonderful
                                // The offer check runs only after four games, only on the first
                                // response of a puzzle, and only when the network status string is
                                // empty.
                                if (gamesPlayed > 4) {
                                    if (game.responses.size == 1) {
                                        if (GameStore.getNetworkStatus(this@GameActivity).isEmpty()) {
                                            // The RATE_US id is picked when gamesPlayed % 20 is 0
                                            // or 9 with isAdsRemoved true, or 4 or 14 when not all
                                            // features are unlocked. For example, gamesPlayed 24
                                            // with features locked gives 24 % 20 = 4.
                                            var sku = ""
                                            if (PurchaseManager.isAdsRemoved(this@GameActivity)
                                                && gamesPlayed % 20 == 0
                                            ) {
                                                // rate
                                                sku = getString(R.string.RATE_US)
                                            } else if (!PurchaseManager.isAllFeaturesUnlocked(
                                                    this@GameActivity
                                                ) && gamesPlayed % 20 == 4
                                            ) {
                                                // rate
                                                sku = getString(R.string.RATE_US)
                                            } else if (PurchaseManager.isAdsRemoved(this@GameActivity)
                                                && gamesPlayed % 20 == 9
                                            ) {
                                                // rate
                                                sku = getString(R.string.RATE_US)
                                            } else if (!PurchaseManager.isAllFeaturesUnlocked(
                                                    this@GameActivity
                                                ) && gamesPlayed % 20 == 14
                                            ) {
                                                // rate
                                                sku = getString(R.string.RATE_US)
                                            }
                                            // OFFER_ID is written even when sku is empty, so a
                                            // later reader sees an empty offer at the other steps.
                                            GameStore.setStringPref(this@GameActivity, "OFFER_ID", sku)
                                            // The offer expires 300000 ms, or five minutes, after
                                            // this response.
                                            GameStore.setLongPref(
                                                this@GameActivity,
                                                "OFFER_END_TIME",
                                                System.currentTimeMillis() + 300000L
                                            )
                                            // The discount is "50" only if the offer id contains
                                            // "50"; any other id, including an empty one, stores
                                            // "20".
                                            if (sku.contains("50")) GameStore.setStringPref(
                                                this@GameActivity,
                                                "OFFER_DISC",
                                                "50"
                                            ) else GameStore.setStringPref(
                                                this@GameActivity,
                                                "OFFER_DISC",
                                                "20"
                                            )
                                            AppAnalytics.logInfo("gamesPlayed:$gamesPlayed")
                                            // The dialog opens only when a sku was picked above.
                                            if (sku.isNotEmpty()) showOfferDialog(
                                                this@GameActivity,
                                                sku
                                            )
                                        }
                                    }
                                }
                                // The three counters are read only to build the analytics label.
                                // Each one is replaced by "U" when its feature is unlocked.
                                var hintCount = GameStore.getIntPref(
                                    this@GameActivity,
                                    REWARDSHINT_FEATURE,
                                    FREE_HIT_BLOCK
                                ).toString()
                                val calcCount = GameStore.getIntPref(
                                    this@GameActivity,
                                    REWARDS_CALC_FEATURE,
                                    FREE_HIT_BLOCK
                                ).toString()
                                val newCount = GameStore.getIntPref(
                                    this@GameActivity,
                                    REWARDS_NEW_FEATURE,
                                    FREE_HIT_BLOCK
                                ).toString()
                                if (PurchaseManager.isHintUnlocked(this@GameActivity)) {
                                    hintCount = "U"
                                }
                                val calc = if (PurchaseManager.isCalcUnlocked(this@GameActivity)) "U"
                                else calcCount
                                val next = if (PurchaseManager.isNextUnlocked(this@GameActivity)) "U"
                                else newCount
                                // For example, hints 23, calculation unlocked and 4 new games give
                                // "_H23CUN4". The random index i goes into the event action.
                                val features = "_H${hintCount}C${calc}N$next"
                                AppAnalytics.logContentEvent(
                                    this@GameActivity,
                                    "EQ_ADD",
                                    "G:${gamesPlayed}_$features",
                                    "DONE_$i",
                                    "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                                )
                                val message = getString(id)
                                showTemporaryMessage(message)
                            }
                            // The puzzle is saved right after a new response, so the response
                            // survives if the app is closed before onPause.
                            GameStore.setStringPref(this@GameActivity, GAME_SAVED_KEY, game.toString())
                        } else if (!isDuplicate && !game.containsExtraResponse(solution)) {
                            game.addExtraResponse(EntryRef(solution))
                            AppAnalytics.logContentEvent(
                                this@GameActivity,
                                "EXTRA_EQ",
                                target,
                                "DONE",
                                "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                            )
                            showExtraEquation()
                        } else if (isDuplicate) {
                            // A repeated main response shows the ADD_EQ_text message and changes
                            // nothing in the puzzle.
                            showTemporaryMessage(getString(R.string.ADD_EQ_text))
                            AppAnalytics.logContentEvent(
                                this@GameActivity,
                                "DUPLIC_EQ",
                                target,
                                "DUP",
                                "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                            )
                        } else {
                            AppAnalytics.logContentEvent(
                                this@GameActivity,
                                "EXTRA_DUP_EQ",
                                target,
                                "DONE",
                                "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                            )
                            showExtraEquation()
                        }
                    } else { // Add to extra
                        // Reaching the target without passing hasSolution makes the equation an
                        // extra response. Extra responses are stored once, and a repeat only
                        // reopens the extra list.
                        AppAnalytics.logInfo("solution:$solution")
                        if (game.containsExtraResponse(solution)) {
                            AppAnalytics.logContentEvent(
                                this@GameActivity,
                                "EXTRA_DUP_EQ",
                                target,
                                "DONE",
                                "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                            )
                            showExtraEquation()
                        } else {
                            // The trimmed token list is wrapped in an EntryRef before being stored
                            // as an extra response.
                            game.addExtraResponse(EntryRef(solution))
                            AppAnalytics.logContentEvent(
                                this@GameActivity,
                                "EXTRA_EQ",
                                target,
                                "DONE",
                                "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                            )
                            showExtraEquation()
                        }
                        AppAnalytics.logInfo("game:" + game.toString())
                    }
                } else {
                    // A result that misses the target shows NOT_RESULT and records the value it
                    // reached in the event target, for example "res_24_18".
                    val message = getString(R.string.NOT_RESULT)
                    showTemporaryMessage(message)
                    AppAnalytics.logContentEvent(
                        this@GameActivity,
                        "INCORECT_EQ",
                        "$target" + "_$eval",
                        "DONE",
                        "G:" + gamesPlayed + "_" + game.target + "_" + solutionOut
                    )
                }
                // The solutions view is given the puzzle again after every submission, whichever
                // branch ran.
                equationsContainer.setGame(game)
                equationsContainer.invalidate()
            }
        })
        // Saving here means a puzzle picked by startNewGame or rebuilt in onResume is stored
        // before the player submits anything.
        GameStore.setStringPref(this, GAME_SAVED_KEY, game.toString())
        AppAnalytics.logInfo("Should show interst!!")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()
        // The safe cast leaves myApp null if the application is some other class, and the calls
        // that follow are then skipped.
        val myApp = application as? MyApplication
        myApp?.attachActivity(this)
        myApp?.prepareActivity(this)

        // The register layout is shown only on API levels above UPSIDE_DOWN_CAKE, that is above
        // 34.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val register = findViewById<LinearLayout>(R.id.register)
            register.visibility = View.VISIBLE
        }

        // Every lateinit view must be bound here before any listener or update method touches it.
        summaryContainer = findViewById(R.id.summaryContainer)
        extraEqContainer = findViewById(R.id.extraEqContainer)
        equationsContainer = findViewById(R.id.equationsContainer)
        playHintCount = findViewById(R.id.txHintCount)
        eqBody = findViewById(R.id.eqBody)
        eqResult = findViewById(R.id.eqResult)
        info = findViewById(R.id.info)
        hintButton = findViewById(R.id.hints)
        backButton = findViewById(R.id.back_btn)
        settings = findViewById(R.id.settings)
        extraBtn = findViewById(R.id.help_btn)
        nextButton = findViewById(R.id.next)
        playHint = findViewById(R.id.playHintBtn)
        eqSelector =findViewById(R.id.eqSelector)
        playNext = findViewById(R.id.playNext)
        playNextCount = findViewById(R.id.txTotalCount)
        playCalc = findViewById(R.id.playCalculate)
        playCalcCount = findViewById(R.id.txTotalCalcCount)
        eqCoin = findViewById(R.id.eqCoin)

        // APP_CREATE_TIME is read before it is overwritten below, so it holds the time of the
        // previous create; on first launch the default 0 passes the check.
        val timerStart = GameStore.getLongPref(
            this,
            "APP_CREATE_TIME", 0
        )

        // The app-open ad shows only when the previous create was recorded more than 10 seconds
        // ago and isAdsRemoved returns true.
        val tenSecondsAgo = System.currentTimeMillis() - 10 * 1000L
        AppAnalytics.logText("timerStart:$timerStart    Now - minute:$tenSecondsAgo   DIF:" + (tenSecondsAgo - timerStart))
        if (PurchaseManager.isAdsRemoved(this) && timerStart < tenSecondsAgo) {
            AppAnalytics.logText("SHOW AD START!!!!!!")
            myApp?.showAppOpenAd(this, object : MyApplication.AppReadyListener {
                override fun onReady() {
                }
            })
        }
        // Storing the time after the check means two creates less than 10 seconds apart will skip
        // the app-open ad the second time.
        GameStore.setLongPref(this, "APP_CREATE_TIME", System.currentTimeMillis())
        // createInitialGame runs only when no game is saved, so the bundled games are stored once.
        val gameStr =
            GameStore.getStringPref(this, GAME_SAVED_KEY, "")!!.ifEmpty { createInitialGame().toString() }
        // This NumberPuzzle is built from the saved string or from the initial puzzle's string
        // form. onResume rebuilds it if isInvalid reports it invalid.
        game = NumberPuzzle(gameStr!!)

        // BUTTONS ACTIONS
        // Extra Coin buy action
        eqCoin.setOnClickListener { view: View ->
            val context: Context = view.getContext()
            // The calculation unlock dialog offers a purchase, an ad option when an ad is already
            // loaded, and cancel.
            val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            val message = getString(R.string.lock_message)
            val value = getString(R.string.CALCULATE).uppercase()
            // The lock message is filled with the feature name in upper case and the number 5.
            val msg = String.format(message, value, 5)
            builder.setTitle(getString(R.string.unlock))
            builder.setMessage(msg)
            builder.setPositiveButton(getString(R.string.buy)) { _, _ ->
                openLink(
                    this@GameActivity,
                    getString(R.string.SKU_CALCULATE_SINGLE)
                )
            }
            // The ad option is added only if an ad was loaded when the dialog was built. Its
            // handler checks again before showing, because the ad can be used or cleared while the
            // dialog is open.
            if (rewardedAd != null) {
                builder.setNegativeButton(getString(R.string.get)) { _, _ ->
                    GameStore.setStringPref(
                        this@GameActivity, REWARDS_FEATURE_KEY,
                        CALC_FEATURE_KEY
                    )
                    AppAnalytics.logContentEvent(
                        this@GameActivity,
                        HINT_FEATURE_KEY,
                        "REWARDS_CALC",
                        "gameID:",
                        "CALC:" + PurchaseManager.isHintUnlocked(this@GameActivity)
                    )
                    // The reward type is stored before the ad is shown, so onRewardEarned refills
                    // calculations.
                    if (rewardedAd != null) {
                        showRewardedAd()
                    } else loadRewardedAd(this@GameActivity, getString(R.string.reward_add_Id))
                }
            }
            builder.setNeutralButton(
                getString(android.R.string.cancel)
            ) { _, _ -> }
            builder.create().show()
        }

        // The containers are looked up again with the same ids used above, and then their touch
        // handlers are attached.
        summaryContainer = findViewById(R.id.summaryContainer)
        summaryContainer.setOnTouchListener { view2: View?, motionEvent: MotionEvent? ->
            // Hide the summary on touch
            summaryContainer.visibility = View.GONE
            summaryContainer.removeAllViews()
            // Returning false leaves the touch unconsumed, so the container's normal touch
            // handling still runs after it is cleared.
            false
        }

        extraEqContainer = findViewById(R.id.extraEqContainer)
        extraEqContainer.setOnTouchListener { view2: View?, motionEvent: MotionEvent? ->
            // Hide the extra equations on touch
            extraEqContainer.visibility = View.GONE
            extraEqContainer.removeAllViews()
            false
        }

        nextButton = findViewById(R.id.next)
        nextButton.setOnClickListener { view: View ->
            val newGamesLeft = GameStore.getIntPref(this, REWARDS_NEW_FEATURE, FREE_HIT_BLOCK)
            // A finished puzzle always allows a new one. An unfinished one asks for confirmation
            // when new games are unlocked or the counter is above 0; otherwise the unlock dialog
            // opens.
            if (game.isFinished()) {
                // Allow to get new game if you done previous
                startNewGame()
            } else if (PurchaseManager.isNextUnlocked(this) || newGamesLeft > 0) {
                val context: Context = view.getContext()
                val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                builder.setMessage(getString(R.string.LevelIncomplete))
                // Confirming starts the new puzzle, and cancelling only closes the dialog.
                builder.setPositiveButton(
                    getString(R.string.text_new_game)
                ) { _, _ -> startNewGame() }
                builder.setNegativeButton(
                    getString(android.R.string.cancel)
                ) { dialog: DialogInterface?, _ -> dialog?.cancel() }
                builder.create().show()
            } else {
                // With no new games left, the unlock dialog offers a purchase, the rewarded ad
                // when one is loaded, or cancel.
                val context: Context = view.getContext()
                val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                val message = getString(R.string.lock_message)
                val value = getString(R.string.text_new_game).uppercase(Locale.getDefault())
                val msg = String.format(message, value, 5)
                builder.setTitle(getString(R.string.unlock))
                builder.setMessage(msg)
                builder.setPositiveButton(getString(R.string.buy)) { _, _ ->
                    openLink(
                        this@GameActivity,
                        getString(R.string.SKU_NEW)
                    )
                }
                if (rewardedAd != null) {
                    builder.setNegativeButton(getString(R.string.get)) { _, _ ->
                        GameStore.setStringPref(this@GameActivity, REWARDS_FEATURE_KEY, NEW_FEATURE_KEY)
                        AppAnalytics.logContentEvent(
                            this@GameActivity,
                            HINT_FEATURE_KEY,
                            "REWARDS_NEW",
                            "gameID:" + GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1),
                            "NEW:" + PurchaseManager.isHintUnlocked(this@GameActivity)
                        )
                        // The reward type NEW is stored just before this, so the ad's reward
                        // refills the new-game counter.
                        showRewardedAd()
                    }
                } else loadRewardedAd(this@GameActivity, getString(R.string.reward_add_Id))
                builder.setNeutralButton(
                    getString(android.R.string.cancel)
                ) { _, _ -> }
                builder.create().show()
            }
            // Runs after the dialogs open, on every click, so each press spends one new game from
            // the counter even when the puzzle was already finished or the dialog is cancelled.
            updateNextButton(true)
        }

        info.setOnClickListener { showInstallSummary() }

        // Hints button show action
        hintButton.setOnClickListener { view: View ->
            val hintLeft = GameStore.getIntPref(this, REWARDSHINT_FEATURE, 5)
            // The count checked below was read before this call spent one. For example, a stored 1
            // passes the check and shows a hint while storing 0, and the next click finds 0 and
            // opens the lock dialog.
            updateHintButton(true)
            // Show lock popup if no hints left
            if (hintLeft <= 0 && !PurchaseManager.isHintUnlocked(this)) {
                // With no hints left and hints locked, the unlock dialog offers a purchase, a
                // rewarded ad or cancel instead of a hint.
                val context: Context = view.getContext()
                val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                val message = getString(R.string.lock_message)
                val value = getString(R.string.FEATURE_HINT_BTN).uppercase(Locale.getDefault())
                val msg = String.format(message, value, 5)
                builder.setTitle(getString(R.string.unlock))
                builder.setMessage(msg)
                builder.setPositiveButton(getString(R.string.buy)) { _, _ ->
                    openLink(
                        this@GameActivity,
                        getString(R.string.SKU_HINT)
                    )
                }
                if (rewardedAd != null) {
                    builder.setNegativeButton(getString(R.string.get)) { _, _ ->
                        GameStore.setStringPref(this@GameActivity, REWARDS_FEATURE_KEY, HINT_FEATURE_KEY)
                        AppAnalytics.logContentEvent(
                            this@GameActivity,
                            HINT_FEATURE_KEY,
                            "REWARDS_HINT",
                            "gameID:",
                            GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1)
                                .toString() + "HINT:" + PurchaseManager.isHintUnlocked(this@GameActivity)
                        )
                        // The reward type was set to HINT_FEATURE_KEY above, so a completed ad
                        // refills hints; if the ad is gone by now, a new load starts.
                        if (rewardedAd != null) {
                            showRewardedAd()
                        } else loadRewardedAd(this@GameActivity, getString(R.string.reward_add_Id))
                    }
                }
                builder.setNeutralButton(getString(android.R.string.cancel)) { _, _ -> }
                builder.create().show()
            } else {
                showHint()
            }
        }

        // Open settings
        settings.setOnClickListener { view: View ->
            showInterstitial()
            AppAnalytics.logInfo("Should show interst SETTS!!")
            // SettingsActivity is started right after showInterstitial, and the event is logged
            // after the start.
            startActivity(Intent(this@GameActivity, SettingsActivity::class.java))
            val target = "res_" + game.target
            AppAnalytics.logContentEvent(
                this@GameActivity,
                "SETTINGS",
                target,
                "CLICK",
                "G:" + GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1)
            )
        }

        // Long click shows the games count per level
        extraBtn.setOnLongClickListener { view: View -> showGameStats(view) }

        // Show current game extra logs
        extraBtn.setOnClickListener {
            // The extra list is shown and the puzzle saved before the event is logged with the
            // same text.
            showExtraEquation()
            val target = "res_" + game.target
            val gamesPlayed = GameStore.getIntPref(this@GameActivity, GAMES_PLAYED, 1)
            AppAnalytics.logContentEvent(
                this@GameActivity,
                "chk_EXTRA",
                target,
                "CLICK",
                "G:" + gamesPlayed + game.extraResponsesText()
            )
        }
        // The banner is loaded only when isAdsRemoved returns true; otherwise the ad layout is
        // hidden.
        if (!PurchaseManager.isAdsRemoved(this)) {
            AppAnalytics.logInfo("hasAdsVisible: false")
            val mAdViewLayout = findViewById<LinearLayout>(R.id.ad_linear_layout)
            mAdViewLayout.visibility = View.GONE
        } else {
            val mAdViewLayout = findViewById<LinearLayout>(R.id.ad_linear_layout)
            AppAnalytics.logInfo("hasAdsVisible: true")
            // AdsHelper.loadBanner receives the ad layout and the "Settings" label.
            AdsHelper.loadBanner(this, mAdViewLayout, "Settings", null)
        }

        // Full screen mode
        if (GameStore.getBoolPref(this, "FULL_SCREEN", true)) {
            // This snippet hides the system bars.
            val newUiOptions = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            // The immersive flags are applied once here. The listener below applies them again
            // each time the system clears FULLSCREEN.
            window.decorView.systemUiVisibility = newUiOptions
            val decorView = window.decorView
            decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
                keepFullScreen(
                    decorView,
                    newUiOptions,
                    visibility
                )
            }
        }

        // Start generating games
        extraBtn.postDelayed({ GameStore.startGeneration(this) }, 1500)

        // Show install message/guide
        if (GameStore.getLongPref(this, "INSTALL_TIME", System.currentTimeMillis()) > System.currentTimeMillis() - 10 * 1000L) {
            // INSTALL_TIME defaults to now, so on first launch the check passes and the guide
            // shows. Writing the time afterwards means it shows again only on a create within 10
            // seconds of the last showing.
            showInstallSummary()
            GameStore.setLongPref(this, "INSTALL_TIME", System.currentTimeMillis())
        }
        // A rewarded ad starts loading at create, so the unlock dialogs can usually offer it by
        // the time they are opened.
        loadRewardedAd(this, getString(R.string.reward_add_Id))
    }

    override fun onPause() {
        super.onPause()
        // The puzzle is saved whenever the screen pauses, so onCreate and onResume can restore it
        // from GAME_SAVED_KEY.
        GameStore.setStringPref(this, GAME_SAVED_KEY, game.toString())
        val target = "res_" + game.target
        AppAnalytics.logContentEvent(
            this,
            "App_Pause",
            target,
            "PAUSE",
            "G:" + GameStore.getIntPref(this, GAMES_PLAYED, 0)
        )
    }

    override fun onResume() {
        super.onResume()
        // The coin button that offers calculation unlocks is shown only while calculation is
        // locked.
        if (PurchaseManager.isCalcUnlocked(this)) {
            eqCoin.visibility = View.GONE
        } else {
            eqCoin.visibility = View.VISIBLE
        }
        // An invalid puzzle is replaced with the saved string. If nothing is saved, a new puzzle
        // is built from MAX_VAL and OPERANDS, with defaults 10 and "+-+", and the played count
        // goes up.
        if (game.isInvalid()) {
            try {
                val gameSaved = GameStore.getStringPref(this, GAME_SAVED_KEY, "")
                if (TextUtils.isEmpty(gameSaved)) {
                    game = NumberPuzzle(
                        GameStore.getIntPref(this, "MAX_VAL", 10),
                        GameStore.getStringPref(
                            this,
                            "OPERANDS",
                            "+-+"
                        )!!
                    )
                    GameStore.setIntPref(
                        this, GAMES_PLAYED,
                        GameStore.getIntPref(this, GAMES_PLAYED, 1) + 1
                    )
                } else game = NumberPuzzle(gameSaved!!)
            } catch (ex: Exception) {
                AppAnalytics.logException(ex)
                // If building or parsing a puzzle throws, a random puzzle from GameStore's default
                // list is used instead.
                val gamesDef = GameStore.getDefaultGames()
                AppAnalytics.logInfo("size:" + gamesDef.size)
                // Pick a random default game
                val id: Int = Random.nextInt(0, gamesDef.size)
                AppAnalytics.logInfo("id:$id")
                game = gamesDef[id]
            }
            AppAnalytics.logInfo("game:" + game.toString())
        }
        // startGame runs on every resume, so the listener and views are rebuilt each time the
        // screen returns, and the three buttons then reflect the current counters without spending
        // any.
        startGame(game)
        updateNextButton(false)
        updateCalcButton(false)
        updateHintButton(false)
        val target = "res_" + game.target
        // Time since INSTALL_TIME_KEY is logged in whole seconds; for example, 90500 ms is logged
        // as "back90".
        val inst = System.currentTimeMillis() - GameStore.getLongPref(this, "INSTALL_TIME_KEY", 0)
        AppAnalytics.logContentEvent(this, "RETURN", target, "RESUME", "back" + inst / 1000)
        // Show game summary in case if game is finished
        if (game.isFinished()) {
            showLevelProgress()
        }
    }

    /**
     * Shows the level progress of the finished game.
     */
    fun showLevelProgress() {
        summaryContainer.visibility = View.VISIBLE
        summaryContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val dialog = inflater.inflate(R.layout.level_progress, null)
        val extraCount = dialog.findViewById<TextView>(R.id.extraCount)
        val levelMessage = dialog.findViewById<TextView>(R.id.level)
        val newGame = dialog.findViewById<TextView>(R.id.newGame)
        val bonus = dialog.findViewById<TextView>(R.id.bonusMessage)
        val progress = dialog.findViewById<ProgressBar>(R.id.progressBar)
        // The bar has five steps, one per puzzle in each block of five games.
        progress.max = 5
        val gamesPlayed = GameStore.getIntPref(this, GAMES_PLAYED, 1)
        // The card's new-game button closes the card and calls startNewGame directly, without the
        // confirmation or counter checks of the next button.
        newGame.setOnClickListener { view: View? ->
            summaryContainer.visibility = View.GONE
            summaryContainer.removeAllViews()
            startNewGame()
        }
        if (game.extraResponses.size > 0) {
            val extra = String.format(
                getString(R.string.extra_count),
                game.extraResponses.size
            )
            extraCount.text = extra
            extraCount.visibility = View.VISIBLE
        } else extraCount.visibility = View.GONE
        // levelProg ranges from 1 to 5. For example, gamesPlayed 14 gives 14 % 5 + 1 = 5, so the
        // bar is full and, with hints locked, the bonus for the five extra hints is shown.
        val levelProg = gamesPlayed % 5 + 1
        // Show bonus info for hints only if it's not unlocked
        if (levelProg == 5 && !PurchaseManager.isHintUnlocked(this)) bonus.visibility =
            View.VISIBLE
        else bonus.visibility = View.GONE
        progress.progress = levelProg
        // The level string gets the step in the block and the block number. For example,
        // gamesPlayed 7 gives step 3 of block 7 / 5 + 1 = 2.
        val message =
            String.format(getString(R.string.level), levelProg, gamesPlayed / 5 + 1)
        levelMessage.text = message
        summaryContainer.addView(dialog)
    }

    companion object {
        /**
         * Preference keys and limits shared by all the methods above. Each key names one stored
         * value in GameStore.
         */
        private const val LEVEL = "LEVEL"
        private const val GAMES_PLAYED = "GAMES_PLAYED"

        // Reward counters and reward types
        private const val REWARDS_CALC_FEATURE = "REWARDSCALCULATE"
        private const val REWARDSHINT_FEATURE = "REWARDSHINT_FEATURE"
        private const val REWARDS_NEW_FEATURE = "REWARDSNEW"
        /**
         * Stores which counter the next rewarded ad should refill: HINT_FEATURE_KEY,
         * CALC_FEATURE_KEY or NEW_FEATURE_KEY.
         */
        private const val REWARDS_FEATURE_KEY = "REWARDSREWARDS"
        private const val HINT_FEATURE_KEY = "HINT_FEATURE"
        private const val CALC_FEATURE_KEY = "CALCULATE"
        private const val NEW_FEATURE_KEY = "NEW"
        /**
         * Default count for the hint, calculation and new-game counters when their keys are
         * absent, except where a call gives another default.
         */
        private const val FREE_HIT_BLOCK = 25
        /**
         * Used only by updateNextButton as the new-game counter's default.
         */
        private const val NEW_FEATURE_LIMIT = 5

        // Stored games per level
        private const val GAMES_LEVEL_KEY = "GAMES_LEVEL_"
        /**
         * The level number is appended to these prefixes, so level 2 uses GAMES_LEVEL_2 for its
         * puzzle list and GAMES_COUNT_LEVEL_2 for its count.
         */
        private const val GAMES_COUNT_LEVEL_KEY = "GAMES_COUNT_LEVEL_"
        private const val GAMES_COUNT_LEVEL_1 = "GAMES_COUNT_LEVEL_1"
        private const val GAMES_COUNT_LEVEL_2 = "GAMES_COUNT_LEVEL_2"
        private const val GAMES_COUNT_LEVEL_3 = "GAMES_COUNT_LEVEL_3"
        private const val GAMES_COUNT_LEVEL_4 = "GAMES_COUNT_LEVEL_4"
        private const val GAMES_COUNT_LEVEL_5 = "GAMES_COUNT_LEVEL_5"
        /**
         * Holds the current puzzle's string form, which onCreate and onResume pass to the
         * NumberPuzzle constructor.
         */
        private const val GAME_SAVED_KEY = "gameSavedStr"
    }
}
