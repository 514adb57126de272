package ru.bribevia.app

/**
 * One file for a multipart upload: its file name, its MIME type and its bytes.
 */
class UploadFile(val name: String, val mime: String, val bytes: ByteArray)
