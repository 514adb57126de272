package ru.bribevia.app

/**
 * Message-only exception. Being private, it is visible only inside this file.
 */
private class PhotoProblem(message: String) : Exception(message)
