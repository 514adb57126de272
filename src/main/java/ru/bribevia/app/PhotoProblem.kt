package ru.bribevia.app

/**
 * Message-only exception: its message is shown to the user as is.
 */
internal class PhotoProblem(message: String) : Exception(message)
