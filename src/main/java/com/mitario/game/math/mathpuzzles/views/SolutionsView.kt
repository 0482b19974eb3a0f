/*
 * Renders the puzzle's answer grid. setGame writes each solution's equation into a StringGrid cell
 * by cell, then setResponses overwrites the cells of answered solutions with "_"-prefixed text. On
 * each draw, square cells are sized to fit the view, and a tile is drawn for every non-empty cell.
 * Response cells show their text, while other cells are drawn blank and carry any hint located
 * there.
 */
package com.mitario.game.math.mathpuzzles.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import ui.board.BoardElementView
import com.mitario.game.math.mathpuzzles.R
import app.model.Hint
import app.model.NumberPuzzle
import app.model.Point
import app.model.Solution
import app.model.StringGrid

/**
 * Displays the current number maths puzzle board design
 * containing the solution grid that needs to be filled in.
 */
class SolutionsView : View {
    private var cellSize: Int = 0
    private var margin: Float
    /**
     * Upper bound on the cell size, so a small grid does not get oversized tiles.
     */
    private var maxCellSize: Int
    /**
     * Cell text keyed by row and column. An empty string means no tile, a leading "_" marks a
     * response, and anything else is a hidden solution cell.
     */
    private var grid: StringGrid = StringGrid()
    private var hints: ArrayList<Hint> = ArrayList()
    private var target: Int = 0

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        margin = resources.getDimension(R.dimen.board_padding)
        cellSize = resources.getDimensionPixelSize(R.dimen.element_size)
        maxCellSize = resources.getDimensionPixelSize(R.dimen.element_max_size)
    }


    override fun draw(canvas: Canvas) {
        super.draw(canvas)


        // Cells are square and sized by the tighter dimension: a 1080x600 view with a 20 px
        // margin, 5 columns and 3 rows gives min(1040/5, 560/3) = 186 px, before the cap.
        cellSize = Math.min(
          (width.toFloat() - 2f * margin) / grid.cols,
          (height - margin * 2f) / grid.rows
        ).toInt()
        if (cellSize > maxCellSize) {
            cellSize = maxCellSize
        }

        // for each rows & cols in grid

        var elementIndex = 0

        // Row i maps to the vertical position and column j to the horizontal, both offset by the
        // margin.
        for (i in 0..grid.rows - 1) {
            for (j in 0..grid.cols - 1) {
                if (!grid.getCell(i, j).equals("")) {
                    // get element text
                    var element: String
                    var isResponse: Boolean
                    // Only response cells show their text; solution cells get empty text, so the
                    // answer stays hidden.
                    if (grid.getCell(i, j).startsWith("_")) {
                        // remove symbol
                        element = grid.getCell(i, j).substring(1)
                        isResponse = true
                    } else {
                        element = ""
                        isResponse = false
                    }

                    // plot tile
                    var tile: BoardElementView = BoardElementView(context, cellSize, element)
                    tile.tag = "o" + elementIndex
                    // Box will be highlighted if it holds a response
                    tile.isSelected = !element.equals("")

                    if (!isResponse) {
                        // Hints apply only to non-response cells; if several hints share a
                        // location, the last one in the list wins.
                        for (hint in hints) {
                            if (hint.location.equals((Point(i, j)))) {
                                tile.hint = hint.text
                            }
                        }
                    } else {
                        tile.hint = ""
                        tile.setIsOnBoard(true)
                    }

                    var bitmap: Bitmap = tile.elementBitmap
                    var opElement: BitmapDrawable = BitmapDrawable(resources, bitmap)

                    // update alignment of position
                    opElement.setBounds(
                      (cellSize * j + margin).toInt(), (cellSize * i + margin).toInt(),
                      (cellSize * (j + 1) + margin).toInt(), (cellSize * (i + 1) + margin).toInt()
                    )
                    opElement.draw(canvas)
                    elementIndex++
                }
            }
        }



    }

    /**
     * Rebuilds the grid from the puzzle and then overlays the responses already given; no redraw
     * is requested here.
     */
    fun setGame(game: NumberPuzzle) {
        // One grid row per solution, with ySize columns.
        grid.rows = game.solutions.size
        grid.cols = game.ySize
        grid.reset()
        hints = game.hints
        target = game.target.toInt()

        var index: Int
        var x: Int
        var xLimit: Int
        var y: Int
        var yLimit: Int

        // Each solution's cells run inclusively from startCoord to endCoord, with x as the grid
        // row and y as the column, as draw reads them; a start beyond the end writes nothing.
        for (solution in game.solutions) {
            x = solution.startCoord.x
            xLimit = solution.endCoord.x
            while (x <= xLimit) {
                y = solution.startCoord.y
                yLimit = solution.endCoord.y
                while (y <= yLimit) {
                    // if the line spans several x coords
                    if (solution.startCoord.x != solution.endCoord.x) {
                        // equation along x
                        index = x
                        // The equation list is indexed by the absolute coordinate, not the offset
                        // from startCoord: a solution from (2,0) to (2,4) fills columns 0 to 4
                        // with list[0] to list[4].
                        grid.setCell(x, y, solution.equation.list.get(index))
                    } else /* if the line spans several y coords */ if (
                      solution.startCoord.y != solution.endCoord.y
                    ) {
                        index = y
                        // Positions past the end of the equation are set empty, so draw gives them
                        // no tile.
                        grid.setCell(
                          x,
                          y,
                          if (index < solution.equation.list.size) {
                              solution.equation.list.get(index)
                          } else {
                              ""
                          }
                        )
                    }
                    // Breaking at the limit ends the walk on the end coordinate itself.
                    if (y == yLimit) {
                        break
                    }
                    ++y
                }
                if (x == xLimit) {
                    break
                }
                ++x
            }
        }

        this.setResponses(game)
    }

    /**
     * Replaces the hints read by the next draw.
     */
    fun setHint(hintsUpdated: ArrayList<Hint>) {
        hints = hintsUpdated
    }

    /**
     * Marks every answered solution's cells as responses, using the same inclusive walk and
     * absolute indexing as setGame. It does not reset the grid, so cells marked earlier keep their
     * mark.
     */
    fun setResponses(game: NumberPuzzle) {
        println("")
        // go through each response entry

        var index: Int
        var solution: Solution
        var x: Int
        var xLimit: Int
        var y: Int
        var yLimit: Int

        for (ref in game.responses) {
            solution = game.findSolution(ref.list)

            // A solution with an empty equation is skipped, so its cells are left unchanged.
            if (!solution.isEquationEmpty()) {
                //  go through solution x,y co-ordinate
                x = solution.startCoord.x
                xLimit = solution.endCoord.x

                while (x <= xLimit) {
                    y = solution.startCoord.y
                    yLimit = solution.endCoord.y

                    while (y <= yLimit) {
                        // if x is fixed the equation runs along y, otherwise along x
                        index = if (solution.startCoord.x == solution.endCoord.x) y
                        else x

                        // set grid value
                        grid.setCell(
                          x,
                          y,
                          ("_" + solution.equation.list.get(index))
                        )

                        if (y == yLimit) {
                            break
                        }
                        ++y
                    }
                    if (x == xLimit) {
                        break
                    }
                    ++x

                }
            }
        }
    }
}
