/*
 * Orders map entries by their AchievementProgress reached count, highest first, because compareTo
 * is called with the operands swapped.
 */
package ru.bribevia.app

private class PassportScreenSortedByReachedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = (a as Map.Entry<*, *>).value as AchievementProgress
        val right = (b as Map.Entry<*, *>).value as AchievementProgress
        return right.reached.compareTo(left.reached)
    }
}
