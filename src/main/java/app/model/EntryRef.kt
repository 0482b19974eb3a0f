/*
 * Holds one equation as a token list that compares by content, can be read from a JSON array and
 * prints back as one.
 */
package app.model

import org.json.JSONArray

/**
 * The tokens of one equation, such as ["1", "+", "4"].
 */
class EntryRef(tokens: List<String>) {

    /**
     * A copy of the tokens passed in, so later changes to the caller's list do not reach it.
     */
    val list = ArrayList(tokens)

    constructor() : this(ArrayList())

    constructor(jsonArray: JSONArray) : this((0 until jsonArray.length()).map { jsonArray.getString(it) })

    /**
     * Every token wrapped in commas, ",1,,+,,4,", the form that NumberPuzzle's matching consumes.
     */
    val text: String
        get() = list.joinToString("") { ",$it," }

    /**
     * Token order counts, so ["1","+","4"] and ["4","+","1"] are not equal here.
     */
    override fun equals(other: Any?): Boolean = other is EntryRef && list == other.list

    override fun hashCode(): Int = list.hashCode()

    override fun toString(): String = JSONArray(list).toString()
}
