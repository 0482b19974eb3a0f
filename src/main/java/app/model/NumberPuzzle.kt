/*
 * Models a puzzle in which numbers and operators are combined into equations that reach a target
 * value. A puzzle is either read from JSON by loadFromJsonObject or built by generateGame, which
 * picks a target and numbers, shuffles numbers and operators, and then lets searchSolutions try
 * sequences that addSolution records whenever evaluate reaches the target. The player's answers
 * are kept in responses and extraResponses, and hints in hints. matchesSolution, containsResponse,
 * isFinished and nextHint compare these lists against solutions. xSize follows the solution count
 * and ySize the equation width, and isInvalid rejects a puzzle where either is below one.
 */
package app.model

import android.text.TextUtils
import app.ads.AppAnalytics
import app.ads.GameStore
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class NumberPuzzle {
    var xSize=0
    /**
     * Column count. updateYSize only ever raises it to the length of the longest recorded
     * equation.
     */
    var ySize=0
    var numbers=ArrayList<String>()
    var operators=ArrayList<String>()
    var target=""
    /**
     * addSolution and searchSolutions stop adding once this holds as many entries as numbers.
     */
    var solutions= ArrayList<Solution>()
    private var sizeLimit=10
    private var startTime=System.currentTimeMillis()
    /**
     * Answers that match a solution. isFinished compares only the sizes of this list and
     * solutions.
     */
    val responses=ArrayList<EntryRef>()
    val extraResponses=ArrayList<EntryRef>()
    private val operatorSymbols= arrayListOf("+", "-", "+", "-", "+", "-", "+", "-")
    /**
     * Hints already handed out by nextHint, used so that the same hint is not returned twice.
     */
    val hints=ArrayList<Hint>()

    constructor()

    constructor(maxValue:Int) {
        generateRandomGame(maxValue)
    }

    /**
     * An empty string gives a fresh level-1 game, and any other text is parsed as JSON.
     */
    constructor(jsonStr:String){
        if(TextUtils.isEmpty(jsonStr)) {
           generateGame(GameStore.helper.getLevelLength(1), GameStore.helper.buildOperatorString(1, false))
        }else
            loadJson(jsonStr)
    }

    constructor(maxValue:Int, operators:String){
        generateGame(maxValue,operators)
    }

    /**
     * Only grows ySize and never shrinks it, so removing a long solution would leave the width
     * unchanged.
     */
    private fun updateYSize(){
        solutions.forEach {
            if(ySize<it.equation.list.size)
                ySize=it.equation.list.size
        }
    }

    /**
     * A malformed string makes the org.json JSONObject constructor throw JSONException before any
     * field is touched.
     */
    fun loadJson(jsonString:String){
        loadFromJsonObject(JSONObject(jsonString))
    }


    /**
     * Every list is cleared first, so a reload replaces the puzzle instead of merging into it.
     * Each array is fetched with getString and parsed again, and each element is converted with
     * toString, so a stored 5 becomes "5".
     */
    fun loadFromJsonObject(jsonObject:JSONObject){
        xSize=jsonObject.getInt("xSize")
        ySize=jsonObject.getInt("ySize")
        numbers.clear()
        operators.clear()
        solutions.clear()
        responses.clear()
        extraResponses.clear()
        hints.clear()
        var jsonArr= JSONArray(jsonObject.getString("numbers"))
        if(jsonArr.length()>0) {
            val size = jsonArr.length() - 1
            for (i in 0..size) {
                numbers.add(jsonArr.get(i).toString())
            }
        }
        jsonArr= JSONArray(jsonObject.getString("operators"))
        if(jsonArr.length()>0) {
            val size = jsonArr.length() - 1
            for (i in 0..size) {
                operators.add(jsonArr.get(i).toString())
            }
        }
        // The target comes from the singular key "solution", while the equations come from
        // "solutions".
        target=jsonObject.getString("solution")
        jsonArr= JSONArray(jsonObject.getString("solutions"))
        if(jsonArr.length()>0) {
            val size = jsonArr.length() - 1
            for (i in 0..size) {
                solutions.add(Solution(JSONObject(jsonArr.get(i).toString())))
            }
        }
        // The optional keys are detected by searching the serialized object for the quoted key
        // name, so older JSON without responses, extraResponses or hints still loads.
        if(jsonObject.toString().contains("\"responses\"")) {
            jsonArr = JSONArray(jsonObject.getString("responses"))
            if (jsonArr.length() > 0) {
                val size = jsonArr.length() - 1
                for (i in 0..size) {
                    if (jsonArr.get(i) != null)
                        responses.add(EntryRef(JSONArray(jsonArr.get(i).toString())))
                }
            }
        }
        if(jsonObject.toString().contains("\"extraResponses\"")) {
            jsonArr = JSONArray(jsonObject.getString("extraResponses"))
            if (jsonArr.length() > 0) {
                val size = jsonArr.length() - 1
                for (i in 0..size) {
                    extraResponses.add(EntryRef(JSONArray(jsonArr.get(i).toString())))
                }
            }
        }
        if(jsonObject.toString().contains("\"hints\"")) {
            jsonArr = JSONArray(jsonObject.getString("hints"))
            if (jsonArr.length() > 0) {
                val size = jsonArr.length() - 1
                for (i in 0..size) {
                    hints.add(Hint(JSONObject(jsonArr.get(i).toString())))
                }
            }
        }
    }



    /**
     * Compact debug text with quotes and commas stripped from the lists, so numbers ["5","7"]
     * appear as "n:[57]". No separator is written between the target and "n:".
     */
    fun describe():String{
        return "xS"+xSize+" yS"+ySize+" s:"+target+"n:"+formatList(numbers).replace("\"","").replace(",","")+"o:"+formatList(operators).replace("\"","").replace(",","")+"s: "+solutions
    }

    /**
     * Writes the keys loadFromJsonObject reads, but leaves out responses, extraResponses and
     * hints. The solutions are written through the list's toString, which calls each Solution's
     * toString.
     */
    fun toPuzzleJson():String{
        return "{ \"xSize\":$xSize, \"ySize\":$ySize, \n\"solution\":\"$target\",\n\"numbers\":${formatList(numbers)}, \n\"operators\":${formatList(operators)}, \n\"solutions\":${solutions}}"
    }

    /**
     * Wraps each item in quotes as it is, without escaping, and joins the items with commas. For
     * example, ["+","-"] gives ["+","-"], and an empty list gives [].
     */
    fun formatList(arrayOfString:ArrayList<String>):String{
        var string="["
        arrayOfString.forEach {
            if(string.length>1)
                string+=","
            string+="\""+it+"\""
        }
        string+="]"
        return string
    }

    /**
     * An equation equal (per EntryRef equality) to a recorded one is ignored. Otherwise it goes
     * into row solutions.size, from column 0 to its last index. xSize becomes the new count. A
     * logging failure is caught, so it cannot stop the solution being added.
     */
    fun addSolution(solution:ArrayList<String>){
        for( sol in solutions)
            if(sol.equation==EntryRef(solution))
                return
        if(solutions.size<numbers.size) {
            xSize = solutions.size+1
            val sol = Solution(Point(solutions.size, 0), Point(solutions.size, solution.size-1), EntryRef(solution))
            solutions.add(sol)
            try {
                 AppAnalytics.helper.logInfo("Count:${solutions.size}_newSol addded:$solution")
            } catch (e: Exception) {
                e.printStackTrace()
           AppAnalytics.helper.logException(e)
            }

            updateYSize()
        }
    }

    /**
     * For example, maxValue 4 asks the helper for level length 5 and for an operator string at
     * level 3.
     */
    fun generateRandomGame(maxValue:Int):Int{
        val level = GameStore.helper.getLevelLength(maxValue + 1)
        val op = GameStore.helper.buildOperatorString(maxValue / 2 + 1, false)
        return generateGame(level, op)
    }

    /**
     * Appends to numbers and operators without clearing them, so it expects a fresh puzzle, as the
     * constructors provide. It returns how many solutions it found.
     */
    fun generateGame(maxValue:Int, operatorsStr:String):Int{
         AppAnalytics.helper.logInfo("****************************** NEW game: maxValue:$maxValue operatorsStr:$operatorsStr")
        val r=Random
        // This shadows the parameter; with an input of 20 the target lands in 12..23, always 8
        // below to 3 above the input, and never below 7 (an input of 12 gives 7..15), since the
        // number loop below can't fill a smaller target.
        val maxValue=r.nextInt(maxOf(maxValue-12,3),maxValue)+4
        // Width of the equation grid: the number of operators plus 3.
        ySize=operatorsStr.length+3
        target =""+maxValue
        // num1 and num2 always sum to the target, e.g. 12 gives num1 in 2..8.
        var num1=r.nextInt(2,(maxValue*2)/3+1)
        var num2=maxValue-num1
        numbers.add(""+num1)
        numbers.add(""+num2)
        // The smaller of the two numbers added last; it limits the range of each new random value.
        var minNum = minOf(numbers[numbers.size - 1].toInt(), numbers[numbers.size - 2].toInt())
        // nextInt excludes its upper bound. With target 12 and minNum 4, num3 lies in 1..7.
        var num3=r.nextInt(1,maxValue-minNum)
        numbers.add(""+num3)
        val operatorsCount = operatorsStr.length
        var id = 2
        // retries until a new positive number has been added for each further operator
        while (id <= operatorsCount) {
            // Uses the num3 drawn on the previous pass: target 12, minNum 4 and num3 5 give 3,
            // which is added only if "3" is not already present. Numbers end up with
            // operatorsCount + 2 entries when there are at least two operators.
            val number = ((maxValue - minNum) - num3)
            num3 = r.nextInt(1, maxValue - minNum)
             AppAnalytics.helper.logInfo("minNum:$minNum numbers are:$numbers")
             AppAnalytics.helper.logInfo("result: $maxValue id:$id  number:$number")
            if (number > 0 && !numbers.contains("" + number)) {
                numbers.add("" + number)
                minNum = minOf(numbers[numbers.size - 1].toInt(), numbers[numbers.size - 2].toInt())
                id++
            }
        }
         AppAnalytics.helper.logInfo("numbers before:$numbers")
        // Partial shuffle that swaps each of the first size/3+1 slots with a random slot from
        // size/3 onward. With 5 numbers, slots 0 and 1 are swapped with slots from 1 to 4.
        for(i in 0..(numbers.size/3)){
            var rand= r.nextInt(numbers.size/3, numbers.size)
            var item=numbers[i]
            numbers[i]=numbers[rand]
            numbers[rand]=item
        }
         AppAnalytics.helper.logInfo("numbers after:$numbers")
        for(i in 0 until operatorsStr.length){
            operators.add(""+operatorsStr.get(i))
        }
         AppAnalytics.helper.logInfo("operatorsStr:${operatorsStr}operators:$operators")
        // Two or fewer operators keep the order of operatorsStr.
        if(operators.size>2)
        for(i in 0..(operators.size/3)){
            val rand= r.nextInt(operators.size/3,operators.size)
            val item=operators[i]
            operators[i]=operators[rand]
            operators[rand]=item
        }
         AppAnalytics.helper.logInfo("operators after:$operators")
        // Each number is tried in turn as the first term, with the other numbers and every
        // operator left to choose from.
        for (i in numbers.indices) {
            val tempNums = numbers.clone() as ArrayList<String>
            tempNums.removeAt(i)
            val tempOp = operators.clone() as ArrayList<String>
            searchSolutions(numbers[i], tempNums, tempOp, ArrayList())
        }
        // One grid row per solution, as addSolution keeps it.
        xSize = solutions.size
         AppAnalytics.helper.logInfo("END solutions size:${solutions.size}")
        return solutions.size
    }

    /**
     * True when no stored response matchesSolution this solution.
     */
    fun isUnanswered(solution: Solution): Boolean{
        var unanswered=true
        for(resp in responses)
            if(matchesSolution(solution,resp.list)) {
                 AppAnalytics.helper.logInfo("sol:$solution  resp:$resp")
                unanswered=false
                break
            }
        return unanswered
    }

    /**
     * Returns an empty Solution instead of null when nothing matches, which is what hasSolution
     * tests for.
     */
    fun findSolution(solution: ArrayList<String>):Solution{
        for(item in solutions){
            if(matchesSolution(item,solution)){
                 AppAnalytics.helper.logInfo("Solution found:$item")
                return item
            }
        }
        return Solution()
    }

    fun hasSolution(solution: ArrayList<String>):Boolean{
        return findSolution(solution).isEquationEmpty().not()
    }

    /**
     * Depth-first search that appends one operator and one number at a time to the equation built
     * so far. The first pair reaching the target is recorded, and the rest of this level is
     * skipped, though calling levels keep searching. Recursion continues only while more than two
     * numbers and more than one operator remain. Recursive calls pass "" so nothing is prepended,
     * and each call works on clones, so sibling branches do not share state.
     */
    fun searchSolutions(firstNum: String, numbs: ArrayList<String>, oprts: ArrayList<String>,sol: ArrayList<String>){
        if(solutions.size<numbers.size) {
            if (firstNum.isNotEmpty())
                sol.add(firstNum)
            for (index in numbs.indices) {
                for (index2 in oprts.indices) {
                    val newSol = sol.clone() as ArrayList<String>
                    newSol.add(oprts[index2])
                    newSol.add(numbs[index])
                    if (evaluatesToTarget(newSol)) {
                        addSolution(newSol)
                        return
                    } else {
                        if (numbs.size > 2 && oprts.size > 1) {
                            val remainingNumbers = numbs.clone() as ArrayList<String>
                            remainingNumbers.removeAt(index)
                            val remainingOperators = oprts.clone() as ArrayList<String>
                            remainingOperators.removeAt(index2)
                            searchSolutions("", remainingNumbers, remainingOperators, newSol.clone() as ArrayList<String>)
                        }
                    }
                }
            }
        }
    }



    /**
     * target is parsed again on every call.
     */
    fun evaluatesToTarget(equation:ArrayList<String>): Boolean {
        return target.toInt() == evaluate(equation)
    }

    /**
     * Same layout as toPuzzleJson, plus responses, extraResponses and hints.
     */
    override fun toString(): String {
        return "{ \"xSize\":$xSize, \"ySize\":$ySize, \n\"solution\":\"$target\",\n\"numbers\":${formatList(numbers)}, \n\"operators\":${formatList(operators)}, \n\"solutions\":${solutions}, \n \"responses\":$responses, \n\"extraResponses\":$extraResponses, \n \"hints\":${hints}}"
    }

    fun addResponse(solution:ArrayList<String>){
        responses.add(EntryRef(solution))
    }

    /**
     * Every entry must occur in the text. Each ",entry," is then removed, one occurrence per
     * entry, so repeated entries such as the two "+" in 1 + 4 + 6 are matched one by one. It
     * matches only when nothing is left.
     */
    fun matchesSolution(sol: Solution, solution:ArrayList<String>):Boolean{
        // The text format comes from EntryRef, and the removal depends on each entry appearing
        // wrapped in commas there.
        var copyOfSol=sol.equation.text
        for(item in solution){
            if(copyOfSol.contains(item)) {
                copyOfSol=copyOfSol.replaceFirst(",$item,","")
            }else{
                return false
            }
        }
        return copyOfSol.isEmpty()
    }

    /**
     * Applies the same consuming match to each response and returns true at the first one left
     * empty. With no responses, copyOfSol stays "a", so the result is false.
     */
    fun containsResponse(solution:ArrayList<String>):Boolean{
        var copyOfSol="a"
        for(response in responses){
            copyOfSol=response.text
            AppAnalytics.helper.logInfo("containsResult copyOfSol Start:${copyOfSol}")
            for(item in solution){
                if(copyOfSol.contains(item)) {
                    copyOfSol=copyOfSol.replaceFirst(",$item,","")
                     AppAnalytics.helper.logInfo("copyOfSol:$copyOfSol item replaced:$item")
                }else{
                    // Leaves the text non-empty, so this response fails and the loop moves on to
                    // the next one.
                    break
                }
            }
            if(copyOfSol.isEmpty())
                return true
        }
        return copyOfSol.isEmpty()
    }

    fun isFinished():Boolean{
         AppAnalytics.helper.logInfo("isFinished: responses.size:${responses.size} solutions.size:${solutions.size}")
        return responses.size == solutions.size
    }

    /**
     * Same matching as containsResponse, but checked against extraResponses.
     */
    fun containsExtraResponse(solution:ArrayList<String>):Boolean{
        var copyOfSol="a"
        for(response in extraResponses){
            copyOfSol=response.text
            AppAnalytics.helper.logInfo("containsExtra copyOfSol Start:${copyOfSol}")
            for(item in solution){
                if(copyOfSol.contains(item)) {
                    copyOfSol=copyOfSol.replaceFirst(",$item,","")
                     AppAnalytics.helper.logInfo("copyOfSol:$copyOfSol item replaced:$item")
                }else{
                    break
                }
            }
            AppAnalytics.helper.logInfo("copyOfSol End1:$copyOfSol")
            if(copyOfSol.isEmpty())
                return true
        }
         AppAnalytics.helper.logInfo("copyOfSol End2:$copyOfSol")
        return copyOfSol.isEmpty()
    }


    fun addExtraResponse(equation:EntryRef){
        extraResponses.add(equation)
    }

    fun isInvalid():Boolean{
        return xSize<1||ySize<1
    }

    /**
     * Each extra response goes on its own line, with every entry followed by a space. [1,+,2] then
     * [3] gives "1 + 2  \n3 ".
     */
    fun extraResponsesText():String{
        var text=""
        for(b in extraResponses){
            if(text.isNotEmpty())
                text+=" \n"
            for(entry in b.list){
                text+="$entry "
            }
        }
        return text
    }

    /**
     * With no responses yet, walks the solutions row by row and entry by entry, and returns the
     * first Hint(entry, Point(row, column)) not already in hints. Otherwise it looks only at
     * unanswered solutions, and moves to the next one when all of a solution's entries were
     * already hinted. Any hint returned non-empty is stored in hints. An empty Hint means nothing
     * is left to reveal.
     */
    fun nextHint():Hint{
        var nextHint= Hint()
         if(responses.isEmpty()) {
             var i = 0
             var j = 0
             do {
                 if (j >= solutions[i].equation.list.size) {
                     i++
                     if (i >= solutions.size)
                         return Hint()
                     j = 0
                 }
                 val entry = solutions[i].equation.list[j]
                 val pos = Point(i, j)
                 nextHint = Hint(entry, pos)
                 j++
             } while (hints.contains(nextHint))
             hints.add(nextHint)
             return nextHint
        }else{
            left@for (i in solutions.indices) {
                if(isUnanswered(solutions[i])){
                    var j = 0
                    do {
                        if (j >= solutions[i].equation.list.size) {
                            nextHint = Hint()
                            break
                        }
                        val entry = solutions[i].equation.list[j]
                        val pos = Point(i, j)
                        nextHint = Hint(entry, pos)
                        j++
                        if(j==solutions[i].equation.list.size+1){
                            nextHint= Hint()
                        }
                    } while (hints.contains(nextHint) && j <= solutions[i].equation.list.size)
                    if(nextHint.isEmpty().not()) {
                        hints.add(nextHint)
                        break@left
                    }
                }
            }
        }
        return nextHint
    }

    companion object {
        /**
         * Evaluates strictly left to right with integer arithmetic and no precedence: [2,+,3,*,4]
         * gives 20, and 7 / 2 gives 3. A number before any operator has been seen is skipped, so
         * [2,3] gives 2. An empty list gives 0.
         */
        fun evaluate(equation:ArrayList<String>): Int {
            var result = 0
            if(equation.isEmpty())
                return result
            result = equation[0].toInt()
            var operator = ""
            for (i in 1..(equation.size - 1)) {
                if ("+-/*".contains(equation[i])) {
                    operator = equation[i]
                } else if (Regex("-?\\d+(\\.\\d+)?").matches(equation[i])) {
                    val value = equation[i].toInt()
                    if (operator == "+") result += value
                    else if (operator == "-"||operator=="_") result -= value
                    else if (operator == "*") result *= value
                    else if (operator == "/") result /= value
                } else {
                    // Tokens that are neither an operator nor a number are logged and skipped, and
                    // the previous operator stays in effect.
                    AppAnalytics.helper.logInfo("unkown val:${equation[i]}")
                }
            }
            return result
        }
    }


}
