/*
 * Immutable value holding a position, index, visited count, two flags and nickname.
 */
package ru.bribevia.app

data class Leader(val position: Int, val index: Int, val visited: Int, val you: Boolean, val author: Boolean, val nickname: String)
