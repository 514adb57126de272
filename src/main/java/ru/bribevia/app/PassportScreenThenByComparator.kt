/*
 * Runs the wrapped comparator first, and only on a tie falls back to comparing the names of both
 * values cast to Entry.
 */
package ru.bribevia.app

private class PassportScreenThenByComparator<T>(
    private val thenByComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = thenByComparator.compare(a, b)
        if (result != 0) return result
        val left = a as Entry
        val right = b as Entry
        return compareValues(left.name, right.name)
    }
}
