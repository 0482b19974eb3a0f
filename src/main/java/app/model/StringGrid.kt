/*
 * Keeps a rows × cols grid of strings in one row-major list, with cell (r, c) at index r * cols +
 * c, so with cols 4, cell (1, 2) sits at index 6. After rows and cols are set, reset must run
 * before any cell is accessed.
 */
package app.model

class StringGrid {

    var rows: Int = 0
    var cols: Int = 0
    private val cells = ArrayList<String>()

    fun getCell(r: Int, c: Int): String {
        return cells[r * cols + c]
    }

    init {
        reset()
    }

    fun reset() {
        cells.clear()
        for (r in 1..rows)
            for (c in 1..cols)
                cells.add("")
    }

    fun setCell(r: Int, c: Int, value: String) {
        cells[r * cols + c] = value
    }
}
