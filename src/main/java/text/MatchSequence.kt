package text

// Stands for kotlin.text.DelimitedRangesSequence (not public in kotlin-stdlib): the ranges of input
// between the delimiters that finder reports as (index, length), searching from the start. A limit
// above 0 caps the number of ranges; the last one then takes the rest of the input.
class MatchSequence(
    val input: CharSequence,
    val limit: Int,
    val finder: (CharSequence, Int) -> Pair<Int, Int>?,
) : Sequence<IntRange> {

    override fun iterator(): Iterator<IntRange> = MatchRangeIterator(this)
}
