/*
 * Splits the sequence's input into the ranges between the matches its finder reports, one range at
 * a time. hasNext and next each compute at most one pending range through calcNext, tracked by
 * nextState: -1 unknown, 1 ready, 0 done. A negative nextSearchIndex marks that the final tail
 * range has already been produced.
 */
package text

internal class MatchRangeIterator(private val sequence: MatchSequence) : Iterator<IntRange> {

    private var nextState = -1

    private var nextItem: IntRange? = null

    private var nextSearchIndex: Int

    private var nextStartIndex: Int

    // Number of ranges produced so far, compared against the sequence's limit.
    private var nextEndIndex = 0

    init {
        nextStartIndex = 0.coerceIn(0, sequence.input.length)
        nextSearchIndex = nextStartIndex
    }

    private fun calcNext() {
        val input: CharSequence = sequence.input
        if (nextSearchIndex < 0) {
            this.nextState = 0
            this.nextItem = null
            return
        }
        val limit = sequence.limit
        // Once the limit is reached, or the search has passed the end, the rest of the input
        // becomes the last range. For example, limit 2 on "a,b,c" with a comma finder gives 0..0,
        // then 2..4.
        if (limit > 0 && ++nextEndIndex >= limit || nextSearchIndex > input.length) {
            this.nextItem = nextStartIndex..input.lastIndex
            this.nextSearchIndex = -1
        } else {
            val pairOrNull: Pair<Int, Int>? = sequence.finder(input, this.nextSearchIndex)
            if (pairOrNull == null) {
                this.nextItem = nextStartIndex..input.lastIndex
                this.nextSearchIndex = -1
            } else {
                val index = pairOrNull.first
                val length = pairOrNull.second
                // A match (index, length) closes the current range before it. For example, match
                // (3,2) after start 0 yields 0..2, and the next range starts at 5.
                this.nextItem = nextStartIndex until index
                this.nextStartIndex = index + length
                // An empty match must still move the search forward.
                this.nextSearchIndex = this.nextStartIndex + (if (length == 0) 1 else 0)
            }
        }
        this.nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            this.calcNext()
        }
        return (nextState == 1)
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            this.calcNext()
        }
        if (nextState == 0) throw NoSuchElementException()
        val result = this.nextItem as IntRange
        nextItem = null
        this.nextState = -1
        return result
    }
}
