/*
 * Lazily walks a chain of values from SequenceSource: start() gives the first, next(previous)
 * gives each later one, and null ends it. state is -2 before start, -1 after an item is handed
 * out, 1 when an item is ready, and 0 when finished.
 */
package sequences

internal class IndexedCollection(private val source: SequenceSource) : Iterator<Any?> {

    private var nextItem: Any? = null

    private var state = -2

    private fun advance() {
        val result = if (state == -2) this.source.start() else this.source.next(nextItem!!)
        this.nextItem = result
        this.state = if (result == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (this.state < 0) {
            advance()
        }
        return this.state == 1
    }

    override fun next(): Any? {
        if (this.state < 0) {
            advance()
        }
        if (this.state == 0) {
            throw NoSuchElementException()
        }
        // The item is kept: the following value is computed from it.
        val result = nextItem
        this.state = -1
        return result
    }
}
