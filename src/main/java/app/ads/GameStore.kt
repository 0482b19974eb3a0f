/*
 * Keeps generated puzzles and settings in one private SharedPreferences file and supplies five
 * fixed starter puzzles. startGeneration starts an AsyncTask whose background step sets a flag and
 * starts one thread per level from 1 to 5. Each thread reads its level's JSON list through
 * getStringPref and parseGames, then generates puzzles until one has at least
 * buildOperatorString(level, false).length solutions. It adds that puzzle to the list and writes
 * the list and its count back through serializeGames, setStringPref and setIntPref. Each level has
 * its own "GAMES_LEVEL_n" and "GAMES_COUNT_LEVEL_n" keys, so the threads never share a key.
 */
package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.widget.Toast
import app.model.EntryRef
import app.model.NumberPuzzle
import app.model.Point
import app.model.Solution
import com.mitario.game.math.mathpuzzles.R
import org.json.JSONArray
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

abstract class GameStore
{
    companion object helper
    {
        private val PREFS_NAME = "PREFMAIN_FILE"
        private const val CACHE_TIME = 40 * 1000L //  40 sec
        private val DATE_FORMAT = SimpleDateFormat("yyyy MMM dd - HH:mm")

        // Returns null for a null time or when formatting throws. Otherwise it gives year, short
        // month name, day and 24-hour time, using the default locale and time zone of the shared
        // DATE_FORMAT.
        fun formatDate(time: Long?): String? {
            try {
                if (time != null) {
                    val date = Date(time)
                    return DATE_FORMAT.format(date)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        // Builds five new puzzles on every call, so callers may change them freely. In each
        // puzzle, xSize equals the number of solutions, and every solution's tokens add and
        // subtract to the target. A solution's second Point differs from its first only in the
        // second coordinate, which is the token count minus one.
        fun getDefaultGames(): ArrayList<NumberPuzzle> {
            val games = ArrayList<NumberPuzzle>()

            val game1 = NumberPuzzle()
            val entries1 = ArrayList<Solution>()
            // For example, 1 + 4 + 6 = 11 runs from (0, 0) to (0, 4): five tokens, so the second
            // coordinate ends at 4.
            entries1.add(Solution(Point(0, 0), Point(0, 4), EntryRef(arrayListOf("1", "+", "4", "+", "6"))))
            entries1.add(Solution(Point(1, 0), Point(1, 4), EntryRef(arrayListOf("8", "+", "4", "-", "1"))))
            entries1.add(Solution(Point(2, 0), Point(2, 4), EntryRef(arrayListOf("8", "+", "2", "+", "1"))))
            entries1.add(Solution(Point(3, 0), Point(3, 6), EntryRef(arrayListOf("8", "+", "6", "-", "4", "+", "1"))))
            game1.solutions = entries1
            game1.xSize = 4
            game1.ySize = 7
            game1.numbers = arrayListOf("1", "2", "6", "4", "8")
            game1.operators = arrayListOf("+", "-", "+", "+")
            game1.target = "11"
            games.add(game1)

            val game2 = NumberPuzzle()
            val entries2 = ArrayList<Solution>()
            entries2.add(Solution(Point(0, 0), Point(0, 2), EntryRef(arrayListOf("3", "+", "6"))))
            entries2.add(Solution(Point(1, 0), Point(1, 2), EntryRef(arrayListOf("4", "+", "5"))))
            entries2.add(Solution(Point(2, 0), Point(2, 4), EntryRef(arrayListOf("5", "+", "3", "+", "1"))))
            entries2.add(Solution(Point(3, 0), Point(3, 4), EntryRef(arrayListOf("4", "+", "6", "-", "1"))))
            entries2.add(Solution(Point(4, 0), Point(4, 6), EntryRef(arrayListOf("5", "+", "6", "+", "1", "-", "3"))))
            game2.solutions = entries2
            game2.xSize = 5
            game2.ySize = 7
            game2.numbers = arrayListOf("1", "3", "4", "5", "6")
            game2.operators = arrayListOf("+", "-", "+")
            game2.target = "9"
            games.add(game2)

            val game3 = NumberPuzzle()
            val entries3 = ArrayList<Solution>()
            entries3.add(Solution(Point(0, 0), Point(0, 2), EntryRef(arrayListOf("3", "+", "5"))))
            entries3.add(Solution(Point(1, 0), Point(1, 4), EntryRef(arrayListOf("1", "+", "4", "+", "3"))))
            entries3.add(Solution(Point(2, 0), Point(2, 4), EntryRef(arrayListOf("4", "+", "5", "-", "1"))))
            game3.solutions = entries3
            game3.xSize = 3
            game3.ySize = 5
            game3.numbers = arrayListOf("1", "3", "4", "5")
            game3.operators = arrayListOf("+", "-", "+")
            game3.target = "8"
            games.add(game3)

            val game4 = NumberPuzzle()
            val entries4 = ArrayList<Solution>()
            entries4.add(Solution(Point(0, 0), Point(0, 2), EntryRef(arrayListOf("7", "+", "9"))))
            entries4.add(Solution(Point(1, 0), Point(1, 4), EntryRef(arrayListOf("8", "+", "9", "-", "1"))))
            entries4.add(Solution(Point(2, 0), Point(2, 4), EntryRef(arrayListOf("8", "+", "7", "+", "1"))))
            entries4.add(Solution(Point(3, 0), Point(3, 6), EntryRef(arrayListOf("8", "+", "4", "+", "5", "-", "1"))))
            game4.solutions = entries4
            game4.xSize = 4
            game4.ySize = 7
            game4.numbers = arrayListOf("1", "7", "9", "4", "8", "5")
            game4.operators = arrayListOf("+", "-", "+", "+", "+")
            game4.target = "16"
            games.add(game4)

            val game5 = NumberPuzzle()
            val entries5 = ArrayList<Solution>()
            entries5.add(Solution(Point(0, 0), Point(0, 2), EntryRef(arrayListOf("10", "+", "4"))))
            entries5.add(Solution(Point(1, 0), Point(1, 4), EntryRef(arrayListOf("8", "+", "2", "+", "4"))))
            entries5.add(Solution(Point(2, 0), Point(2, 4), EntryRef(arrayListOf("10", "+", "6", "-", "2"))))
            entries5.add(Solution(Point(3, 0), Point(3, 2), EntryRef(arrayListOf("8", "+", "6"))))
            entries5.add(Solution(Point(4, 0), Point(4, 4), EntryRef(arrayListOf("10", "+", "6", "-", "2"))))
            game5.solutions = entries5
            game5.xSize = 5
            game5.ySize = 7
            game5.numbers = arrayListOf("2", "4", "6", "8", "10", "1")
            game5.operators = arrayListOf("+", "-", "+", "+", "+")
            game5.target = "14"
            games.add(game5)

            return games
        }

        fun startGeneration(context: Context) {
            // Declared locally so it captures context; doInBackground does the setup off the UI
            // thread, and the other overrides only log.
            class GameGenerateTask : AsyncTask<String, String, String>() {

                // BACKGROUND THREAD
                override fun doInBackground(vararg strings: String): String {
                    AppAnalytics.logInfo("doInBackground: " + Thread.currentThread().name);
                    // commit writes synchronously, so the flag is stored before any level thread
                    // starts.
                    setBoolPref(context, "CALCULATE_IS_ON", true);

                    // Each thread runs generateLevel for one level. doInBackground returns without
                    // joining them, so onPostExecute may run while they are still generating.
                    for (levelI in 1..5) {
                        Thread {
                            generateLevel(context, levelI);
                        }.start()
                    }
                    return strings[0]
                }

                // UI THREAD
                override fun onProgressUpdate(vararg values: String) {
                    super.onProgressUpdate(*values)
                    AppAnalytics.logInfo("onProgressUpdate() called with: values = [" + values + "]")
                }

                override fun onPostExecute(s: String) {
                    super.onPostExecute(s)
                    AppAnalytics.logInfo("onPostExecute() called with: s = [$s]")
                    AppAnalytics.logInfo("onPostExecute: " + Thread.currentThread().name)
                }

                override fun onPreExecute() {
                    super.onPreExecute()
                    AppAnalytics.logInfo("onPreExecute: " + Thread.currentThread().name);
                }

                private fun generateLevel(context: Context, levelI: Int) {
                    val countGamesSaved =
                        getIntPref(context, "GAMES_COUNT_LEVEL_$levelI", 0)
                    // The fullness check uses the stored count, while the loop bound below uses
                    // the size of the parsed list.
                    val gamesMaxCount = 6
// check if cached levels is full
                    if (countGamesSaved < gamesMaxCount) {
                        val gameStr = getStringPref(context, "GAMES_LEVEL_$levelI", "");
                        // An empty stored string parses to an empty list, so five games are added.
                        // With four stored, minOf(5, 6 - 4) adds two, and with six or more the
                        // range is empty.
                        val gamesArray = parseGames(gameStr!!);

                        // At most five games are added, and never past gamesMaxCount.
                        for (gameIndex in 1..minOf(5, gamesMaxCount - gamesArray.size)) {
// generate level game and check for solutions inclusions
                            var isSolutionAdded = false //check if solution is added - break the while loop
                            // Each pass builds a new NumberPuzzle(levelI). There is no retry
                            // limit, so the thread stays here until a puzzle qualifies.
                            while (!isSolutionAdded) {//test game repeatitivly till sollutions is generated

                                AppAnalytics.logInfo("Background gameId: " + gameIndex + " and level: " + levelI);
                                val game = NumberPuzzle(levelI)
                                val solutionsSize = game.solutions.size
                                // buildOperatorString returns level + 2 operators, so a level-3
                                // puzzle is kept only with at least 5 solutions. Otherwise a new
                                // puzzle is generated and the loop repeats.
                                if (solutionsSize >= buildOperatorString(levelI, false).length) {//check if solution is long enough
                                    gamesArray.add(game);
                                    // The whole list is serialized and written after every
                                    // accepted puzzle, list first and count second, so each stored
                                    // game is kept even if the thread stops before the loop ends.
                                    val gameS = serializeGames(gamesArray);
                                    setStringPref(context, "GAMES_LEVEL_$levelI", gameS);
                                    setIntPref(context, "GAMES_COUNT_LEVEL_$levelI", gamesArray.size);
                                    isSolutionAdded = true; // ends the while loop
                                } else {
                                    AppAnalytics.logInfo("solutions:" + game.solutions.size);
                                    AppAnalytics.logInfo("game:" + game);
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask.execute must be called on the main thread. The three strings reach
            // doInBackground, which returns the first, "test1", for onPostExecute to log.
            GameGenerateTask().execute("test1", "test2", "test3");
        }

        // Grows linearly: level 3 gives 36.
        fun getLevelLength(level: Int): Int {
            return 12 * level;
        }

        // Takes the first level + 2 entries of the alternating list, so level 2 gives "+-+-", or
        // "+ - + - " with a trailing space for display. The display form is longer, which is why
        // the solution check passes false. level must be at most 5 to stay inside the seven
        // entries; generation uses levels 1 to 5.
        fun buildOperatorString(level: Int, isForDisplay: Boolean): String {
            val operatorsPossible =
                arrayListOf("+", "-", "+", "-", "+", "-", "+");
            var operators = ""
            for (i in 0..level + 1) {
                val added = operatorsPossible[i]
                println("operator New added:$added");
                operators += added
                if (isForDisplay) {
                    operators += " "
                }
            }
            return operators;
        }

        // Turns the JSON array written by serializeGames back into puzzles, passing each element's
        // text to the NumberPuzzle string constructor. An empty string returns an empty list
        // without parsing, and "[]" also gives an empty list because the range 0..-1 is empty.
        // Malformed text makes JSONArray throw JSONException.
        fun parseGames(gamesStr: String): ArrayList<NumberPuzzle> {
            AppAnalytics.logInfo("gameStr:$gamesStr");
            val returnArr = ArrayList<NumberPuzzle>();
            if (gamesStr.length==0) {
                return returnArr;
            }
            val gamesArray = JSONArray(gamesStr);
            val endIndex = gamesArray.length() - 1;
            for (arrayIndex in 0..endIndex) {
                val gameAdded = NumberPuzzle(gamesArray[arrayIndex].toString());
                AppAnalytics.logInfo("gamesNew=$gameAdded");
                returnArr.add(gameAdded);
            }
            return returnArr;
        }

        // Joins each puzzle's toPuzzleJson output into a JSON array. While only "[" has been
        // written the length is below 2, so the first element gets no leading comma. Two puzzles
        // give "[a,b]", and an empty list gives "[]".
        fun serializeGames(gamesArray: ArrayList<NumberPuzzle>): String {
            var gameStr = "[";
            for (sequenceGame in gamesArray) {
                AppAnalytics.logInfo("gamesNew=$sequenceGame");
                if (gameStr.length < 2) {
                    gameStr += sequenceGame.toPuzzleJson();
                } else {
                    gameStr += ("," + sequenceGame.toPuzzleJson());
                }
            }
            AppAnalytics.logInfo("gameStr:$gameStr]");
            return "$gameStr]";
        }

        // Every preference helper reads and writes the same private file named by getPrefsName, so
        // all keys share one namespace. Returns the stored string, or the default when the key is
        // absent.
        fun getStringPref(context: Context, key: String, defaultValue: String): String? {
            val settings: SharedPreferences
            var text: String?
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            text = settings.getString(key, defaultValue)
            return text
        }

        fun getPrefsName(): String {
            return PREFS_NAME
        }

        // Returns the no_connection string when there is no active network info, an empty string
        // when the default network is active, and the wifi_connection string otherwise. Any
        // exception is printed and yields an empty string.
        fun getNetworkStatus(context: Context): String {
            try {
                val connectionManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (connectionManager.activeNetworkInfo == null) {
                    return context.resources.getString(R.string.no_connection)
                }
                return if (connectionManager.isDefaultNetworkActive) {
                    ""
                } else {
                    context.resources.getString(R.string.wifi_connection)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        // A null default falls back to false.
        fun getBoolPref(context: Context, key: String, defaultValue: Boolean?): Boolean {
            val settings: SharedPreferences
            var value = false
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            value = settings.getBoolean(key, defaultValue ?: false)
            return value
        }

        // The default is unwrapped with !!, so a null default throws NullPointerException even
        // when the key exists; getLongPref does the same.
        fun getIntPref(context: Context, key: String, defaultValue: Int?): Int {
            val settings: SharedPreferences
            var value = 0
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            value = settings.getInt(key, defaultValue!!)
            return value
        }

        fun getLongPref(context: Context, key: String, defaultValue: Long?): Long {
            val settings: SharedPreferences
            var value: Long = 0
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            value = settings.getLong(key, defaultValue!!)
            return value
        }

        // Reads as many bytes as available() reports in one read and decodes them as UTF-8, the
        // Kotlin default for String(ByteArray). An IOException is printed and yields null.
        fun readRawResource(context: Context, resId: Int): String? {
            return try {
                val inputS = context.resources.openRawResource(resId)
                val b = ByteArray(inputS.available())
                inputS.read(b)
                inputS.close()
                String(b)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }

        // apply writes to disk asynchronously, as setIntPref does; setBoolPref and setLongPref use
        // commit, which blocks until the write finishes.
        fun setStringPref(context: Context, key: String, value: String) {
            val settings: SharedPreferences
            val editor: SharedPreferences.Editor
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            editor = settings.edit()
            editor.putString(key, value)
            editor.apply()
        }

        // value is unwrapped with !!, so null throws; setIntPref and setLongPref behave the same
        // way.
        fun setBoolPref(context: Context, key: String, value: Boolean?) {
            val settings: SharedPreferences
            val editor: SharedPreferences.Editor
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            editor = settings.edit()
            editor.putBoolean(key, value!!)
            editor.commit()
        }

        fun setIntPref(context: Context, key: String, inputValue: Int?) {
            val settings: SharedPreferences
            val editor: SharedPreferences.Editor
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            editor = settings.edit()
            editor.putInt(key, inputValue!!)
            editor.apply()
        }

        fun setLongPref(context: Context, key: String, value: Long?) {
            val settings: SharedPreferences
            val editor: SharedPreferences.Editor
            settings = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            editor = settings.edit()
            editor.putLong(key, value!!)
            editor.commit()
        }

        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK. If no
        // activity can handle the intent, the ActivityNotFoundException message is shown as a
        // short toast instead of being thrown.
        fun startIntentSafely(activity: Activity, optIntent: Intent) {
            optIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                activity.startActivity(optIntent)
            } catch (anfe: ActivityNotFoundException) {
                Toast.makeText(activity, anfe.message, Toast.LENGTH_SHORT).show()
            }
        }

    }
}
