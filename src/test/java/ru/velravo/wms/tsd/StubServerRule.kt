/*
 * Before each test, the rule takes a free port, starts the stub script on it and waits for the
 * script's first output line. After the test, it stops the process.
 */
package ru.velravo.wms.tsd

import java.net.ServerSocket
import org.junit.rules.ExternalResource

/** Runs the WMS server replacement (stubs/wms_server.py) on a free local port for one test. */
class StubServerRule : ExternalResource() {
    private lateinit var process: Process
    lateinit var url: String
        private set

    override fun before() {
        val port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder("python3", "stubs/wms_server.py", port.toString()).redirectErrorStream(true).start()
        val firstLine = process.inputStream.bufferedReader().readLine()
        // readLine blocks until the script prints; a missing or different first line fails setup
        // before the test runs.
        check(firstLine?.contains("listening") == true) { "stub server did not start: $firstLine" }
        url = "http://127.0.0.1:$port"
    }

    override fun after() {
        process.destroy()
    }
}
