/*
 * Tests a lesson-scheduling service in two ways: by calling execute directly, and over TCP through
 * startServer, main and serverTest. exchange frames each request as a 4-byte length followed by
 * the body, then reads the reply until the server closes the socket. assertSchedule and
 * assertError parse the replies as JSON, so the order of object keys does not matter. The main
 * test sends System.out to a buffer and polls that buffer for printed replies. It also acts as a
 * fake server that sends each reply in two writes.
 */
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LessonScheduleTest {

    /**
     * Port 0 lets the OS choose a free port. The socket is closed at once so the code under test
     * can bind that port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Sends one framed request to 127.0.0.1 and returns every byte up to the server's close. */
    private fun exchange(port: Int, len: Int, body: ByteArray = ByteArray(0)): String {
        // Tries up to 100 connects, 100 ms apart, which is about 10 seconds, because the server
        // thread may not be listening yet. If all of them fail, the final connect lets its
        // exception reach the test.
        val socket = (1..100).firstNotNullOfOrNull {
            runCatching { Socket("127.0.0.1", port) }.getOrElse { Thread.sleep(100); null }
        } ?: Socket("127.0.0.1", port)
        return socket.use {
            it.soTimeout = 10000
            // ByteBuffer is big-endian by default. len is passed apart from body so a test can
            // send a length that matches no body, such as -1 or 0 with nothing after it.
            it.getOutputStream().write(ByteBuffer.allocate(4 + body.size).putInt(len).put(body).array())
            // readBytes returns only when the server closes the stream, or fails when the
            // 10-second timeout runs out.
            String(it.getInputStream().readBytes())
        }
    }

    private fun assertSchedule(input: String, list: String, statistics: String) {
        val reply = JSONObject(execute(input))
        assertEquals(0, reply.getInt("code"))
        assertEquals("success", reply.getString("message"))
        // Lists are compared in order, so the expected class order and member order are both
        // checked.
        assertEquals(JSONArray(list).toList(), reply.getJSONObject("data").getJSONArray("list").toList())
        assertEquals(JSONObject(statistics).toMap(), reply.getJSONObject("data").getJSONObject("statistics").toMap())
    }

    private fun assertError(input: String, message: String) {
        // JSONObject.toMap turns JSONObject.NULL into a Kotlin null, so this single map checks
        // code 1, null data and the exact message.
        assertEquals(mapOf("code" to 1, "data" to null, "message" to message), JSONObject(execute(input)).toMap())
    }

    @Test
    fun mainRunsServerAndLoadTestClient() {
        val captured = ByteArrayOutputStream()
        val out = System.out
        // autoflush is on, so each printed line reaches captured without waiting for an explicit
        // flush.
        System.setOut(PrintStream(captured, true))
        try {
            // This is a daemon thread, so a server that never stops does not keep the test JVM
            // alive.
            thread(isDaemon = true) { main(arrayOf(freePort().toString())) }
            // Counts captured lines that contain the quoted key, polling every 200 ms for up to 60
            // s. It returns the count even after the deadline, so assertEquals shows how short it
            // fell.
            fun statistics(key: String): Int {
                val deadline = System.currentTimeMillis() + 60000
                fun count() = captured.toString().lines().count { "\"$key\"" in it }
                while (count() < 100 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(200)
                }
                return count()
            }
            assertEquals(100, statistics("reduplicateStudent"))
            assertTrue("Version:1.3" in captured.toString())

            // Each reply reaches the client in two parts and is still read whole.
            ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
                server.soTimeout = 10000
                // serverTest is aimed at this fake server, and each of its 100 connections is
                // accepted in turn.
                thread(isDaemon = true) { serverTest(server.localPort) }
                repeat(100) {
                    server.accept().use {
                        val input = DataInputStream(it.getInputStream())
                        // Reads the 4-byte length, then reads and throws away exactly that many
                        // body bytes.
                        input.readFully(ByteArray(input.readInt()))
                        it.getOutputStream().write("""{"data":{"statistics":{"split":""".toByteArray())
                        // The pause makes it likely the client sees two separate reads. The JSON
                        // is only valid once both parts are joined, so printing "split" 100 times
                        // shows the whole reply was read.
                        Thread.sleep(20)
                        it.getOutputStream().write("1}}}".toByteArray())
                    }
                }
            }
            assertEquals(100, statistics("split"))
        } finally {
            System.setOut(out)
        }
    }

    @Test
    fun protocol() {
        val port = freePort()
        thread(isDaemon = true) { startServer(port) }
        val body = """{"max":2,"min":1,"teacher":[1,2],"student":[[5,"s",1,[1]],[6,"s",1,[]],[7,"s",2,[2]]]}"""
        // A reply over TCP must equal, as a string, what execute returns for the same body.
        assertEquals(execute(body), exchange(port, body.toByteArray().size, body.toByteArray()))
        assertEquals(
            mapOf("code" to 1, "data" to null, "message" to "illegal args: len(-1) <0"),
            JSONObject(exchange(port, -1)).toMap()
        )
        // A length of 0 is expected to produce no reply bytes, only a close.
        assertEquals("", exchange(port, 0))
    }

    @Test
    fun inputRows() {
        // A repeated id, a hope naming only an unknown teacher (miss), hopes that are only 0 (random),
        // string ids, teacher 0 ignored; random students join the first class of their level with room.
        assertSchedule(
            """{"max":5,"min":0,"teacher":[1,"2",0,1],"student":[[10,"math",1,[1]],[10,"math",1,[2]],
                ["11","math",1,[9]],[12,"math",1,[0]],[13,"math",1,[0,"2"]]]}""",
            """[[1,"math","1",[10,11,12]],[2,"math","1",[13]]]""",
            """{"random":1,"hit":2,"scheduled":4,"unScheduled":0,"reduplicateStudent":1,"room":{"1":1,"3":1},"miss":1}"""
        )
    }

    /**
     * hit is 6 here: 80, 81, 82 and 86 land with teacher 1, and 83 and 84 with teacher 2. 85
     * counts as miss and 87 as random.
     */
    @Test
    fun greedyChoice() {
        // Teacher 1 (4 wishes) goes before teacher 2, whose level 2 (2 wishes) then beats its level 1;
        // 85 loses its only hope and fills teacher 1, and free teacher 3 takes the new level 3.
        assertSchedule(
            """{"max":5,"min":0,"teacher":[1,2,3],"student":[[80,"s",1,[1,2]],[81,"s",1,[1,2]],[82,"s",1,[1]],
                [86,"s",1,[1]],[85,"s",1,[2]],[83,"s",2,[2]],[84,"s",2,[2]],[87,"s",3,[]]]}""",
            """[[1,"s","1",[82,86,80,81,85]],[2,"s","2",[83,84]],[3,"s","3",[87]]]""",
            """{"random":1,"hit":6,"scheduled":8,"unScheduled":0,"reduplicateStudent":0,"room":{"1":1,"2":1,"5":1},"miss":1}"""
        )
        // Only max students are taken, fewest hopes first; 60 falls back to its other hope.
        assertSchedule(
            """{"max":1,"min":0,"teacher":[1,2],"student":[[60,"s",1,[1,2]],[61,"s",1,[1]]]}""",
            """[[1,"s","1",[61]],[2,"s","1",[60]]]""",
            """{"random":0,"hit":2,"scheduled":2,"unScheduled":0,"reduplicateStudent":0,"room":{"1":2},"miss":0}"""
        )
    }

    @Test
    fun balancingAndLeftovers() {
        // Classes of 5, 4 and 1 end as 5 and 5; the emptied teacher 3 is freed and takes leftover 401.
        assertSchedule(
            """{"max":5,"min":3,"teacher":[1,2,3],"student":[[101,"s",1,[1]],[102,"s",1,[1]],[103,"s",1,[1]],
                [104,"s",1,[1]],[105,"s",1,[1]],[201,"s",1,[2]],[202,"s",1,[2]],[203,"s",1,[2]],[204,"s",1,[2]],
                [301,"s",1,[3]],[401,"s",2,[]]]}""",
            """[[1,"s","1",[101,102,103,104,105]],[2,"s","1",[201,202,203,204,301]],[3,"s","2",[401]]]""",
            """{"random":1,"hit":10,"scheduled":11,"unScheduled":0,"reduplicateStudent":0,"room":{"1":1,"5":2},"miss":0}"""
        )
        // No free teacher is left: leftovers come in chunks of max, -1 for at least min and -2 below.
        assertSchedule(
            """{"max":2,"min":2,"teacher":[1],"student":[[1,"s",1,[1]],[2,"s",1,[1]],[11,"s",2,[]],[12,"s",2,[]],
                [13,"s",2,[]],[21,"s",3,[]],[22,"s",3,[]]]}""",
            """[[1,"s","1",[1,2]],[-1,"s","2",[11,12]],[-2,"s","2",[13]],[-1,"s","3",[21,22]]]""",
            """{"random":5,"hit":2,"scheduled":2,"unScheduled":5,"reduplicateStudent":0,"room":{"2":1},"miss":0}"""
        )
    }

    @Test
    fun errors() {
        // max smaller than min, negative min and zero max are each rejected with the same message
        // pattern.
        assertError("""{"max":1,"min":2,"teacher":[],"student":[]}""", "illegal args: max(1), min(2)")
        assertError("""{"max":1,"min":-1,"teacher":[],"student":[]}""", "illegal args: max(1), min(-1)")
        assertError("""{"max":0,"min":0,"teacher":[],"student":[]}""", "illegal args: max(0), min(0)")
        // The expected text is taken from org.json's own parse error, so the test does not
        // hard-code that library's wording.
        assertError("""{"max":1,""", runCatching { JSONObject("""{"max":1,""") }.exceptionOrNull()!!.message!!)
        // A missing student key is expected to come back as org.json's not-found message.
        assertError("""{"max":1,"min":0,"teacher":[]}""", "JSONObject[\"student\"] not found.")
    }
}
