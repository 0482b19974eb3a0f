/*
 * Draws number and operator tiles evenly around a circle, with an "=" result tile at the centre,
 * and turns one drag across them into an equation. Callers load tiles with setNumberSelection and
 * setOperatorsSelection and the target with setResult. Each draw lays the tiles out and stores
 * their hit bounds and list index, which onTouchEvent uses to find the tile under the finger. A
 * gesture builds a chain of tile ids that alternates number and operator, uses no tile twice, and
 * has line segments between tile centres; the EquationListener gets the resolved tile texts on
 * each change and on release.
 */
package com.mitario.game.math.mathpuzzles.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ui.board.BoardElementView
import ui.board.CoordLine
import com.mitario.game.math.mathpuzzles.R

/**
 * A selector view with the all the puzzle pieces that join the selected numbers and operators to help solve the maths equation
 * It submits the maths equation when the user 'lets go'
 */
class SelectorView : View {
    /**
     * Tile edge in pixels. It starts from a dimension resource, is reset by setNumberSelection,
     * and is recomputed on every draw from the view size and tile count.
     */
    private var itemSize: Int
    private var margin: Float
    /**
     * Segments joining the chosen tiles. The last one is the open segment that follows the finger.
     */
    private var lines: ArrayList<CoordLine> = ArrayList()
    private var fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var numberTiles: ArrayList<BoardElementView> = ArrayList()
    private var operatorTiles: ArrayList<BoardElementView> = ArrayList()
    /**
     * Chain of tile ids, each "n" or "o" followed by the tile's index in numberTiles or
     * operatorTiles, e.g. [n0, o2, n3].
     */
    private var equation: ArrayList<String> = ArrayList()
    /**
     * Must be assigned, directly or through setListener, before a touch reaches a tile, because
     * the touch handler calls it unguarded and reading an unset lateinit property throws.
     */
    lateinit var onChangedListener: EquationListener
    /**
     * Target value shown in the centre tile as "=" followed by this number.
     */
    private var result: Int = 0

    /**
     * Receives the chain resolved to tile texts through equationList: onChanged as it grows or
     * shrinks, onSubmit on release with three or more elements, and onClear on release after a
     * single number or over an operator.
     */
    interface EquationListener {
        fun onChanged(equation: ArrayList<String>)

        fun onSubmit(equation: ArrayList<String>)

        fun onClear(equation: ArrayList<String>)
    }

    /**
     * Delegates with a default style of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // reset fillPaint
        fillPaint.reset()
        fillPaint.isAntiAlias = true
        // The margin is also used by setNumberSelection to size its tiles.
        margin = resources.getDimension(R.dimen.board_padding)
        itemSize = resources.getDimensionPixelSize(R.dimen.element_size)
    }

    /**
     * Draws each segment in the dark gray colour with the stroke width from resources; an empty
     * list draws nothing.
     */
    private fun drawLines(lines: ArrayList<CoordLine>, canvas: Canvas) {
        if (lines.isEmpty()) {
        } else {
            linePaint.color = resolveColor(R.color.dark_gray)
            var strokeWidth =
              resources.getDimensionPixelSize(R.dimen.linePaint_stroke_width).toFloat()
            linePaint.strokeWidth = strokeWidth
            for (line in lines) {
                canvas.drawLine(line.startX, line.startY, line.stopX, line.stopY, linePaint)
            }
        }
    }

    private fun resolveColor(id: Int): Int {
        return resources.getColor(id, null)
    }

    fun setListener(onChangedListener: EquationListener) {
        this.onChangedListener = onChangedListener
    }

    /**
     * Deselects every tile and drops the chain and its segments. It requests no redraw, so callers
     * follow it with invalidate.
     */
    fun clearSelection() {
        for (tile in numberTiles) {
            tile.isSelected = false
        }
        for (tile in operatorTiles) {
            tile.isSelected = false
        }
        lines = ArrayList()
        equation = ArrayList()
    }

    /**
     * Lays out the whole scene on each pass and records where each tile landed, so onTouchEvent
     * hit-tests against the latest layout; tiles have no hit bounds until the first draw.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        var numberOfItems = numberTiles.size + operatorTiles.size

        // Scales tiles to the larger view dimension and the total tile count: a 1000x800 view with
        // 5 numbers and 4 operators gives 1.3*1000/10 = 130 px.
        itemSize = (1.3 * Math.max(height, width).toDouble() / (numberOfItems + 1)).toInt()

        // offset each divide by 2 means circle origin is drawn on the center of the screen
        var yOffset: Int = height / 2
        var xOffset: Int = width / 2

        // radius of the circle the tiles are placed on, around the centre of the board screen
        var innerRad: Float = Math.min(xOffset, yOffset) * 3.1F / 4


        // find equals element dimensions and position
        var cellSize: Int = innerRad.toInt() / 3
        // The centre tile spans two cellSize, so a 310 px radius gives cellSize 103 and a 206 px
        // square centred on the view.
        var matchingSymbol: String = "=" + result.toString()

        // A new tile is built on every draw, so it always shows the current result.
        var symbolTile: BoardElementView = BoardElementView(context, cellSize * 2, matchingSymbol)
        symbolTile.isSelected = true
        symbolTile.setIsOnBoard(false)

        var symbolBitmap: Bitmap = symbolTile.elementBitmap

        // update bitmap to correct dimensions
        var equalSymbol: BitmapDrawable = BitmapDrawable(resources, symbolBitmap)
        equalSymbol.setBounds(
          xOffset - cellSize,
          yOffset - cellSize,
          xOffset + cellSize,
          yOffset + cellSize
        )
        equalSymbol.draw(canvas)

        // 1. draw the lines to join the maths equation before the selector tiles draw on the The canvas

        drawLines(lines, canvas)


        // 2. draw number items in picture
        var angle: Double
        var elementIndex: Int = 0
        var newElement: BitmapDrawable
        for (numElement in numberTiles) {
            var bitmap = numElement.elementBitmap
            newElement = BitmapDrawable(resources, bitmap)

            // update alignment of position based on list size
            angle = elementIndex * (Math.PI * 2) / (numberOfItems)
            var x = xOffset + (innerRad * Math.cos(angle)).toInt()
            var y = yOffset + (innerRad * Math.sin(angle)).toInt()
            var xLeft = x - itemSize / 2
            var yTop = y - itemSize / 2
            var xRight = x + itemSize / 2
            var yBottom = y + itemSize / 2

            newElement.setBounds(xLeft, yTop, xRight, yBottom)

            // Hit bounds match the drawn square, so a touch counts as on a tile only inside the
            // area drawn last.
            numElement.setHitBounds(xLeft, yTop, xRight, yBottom)
            // The touch handler uses idNumber both in chain ids and as an index into numberTiles,
            // so it must equal the tile's list position.
            numElement.idNumber = elementIndex

            newElement.draw(canvas)

            elementIndex++
        }

        // 3. draw operator items in picture
        for (opElement: BoardElementView in operatorTiles) {
            var bitmap = opElement.elementBitmap
            newElement = BitmapDrawable(resources, bitmap)

            // update alignment of position
            angle = elementIndex * (Math.PI * 2) / (numberOfItems)
            var x = xOffset + (innerRad * Math.cos(angle)).toInt()
            var y = yOffset + (innerRad * Math.sin(angle)).toInt()
            var xLeft = x - itemSize / 2
            var yTop = y - itemSize / 2
            var xRight = x + itemSize / 2
            var yBottom = y + itemSize / 2

            newElement.setBounds(xLeft, yTop, xRight, yBottom)

            opElement.setHitBounds(xLeft, yTop, xRight, yBottom)
            // Subtracting the number count restores the operator's own list position: the first
            // operator after 5 numbers has elementIndex 5 and gets idNumber 0.
            opElement.idNumber = elementIndex - numberTiles.size

            newElement.draw(canvas)

            elementIndex++
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setNumberSelection(numbers: ArrayList<String>) {
        numberTiles = ArrayList()

        // The first tile size is the view's bottom edge minus both margins, divided by the number
        // count; draw later replaces it with its own calculation.
        itemSize = ((this.bottom - (2 * margin)) / numbers.size).toInt()
        var i: Int = 0

        for (n in numbers) {
            // add item number to tile
            var tile = BoardElementView(context, itemSize, n)
            // Tags use the same "n"+index form as the ids kept in equation.
            tile.tag = "n" + i

            numberTiles.add(tile)
            i++
        }
    }

    /**
     * Sizes tiles with the current itemSize, so calling it after setNumberSelection makes operator
     * tiles the same size as the numbers.
     */
    fun setOperatorsSelection(operators: ArrayList<String>) {
        operatorTiles = ArrayList()
        var i: Int = 0

        for (n in operators) {
            var tile = BoardElementView(context, itemSize, n)
            tile.tag = "o" + i

            operatorTiles.add(tile)
            i++
        }
    }

    /**
     * Resolves each id to its tile's text by list index, so it reflects the tiles loaded at the
     * time it is read. An id with neither prefix is skipped and an error is printed.
     */
    val equationList: ArrayList<String>
        get() {
            var eq = ArrayList<String>()
            for (o in equation) {
                if (o.startsWith("o")) {
                    eq.add(operatorTiles.get(o.substring(1).toInt()).element)
                } else if (o.startsWith("n")) {
                    eq.add(numberTiles.get(o.substring(1).toInt()).element)
                } else {
                    println("ERROR: not valid identifier")
                }
            }
            return eq
        }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    fun setResult(num: Int) {
        result = num
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // A disabled view declines the event, so the event passes on to other handlers.
        if (!isEnabled()) {
            return false
        }

        var action = event!!.action
        var yMove = event.getY()
        var xMove = event.getX()
        // Masking removes the pointer index bits from the action code.
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Each new gesture starts a new chain, and only a number tile can start it.
                equation = ArrayList()
                lines.clear()
                println(
                  "ACTION_DOWN yMove:" + yMove + " xMove:" + xMove + "  marginObj:" + margin +
                    " itemSize:" + itemSize
                )
                for (numTile in numberTiles) {
                    // allow number to be tapped on if within new picture bounds
                    if (numTile.isHit(xMove, yMove)) {

                        var idNum = numTile.idNumber
                        // Once the first hit tile is added the chain is no longer empty, so any
                        // overlapping tiles later in list order are ignored.
                        if (equation.isEmpty()) {
                            if (idNum >= 0) {
                                // add item to equation
                                equation.add("n" + idNum)
                                onChangedListener.onChanged(equationList)
                                println("equation: " + equation.size)
                                numberTiles.get(idNum).isSelected = true


                                // Opens a zero-length segment at the tile centre, which
                                // ACTION_MOVE then stretches to the finger.
                                if (lines.isEmpty()) {
                                    lines.add(
                                      CoordLine(
                                        numTile.center.x,
                                        numTile.center.y,
                                        numTile.center.x,
                                        numTile.center.y
                                      )
                                    )
                                }
                                invalidate()
                            }
                        }
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // While the chain ends on a number, the stop end of the open segment tracks the
                // finger. When the chain ends on an operator, the open segment was created at that
                // operator, so its start end tracks the finger instead. Either way a line runs
                // from the last tile to the finger.
                if (equation.size > 0 && !lines.isEmpty()) {
                    // set the line end coordinate to where screen has been tapped
                    if (equation.last().startsWith("n")) {
                        lines.last().stopX = xMove
                        lines.last().stopY = yMove
                    } else if (equation.last().startsWith("o")) {
                        lines.last().startX = xMove
                        lines.last().startY = yMove
                    }

                    invalidate()
                }

                // select or deselect the tiles under the touch point
                for (numTile in numberTiles) {
                    // allow number to be tapped on if within new picture bounds
                    if (numTile.isHit(xMove, yMove)) {
                        var idNum = numTile.idNumber
                        if (idNum >= 0 && !equation.isEmpty()) {
                            println("eq last:" + equation.last())
                            // moving back onto the previous element removes the last element selected
                            if (equation.size > 1 && equation.get(equation.size - 2).equals(("n" + idNum))) {
                                operatorTiles.get(
                                  equation.last().replace("o", "").toInt()
                                ).isSelected = false
                                equation.remove(equation.last())
                                onChangedListener.onChanged(equationList)
                                lines.remove(lines.last())
                            } // only able to select number if last equation is operator and not same number
                            else if (equation.last()
                                .startsWith("o") && !(equation.contains(("n" + idNum))) &&
                              !(equation.last().equals(("n" + idNum)))
                            ) {
                                equation.add(("n" + idNum))
                                onChangedListener.onChanged(equationList)
                                numberTiles.get(idNum).isSelected = true

                                lines.last().startX = numTile.center.x.toFloat()
                                lines.last().startY = numTile.center.y.toFloat()
                                lines.add(
                                  CoordLine(
                                    numTile.center.x,
                                    numTile.center.y,
                                    numTile.center.x,
                                    numTile.center.y
                                  )
                                )


                                println("eq size:" + equation.size)
                            }
                            invalidate()
                        }
                    }
                }

                // Operators follow the same rules with the roles swapped. Moving back onto the
                // operator before the last number removes that number; otherwise an unused
                // operator may follow a number.
                for (opTile in operatorTiles) {
                    // allow symbol to be tapped on + if within new picture bounds
                    if (opTile.isHit(xMove, yMove)) {
                        var idNum = opTile.idNumber
                        if (idNum >= 0) {
                            // moving back onto the previous element removes the last element selected
                            if (equation.size > 1) {
                                if (equation.get(equation.size - 2).equals(("o" + idNum))) {
                                    numberTiles.get(
                                      equation.last().replace("n", "").toInt()
                                    ).isSelected = false
                                    equation.remove(equation.last())
                                    lines.remove(lines.last())
                                    onChangedListener.onChanged(equationList)
                                    // After the undo the chain ends on this operator, which the
                                    // add check below would reject anyway, so the loop goes
                                    // straight to the next tile.
                                    continue
                                }
                            } // only able to select operator if last equation is number
                            if (equation.size > 0) {
                                if (equation.last().startsWith("n") &&
                                  !(equation.contains(("o" + idNum))) &&
                                  !(equation.last().equals(("o" + idNum)))
                                ) {
                                    // The redraw requested at the top of this branch covers this
                                    // change, because the chain always has a segment once it holds
                                    // a number.
                                    equation.add(("o" + idNum))
                                    onChangedListener.onChanged(equationList)
                                    operatorTiles.get(idNum).isSelected = true

                                    // The open segment from the last number now ends at this
                                    // operator's centre, and a new segment starts there.
                                    lines.last().stopX = opTile.center.x.toFloat()
                                    lines.last().stopY = opTile.center.y.toFloat()
                                    lines.add(
                                      CoordLine(
                                        opTile.center.x,
                                        opTile.center.y,
                                        opTile.center.x,
                                        opTile.center.y
                                      )
                                    )
                                }
                            }
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                println(
                  "ACTION_UP. CALCULATE and MOVE THE ITEMS on TOP view. eq:" + equation
                )
                // A lone number counts as a dropped selection: the listener gets onClear with that
                // one text, and every tile is reset.
                if (equation.size == 1) {
                    println("ACTION_UP. one item in equation:" + equation)
                    if (onChangedListener != null) {
                        onChangedListener.onClear(equationList)
                    }

                    equation.clear()
                    lines.clear()
                    for (n in numberTiles) {
                        // After a draw, idNumber equals the tile's list position, so this indexes
                        // the tile itself.
                        numberTiles.get(n.idNumber).isSelected = false
                    }
                    for (o in operatorTiles) {
                        operatorTiles.get(o.idNumber).isSelected = false
                    }
                    invalidate()

                    return true
                } else if (equation.size < 3) {
                    println("ACTION_UP. no items in equation:" + equation)
                    equation.clear()
                    lines.clear()
                    for (opTile in operatorTiles) {
                        // Lifting the finger over an operator tile reports onClear with an empty
                        // list instead of onChanged.
                        if (opTile.isHit(xMove, yMove) && onChangedListener != null) {
                            onChangedListener.onClear(ArrayList<String>())
                            invalidate()
                            clearSelection()
                            return true
                        }
                    }
                    if (onChangedListener != null) {
                        // equation was cleared above, so this reports an empty chain.
                        onChangedListener.onChanged(equationList)
                    }
                    for (n in numberTiles) {
                        numberTiles.get(n.idNumber).isSelected = false
                    }
                    for (o in operatorTiles) {
                        operatorTiles.get(o.idNumber).isSelected = false
                    }
                    invalidate()
                    clearSelection()

                } else {
                    // Three or more elements are submitted as tile texts: tiles showing 3, + and
                    // 4, chained as [n0, o1, n2], give [3, +, 4]. A chain that ends on an operator
                    // is submitted as it stands.
                    if (onChangedListener != null) {
                        onChangedListener.onSubmit(equationList)
                    }

                    clearSelection()
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture drops the equation and its selection, and the listener is told.
                clearSelection()
                onChangedListener.onChanged(equationList)
                invalidate()
            }
            else -> {
            }
        }

        // Every other action is also consumed, so the view keeps receiving the rest of the
        // gesture.
        return true
    }

}
