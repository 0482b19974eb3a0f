package ui.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import app.model.Point
import com.mitario.game.math.mathpuzzles.R

/**
 * View that draws a board element cell: a rounded gradient background with the element
 * symbol or the hint centered on it.
 */
class BoardElementView(context: Context, size: Int, element: String) : AppCompatImageView(context, null, 0) {

    private var hitLeft: Int = 0
    private var hitTop: Int = 0
    private var hitRight: Int = 0
    private var hitBottom: Int = 0

    /**
     * Element view id number
     */
    var idNumber: Int = 0

    /**
     * Whether the view is disabled.
     */
    private var disabled = false

    /**
     * Whether the element is on the board.
     */
    private var isOnBoard = false

    /**
     * Element offset X relative to the origin
     */
    private var offsetX: Int = 0

    /**
     * Element offset Y relative to the origin
     */
    private var offsetY: Int = 0

    /**
     * Current element size
     */
    private var size: Int = resources.getDimensionPixelSize(R.dimen.cell_size)

    /**
     * Hint value
     */
    var hint = ""

    /**
     * Contains element symbol
     */
    var element = ""

    private var emptyColor = resolveColor(R.color.cell_empty)
    private var boardColor = resolveColor(R.color.cell_on_board)
    private var hintTextColor = resolveColor(R.color.cell_hint_text)
    private var textColor = resolveColor(R.color.cell_text)
    private var onBoardTextColor = resolveColor(R.color.cell_onboard_text)
    private var unselectedColor = resolveColor(R.color.cell_unselected)
    private var selectedColor = resolveColor(R.color.cell_selected)
    private var fallbackColor = resolveColor(R.color.cell_fallback)

    private val textPaint = TextPaint()
    private val fillPaint = Paint()
    private val bitmapCanvas = Canvas()
    private val textBounds = Rect()

    init {
        // Initializers run in declaration order before this block, so these constructor values
        // replace the defaults set above.
        this.size = size
        this.element = element
    }

    private fun resolveColor(colorRes: Int): Int {
        return resources.getColor(colorRes, null)
    }

    /**
     * Checks whether the given point lies strictly inside the hit boundaries.
     */
    fun isHit(x: Float, y: Float): Boolean {
        // Strict comparisons: a point exactly on an edge is not a hit, so two cells sharing an
        // edge never both claim it.
        return x > hitLeft && x < hitRight && y > hitTop && y < hitBottom
    }

    /**
     * Sets the hit boundaries of this view.
     *
     * @param left View hit boundary to use.
     * @param top View hit boundary to use.
     * @param right View hit boundary to use.
     * @param bottom View hit boundary to use.
     */
    fun setHitBounds(left: Int, top: Int, right: Int, bottom: Int) {
        hitLeft = left
        hitTop = top
        hitRight = right
        hitBottom = bottom
    }

    /**
     * Centre of the hit bounds, truncated by integer division; left 10, right 51 gives 30.
     */
    val center: Point
        get() = Point((hitRight - hitLeft) / 2 + hitLeft, (hitBottom - hitTop) / 2 + hitTop)

    /**
     * Currently set element bitmap
     */
    val elementBitmap: Bitmap
        get()  {
            // Bitmap.createBitmap rejects a zero or negative size, so fall back to the cell size
            // dimension.
            if (size < 1) size = resources.getDimensionPixelSize(R.dimen.cell_size)

            // A new bitmap is built on every access; only the canvas is reused and pointed at it.
            val elementBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            bitmapCanvas.setBitmap(elementBitmap)

            //draw the background unless the element is selected on the board
            if (! (isOnBoard && isSelected)) {
                val colorArray : IntArray
                // Order matters: an empty element or any hint shows the empty colour even when
                // selected.
                if (element.isEmpty() || hint.isNotEmpty()) colorArray = intArrayOf(emptyColor, emptyColor, emptyColor)
                else if (! isSelected ) colorArray = intArrayOf(unselectedColor, unselectedColor, unselectedColor)
                else if (isOnBoard) {
                    colorArray = intArrayOf(boardColor, boardColor, boardColor)
                }
                else colorArray = intArrayOf(selectedColor, selectedColor, selectedColor)

                // All three stops hold the same colour, so the fill is uniform; only the colour
                // array needs to change to show a gradient.
                fillPaint.setShader(LinearGradient((offsetX + size).toFloat(), offsetY.toFloat(), offsetX.toFloat(), (offsetY + size).toFloat(), colorArray, floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.REPEAT))
                fillPaint.style = Paint.Style.FILL
                fillPaint.flags = Paint.ANTI_ALIAS_FLAG

                val inset = resources.getDimensionPixelSize(R.dimen.cell_border_stroke).toFloat()
                val roundRectRadius = resources.getDimensionPixelSize(R.dimen.cell_border_radius).toFloat()
                // Inset by the stroke width on every side; size 100 with inset 2 gives a rect from
                // 2 to 98.
                var rectF = RectF(inset, inset, size.toFloat() - inset, size.toFloat() - inset)
                bitmapCanvas.drawRoundRect(rectF, roundRectRadius, roundRectRadius, fillPaint)
            }

            //draw text into canvas
            if (element.isNotEmpty() || hint.isNotEmpty()) {
                // The element wins over the hint for the text, yet a non-empty hint still selects
                // the hint colour below.
                val text = if (element.isNotEmpty()) element else hint
                // Text scales with the cell; size 100 gives about 58.8 px.
                val textSize = size / 1.7f
                val typeFace = ResourcesCompat.getFont(context, R.font.chemdoodle)
                textPaint.typeface = typeFace
                textPaint.textSize = textSize
                textPaint.isFakeBoldText = true
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                if (hint.isNotEmpty()) textPaint.color = hintTextColor
                else textPaint.color = if (isOnBoard) onBoardTextColor else textColor
                textPaint.textAlign = Paint.Align.CENTER

                //vertically center the text using its measured bounds
                val textHeightWithoutWhiteSpace = textBounds.bottom - textBounds.top
                // Size 100 with text height 40 gives difference 30 and baseline 70.
                val difference = (size - textHeightWithoutWhiteSpace) / 2
                val y = Math.round((size - difference).toFloat())
                val chars = text.toCharArray()
                val correctionFactor = 0.98f
                // Dividing by 0.98 moves the baseline down about 2%, 70 to about 71.4; x is the
                // centre because the paint aligns to centre.
                bitmapCanvas.drawText(chars, 0, text.length, size / 2.toFloat(), y/correctionFactor, textPaint)
            }
            return elementBitmap
        }

    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
    }

    fun setIsOnBoard(isOnBoard: Boolean) {
        this.isOnBoard = isOnBoard
    }

    /**
     * Draw method draws bitmap into view using set coordinates
     *
     * @param canvas canvas to be drawn
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The bitmap is rebuilt on each draw pass.
        val d: Drawable = BitmapDrawable(resources, elementBitmap)
        d.setBounds(offsetX, offsetY, offsetX + size, offsetY + size)
        d.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Always square at the current size, whatever the parent's measure specs ask.
        this.setMeasuredDimension(size, size)
    }
}
