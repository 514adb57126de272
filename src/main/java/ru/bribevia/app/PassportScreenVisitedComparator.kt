/*
 * Sorts entries whose id is in visited before the others; entries with equal visited status
 * compare as equal.
 */
package ru.bribevia.app

import kotlin.comparisons.compareValues

internal class PassportScreenVisitedComparator<T>(
    private val visited: Set<String?>,
) : Comparator<Entry> {
    override fun compare(left: Entry?, right: Entry?): Int {
        val leftResolved = left!!
        val rightResolved = right!!
        // The arguments are swapped: a visited left and an unvisited right give
        // compareValues(false, true) = -1, so left sorts first.
        return compareValues(
            visited.contains(rightResolved.id),
            visited.contains(leftResolved.id),
        )
    }
}
