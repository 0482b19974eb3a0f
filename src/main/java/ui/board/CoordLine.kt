/*
 * Holds a line's mutable endpoints as floats; the Int constructor converts integer coordinates to
 * floats.
 */
package ui.board

/**
 * A line drawn on the board from (startX, startY) to (stopX, stopY).
 */
class CoordLine(var startX: Float, var startY: Float, var stopX: Float, var stopY: Float) {

    constructor(startX: Int, startY: Int, stopX: Int, stopY: Int) :
        this(startX.toFloat(), startY.toFloat(), stopX.toFloat(), stopY.toFloat())
}
