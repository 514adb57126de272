/*
 * Orders map entries by the left value of their AchievementProgress, smallest first; any other
 * element type fails the cast.
 */
package ru.bribevia.app

private class PassportScreenSortedByLeftComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = a as Map.Entry<*, *>
        val right = b as Map.Entry<*, *>
        return (left.value as AchievementProgress).left.compareTo((right.value as AchievementProgress).left)
    }
}
