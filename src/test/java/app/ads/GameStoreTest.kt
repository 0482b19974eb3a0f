/*
 * Tests GameStore's game lists kept in preferences: background generation for levels one to five,
 * JSON round trips, the bundled default games and the operator strings for each level.
 */
package app.ads

import app.model.NumberPuzzle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.json.JSONException

@RunWith(RobolectricTestRunner::class)
class GameStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun backgroundGenerationFillsLevelsOneToFive() {
        // Level 1 already holds five games, so it is topped up to the cap of six.
        GameStore.setStringPref(app, "GAMES_LEVEL_1", GameStore.serializeGames(GameStore.getDefaultGames()))
        GameStore.setIntPref(app, "GAMES_COUNT_LEVEL_1", 5)
        GameStore.startGeneration(app)
        val deadline = System.currentTimeMillis() + 120000L
        // Polls for up to two minutes until level 1 holds six games and levels 2 to 5 hold five
        // each; the loop also ends on timeout and leaves the failure to the assertions.
        while ((1..5).any { GameStore.getIntPref(app, "GAMES_COUNT_LEVEL_$it", 0) < (if (it == 1) 6 else 5) } && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
        }
        for (level in 1..5) {
            val games = GameStore.parseGames(GameStore.getStringPref(app, "GAMES_LEVEL_$level", "")!!)
            assertEquals(if (level == 1) 6 else 5, games.size)
            // Each game at level n needs at least n + 2 solutions: three at level 1 and seven at
            // level 5.
            assertTrue(games.all { it.solutions.size >= level + 2 })
        }
    }

    @Test
    fun gamesSerializeAndParseBack() {
        val games = GameStore.getDefaultGames()
        val parsed = GameStore.parseGames(GameStore.serializeGames(games))
        // The games are compared as toPuzzleJson text rather than as objects.
        assertEquals(games.map { it.toPuzzleJson() }, parsed.map { it.toPuzzleJson() })
        assertEquals("[]", GameStore.serializeGames(ArrayList()))
        // An empty string parses to an empty list, while other text that is not JSON throws.
        assertTrue(GameStore.parseGames("").isEmpty())
        try {
            GameStore.parseGames("not json")
            throw AssertionError("text that is no JSON array must throw")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun defaultGamesSolutionsReachTheirTargets() {
        for (game in GameStore.getDefaultGames()) {
            assertTrue(game.solutions.all { NumberPuzzle.evaluate(it.equation.list) == game.target.toInt() })
        }
    }

    @Test
    fun operatorStringsGrowWithTheLevel() {
        // Level n gives n + 2 operators that alternate starting from "+", so level 1 has three and
        // level 5 has seven; with true, each operator is followed by a space.
        assertEquals("+-+", GameStore.buildOperatorString(1, false))
        assertEquals("+ - + - + ", GameStore.buildOperatorString(3, true))
        assertEquals("+-+-+-+", GameStore.buildOperatorString(5, false))
        try {
            GameStore.buildOperatorString(6, false)
            throw AssertionError("level 6 has no operators")
        } catch (expected: IndexOutOfBoundsException) {
        }
    }
}
