/*
 * Describes a solution as a start point, an end point and an EntryRef equation, with a JSON
 * constructor that parses each of the three keys from its string form. Every other constructor
 * first runs the no-argument one, which sets zero points and an empty EntryRef, and then
 * overwrites the fields. toString writes the same keys that the JSON constructor reads, and equals
 * and hashCode combine all three fields through their own equals and hashCode.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

class Solution {

    var startCoord : Point
    var endCoord : Point
    var equation : EntryRef

    constructor() {
        startCoord =  Point(0,0)
        endCoord =  Point(0,0)
        equation =  EntryRef()
    }

    constructor (startCoord: Point, endCoord: Point, equation: EntryRef) : this() {
        this.startCoord = startCoord
        this.endCoord = endCoord
        this.equation = equation
    }

    constructor(jsonObject: JSONObject) : this() {
        startCoord =  Point(JSONObject(jsonObject.getString("startCoord")))
        endCoord =  Point(JSONObject(jsonObject.getString("endCoord")))
        equation =  EntryRef(JSONArray(jsonObject.getString("equation")))
    }

    fun isEquationEmpty(): Boolean = equation.list.isEmpty()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Solution
        return when {
            startCoord != other.startCoord -> false
            endCoord != other.endCoord -> false
            equation != other.equation -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = startCoord.hashCode()
        result = 31 * result + endCoord.hashCode()
        result = 31 * result + equation.hashCode()
        return result
    }

    override fun toString(): String {
        return "{\"startCoord\":$startCoord, \"endCoord\":$endCoord, \"equation\":$equation}"
    }
}
