/*
 * Holds a hint's text and grid location, built from a text and a Point, empty, or from a JSON
 * object whose "str" gives the text and whose "location" string is parsed as a nested JSON object
 * for Point. toString writes the same two keys, with the text escaped by JSONObject.quote and the
 * location in Point's own string form, and equality compares the text and both coordinates.
 */
package app.model

import org.json.JSONObject

class Hint {

    var text: String = ""
    var location = Point(0, 0)

    constructor(item: String, location: Point) {
        this.text = item
        this.location =  Point(location.x, location.y)
    }

    constructor() {}

    constructor(jsonObject: JSONObject) {
        text = jsonObject.getString("str")
        location = Point(JSONObject(jsonObject.getString("location")))
    }

    /**
     * True for exactly the state the no-argument constructor leaves.
     */
    fun isEmpty(): Boolean {
        return text.isEmpty() && location.x == 0 && location.y == 0
    }

    fun toKeyString(): String {
        return "${text}_loc:$location"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Hint

        if (text != other.text) return false
        if (location.x != other.location.x || location.y != other.location.y) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + location.hashCode()
        return result
    }

    override fun toString(): String {
        return "{\"str\":${JSONObject.quote(text)},\"location\":$location}"
    }


}
