/*
 * Tests NumberPuzzle on the first bundled default game, which reaches 11 through solutions such as
 * 1 + 4 + 6 and 8 + 6 - 4 + 1. It covers JSON round trips, evaluation, matching of answers, hints
 * and generation.
 */
package app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumberPuzzleTest {

    private fun eq(text: String) = ArrayList(text.split(" "))

    private fun firstDefault() = NumberPuzzle(app.ads.GameStore.getDefaultGames()[0].toString())

    @Test
    fun jsonRoundTripKeepsPlayState() {
        val game = firstDefault()
        game.addResponse(eq("1 + 4 + 6"))
        game.addExtraResponse(EntryRef(eq("6 + 4 + 2 - 1")))
        game.nextHint()
        // toString carries the responses, extras and hints, so the copy prints the same text.
        val copy = NumberPuzzle(game.toString())
        assertEquals(game.toString(), copy.toString())
        assertEquals(listOf(EntryRef(eq("1 + 4 + 6"))), copy.responses)
        assertEquals(Hint("8", Point(1, 0)), copy.hints.single())
        assertEquals(game.solutions, NumberPuzzle(game.toPuzzleJson()).solutions)
        // A hint text with quotes and a backslash has to be escaped in the JSON for the copy to
        // read it back equal.
        game.hints.add(Hint("a \"b\" \\", Point(2, 0)))
        assertEquals(game.hints, NumberPuzzle(game.toString()).hints)
    }

    @Test
    fun evaluatesLeftToRightWithIntegerDivision() {
        // Operators apply left to right with no precedence: (5 - 2) * 3 = 9, not 5 - 6.
        assertEquals(9, NumberPuzzle.evaluate(eq("5 - 2 * 3")))
        assertEquals(3, NumberPuzzle.evaluate(eq("7 / 2")))
        assertEquals(0, NumberPuzzle.evaluate(ArrayList()))
        try {
            NumberPuzzle.evaluate(eq("7 / 0"))
            throw AssertionError("a zero divisor must throw")
        } catch (expected: ArithmeticException) {
        }
    }

    @Test
    fun matchingCountsRepeatedTokensAndFindsDuplicates() {
        val game = firstDefault()
        assertTrue(game.hasSolution(eq("1 + 4 + 6")))
        // Matching ignores token order but not extra tokens: 6 + 1 + 4 matches, while a trailing +
        // 1 does not.
        assertTrue(game.hasSolution(eq("6 + 1 + 4")))
        assertFalse(game.hasSolution(eq("1 + 4 + 6 + 1")))
        // This equation reaches 11 but is not a stored solution, so it can only be added as an
        // extra.
        assertFalse(game.hasSolution(eq("6 + 4 + 2 - 1")))
        assertFalse(game.containsResponse(eq("1 + 4 + 6")))
        game.addResponse(eq("1 + 4 + 6"))
        assertTrue(game.containsResponse(eq("4 + 6 + 1")))
        assertFalse(game.containsResponse(eq("8 + 4 - 1")))
        game.addExtraResponse(EntryRef(eq("6 + 4 + 2 - 1")))
        assertTrue(game.containsExtraResponse(eq("6 + 4 + 2 - 1")))
        assertFalse(game.containsExtraResponse(eq("6 + 4 + 2")))
    }

    @Test
    fun hintsWalkTheSolutionsSkippingAnsweredOnes() {
        val game = firstDefault()
        assertEquals(Hint("1", Point(0, 0)), game.nextHint())
        // Hints reveal one token at a time along row x = 0, with y counting tokens.
        assertEquals(Hint("+", Point(0, 1)), game.nextHint())
        game.addResponse(eq("1 + 4 + 6"))
        // Once row 0 is answered, the next hint jumps to the start of row 1.
        assertEquals(Hint("8", Point(1, 0)), game.nextHint())

        val small = NumberPuzzle(app.ads.GameStore.getDefaultGames()[1].toString())
        // As many hints as there are tokens in all solutions use them all up, and after that
        // nextHint returns an empty hint.
        repeat(small.solutions.sumOf { it.equation.list.size }) { small.nextHint() }
        assertTrue(small.nextHint().isEmpty())
    }

    @Test
    fun generatedSolutionsReachTheTarget() {
        val game = NumberPuzzle(2)
        assertTrue(game.solutions.isNotEmpty())
        for (solution in game.solutions) {
            assertTrue(game.evaluatesToTarget(solution.equation.list))
        }
        // A generated level-2 puzzle has two more numbers than operators and one row per solution.
        assertEquals(game.operators.size + 2, game.numbers.size)
        assertEquals(game.solutions.size, game.xSize)
    }
}
