/*
 * A grid coordinate that is read from a JSON object with keys x and y and printed back in that
 * same shape.
 */
package app.model

import org.json.JSONObject

/**
 * A grid position: x is the solution row, y the entry within it.
 */
data class Point(val x: Int, val y: Int) {

    constructor(jsonObject: JSONObject) : this(jsonObject.getInt("x"), jsonObject.getInt("y"))

    /**
     * Written as JSON, since Hint and Solution parse their points back from their own text.
     */
    override fun toString(): String {
        return "{\"x\":$x,\"y\":$y}"
    }
}
