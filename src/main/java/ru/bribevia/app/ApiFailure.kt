/*
 * Holds an HTTP status, an API error code and a user-facing message.
 */
package ru.bribevia.app

class ApiFailure(val status: Int, val code: String, message: String) : Exception(message)
