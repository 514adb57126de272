package ru.bribevia.app

import java.io.File

/**
 * Starts stubs/server.py once per test JVM on a free port and points `bribevia.server` at it. Its
 * request log goes to target/stub-server-tests.log: a pipe that nobody reads would fill and stall it.
 */
object StubServer {
    val origin: String by lazy {
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .directory(File(System.getProperty("user.dir")))
            .redirectError(File(System.getProperty("user.dir"), "target/stub-server-tests.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        val origin = Regex("http://[0-9.]+:[0-9]+").find(line)?.value ?: error("stub server: $line")
        System.setProperty("bribevia.server", origin)
        origin
    }
}
