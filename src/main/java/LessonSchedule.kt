/*
 * A TCP server that takes student and teacher data and assigns students to teachers' classes. Each
 * connection sends a 4-byte big-endian length and then that many bytes of JSON. A pool thread
 * passes the body through execute to schedule and writes back a JSON envelope, then closes the
 * socket, which marks the end of the reply. schedule groups students by (subject, grade) level and
 * fills classes greedily from students' teacher wish lists. It then places the remaining students,
 * evens out small classes and reports statistics with a class list. main first starts serverTest's
 * client thread, which sends random requests to the same port.
 */
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.text.SimpleDateFormat
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * Level indices come from positions in the level list and start at 0, so -1 never collides with a
 * real level.
 */
const val TEACHER_FREE_LEVEL = -1

/**
 * The port comes from the first argument, or 5000 if none is given; the test client thread starts
 * before the server binds.
 */
fun main(args: Array<String>) {
    var port = 5000
    if (args.isNotEmpty()) {
        port = args[0].toInt()
    }
    serverTest(port)
    startServer(port)
}

fun startServer(port: Int) {
    output("Init")
    output("Version:1.3")
    val cpu = Runtime.getRuntime().availableProcessors()
    output("ThreadPoolSize:$cpu")
    // The pool has one thread per processor and an unbounded queue, so extra connections wait in
    // the queue; allowCoreThreadTimeOut lets idle threads end after 60 s.
    val pool = ThreadPoolExecutor(
        cpu,
        cpu,
        60,
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    )
    pool.allowCoreThreadTimeOut(true)
    var server = ServerSocketChannel.open().apply {
        configureBlocking(true)
        bind(InetSocketAddress(port))
    }
    output("Listen on $port")
    // The loop ends only once the channel is no longer bound.
    while (server.socket().isBound) {
        val socket = try {
            server.accept()
        } catch (t: Throwable) {
            // A failed accept closes the channel and binds a new one on the same port, then goes
            // back to waiting.
            output("Accept Exception: ${t.message}")
            server.close()
            output("Restart Server")
            server = ServerSocketChannel.open().apply {
                configureBlocking(true)
                bind(InetSocketAddress(port))
            }
            output("Listen on $port")
            continue
        }
        output("Accept ${socket.socket().inetAddress.hostAddress}")
        pool.execute {
            try {
                var buffer = ByteBuffer.allocate(4)
                // The header is read with a 3 s timeout; false means the peer closed before
                // sending 4 bytes.
                if (!read(socket, buffer, 4, 3000)) {
                    //连接已关闭
                    return@execute
                }
                // This is an absolute read in the buffer's default big-endian order, so the
                // position that read left does not matter.
                val len = buffer.getInt(0)
                output("Len:$len")
                when {
                    // A negative length gets an error reply in the same envelope form as execute's
                    // failure case.
                    len < 0 -> socket.socket().getOutputStream().write(
                        JSONObject()
                            .put("code", 1)
                            .put("data", JSONObject.NULL)
                            .put("message", "illegal args: len($len) <0")
                            .toString().toByteArray()
                    )
                    // A zero length closes the socket without any reply.
                    len == 0 -> return@execute
                    else -> {
                        // The timeout grows with the body at len/10 ms, but is never under 3000
                        // ms; for example 100000 bytes allows 10000 ms. A null result (early end
                        // of stream) closes without reply, and a timeout throws into the catch
                        // below.
                        val body = readBody(socket, len, Math.max(len / 10, 3000)) ?: return@execute
                        socket.socket().getOutputStream().write(
                            execute(String(body, 0, len)).toByteArray()
                        )
                    }
                }
            } catch (t: Throwable) {
                output("Socket Exception: ${t.message}")
            } finally {
                socket.close()
            }
        }
    }
    server.close()
}

private fun readBody(socket: SocketChannel, len: Int, timeout: Int): ByteArray? {
    socket.socket().soTimeout = timeout
    val input = socket.socket().inputStream
    // The chunk is capped at 64 KiB, and each read asks for at most the remaining count, so no
    // bytes past the body are consumed.
    val chunk = ByteArray(minOf(len, 64 * 1024))
    val out = java.io.ByteArrayOutputStream(chunk.size)
    var remaining = len
    while (remaining > 0) {
        val n = input.read(chunk, 0, minOf(remaining, chunk.size))
        if (n <= 0) {
            return null
        }
        out.write(chunk, 0, n)
        remaining -= n
    }
    return out.toByteArray()
}

/**
 * Fills buffer from position 0 up to len and returns false if the stream ends or a read yields
 * nothing first.
 */
fun read(socket: SocketChannel, buffer: ByteBuffer, len: Int, timeout: Int = 0): Boolean {
    socket.socket().soTimeout = timeout
    // Reading through the socket's stream rather than the channel itself makes soTimeout apply; an
    // expired timeout throws SocketTimeoutException.
    val input = Channels.newChannel(socket.socket().inputStream)
    buffer.limit(len).position(0)
    while (buffer.position() < len) {
        if (input.read(buffer) <= 0) {
            return false
        }
    }
    return true
}

/**
 * Any exception from schedule, including JSON errors and the max/min check, becomes a code 1 reply
 * carrying its message.
 */
fun execute(data: String) = try {
    JSONObject()
        .put("code", 0)
        .put("message", "success")
        .put("data", schedule(data))
        .toString()
} catch (t: Throwable) {
    JSONObject()
        .put("code", 1)
        .put("message", t.message ?: "")
        .put("data", JSONObject.NULL)
        .toString()
}

/**
 * teacher-> JSON Int数组 教师标识 0将被忽略
 *
 * student-> //同studentId的数据将被舍弃
 *  studentId Int 学生标识
 *  subject Any 科目标识 按toString()区分
 *  grade Any 年级标识 按toString()区分
 *  teacherHopeList JSON Int数组 教师愿望单 0将被忽略
 *   teacherId Int 教师标识
 *
 * max Int 标准人数 需不小于1且不小于min
 * min Int 均衡人数 需不小于0
 */
fun schedule(data: String): JSONObject {
    //定义内部变量
    val level = ArrayList<Pair<String, String>>()
    // Keyed by teacher id; putIfAbsent below collapses duplicate ids to one Teacher.
    val teachers = HashMap<Int, Teacher>()
    // Students still waiting for a wished teacher; randomWish holds students with no usable wish.
    val nonRandomWish = HashMap<Int, Wish>()
    val randomWish = HashMap<Int, Wish>()
    // Maps teacherId to level index to a Rank that collects the students at that level who wish
    // for that teacher.
    val sorter = HashMap<Int, HashMap<Int, Rank>>()

    //定义统计参数
    var max = 0
    var min = 0
    // nonRandom is reported as hit, miss counts students whose wishes became unusable, and random
    // counts empty wish lists.
    var nonRandom = 0
    var miss = 0
    var random = 0
    var reduplicateStudent = 0

    //解析入参
    JSONObject(data).run {
        max = getInt("max")
        min = getInt("min")

        //验证入参
        if (max >= min && min >= 0 && max >= 1) {
            //构建教师数据
            getJSONArray("teacher").map { it as? Int ?: (it as String).toInt() }.filter { it != 0 }.forEach {
                teachers.putIfAbsent(it, Teacher(it))
            }

            //构建学生数据
            getJSONArray("student").map { (it as JSONArray) }.forEach student@{
                // The first entry for a studentId wins, and later duplicates only raise
                // reduplicateStudent.
                val key = it.getInt(0)
                if (nonRandomWish.containsKey(key) || randomWish.containsKey(key)) {
                    reduplicateStudent++
                    return@student
                }

                // A level is the index of the (subject, grade) pair in first-seen order; for
                // example (1,2),(3,4),(1,2) get 0, 1, 0. The index is later used to write subject
                // and grade back out.
                val value = level.run {
                    val value = Pair(it[1].toString(), it[2].toString())
                    if (!contains(value)) {
                        add(value)
                    }
                    indexOf(value)
                }
                val student = Wish(key, value)

                //数据缺失分支1
                //愿望单为空
                it.getJSONArray(3)
                    .map { it as? Int ?: (it as String).toInt() }
                    .filter { it != 0 }
                    .forEach { student.hopes.add(it) }

                if (student.hopes.isEmpty()) {
                    random++  //随机班统计
                    randomWish[key] = student
                    return@student
                }

                //数据缺失分支2
                //移除不存在的愿望单教师
                student.hopes.removeIf { !teachers.containsKey(it) }

                //数据缺失分支3
                //愿望单中无有效教师
                if (student.hopes.isEmpty()) {
                    // Every wished teacher was unknown, so the student joins the random pool as a
                    // miss.
                    miss++  //数据缺失统计
                    randomWish[key] = student
                } else {
                    nonRandomWish[key] = student
                    // The student is registered under each wished teacher at its own level.
                    student.hopes.forEach { tid ->
                        sorter
                            .computeIfAbsent(tid) { HashMap() }
                            .computeIfAbsent(student.level) { Rank(tid, value) }
                            .wishes.add(student)
                    }
                }

            }

        } else {
            throw IllegalArgumentException("illegal args: max($max), min($min)")
        }
    }

    //非随机班排班
    while (nonRandomWish.isNotEmpty()) {
        // For each teacher left in sorter, students already placed or moved to randomWish are
        // pruned, and the level with the most wishers is kept; on a tie the first one in HashMap
        // order stays.
        val teacherRank = sorter.map { (_, rank) ->
            var max: Map.Entry<Int, Rank>? = null
            var count = 0
            rank.forEach {
                it.value.wishes.removeIf { !nonRandomWish.containsKey(it.studentId) }
                if (max === null) {
                    max = it
                    count = it.value.wishes.size
                } else if (count < it.value.wishes.size) {
                    max = it
                    count = it.value.wishes.size
                }
            }
            max !!
        }

        // Across teachers, the (teacher, level) pair with the most wishers is chosen, and the
        // strict < keeps the earliest on ties.
        var target: Rank? = null
        var count = 0
        teacherRank.forEach {
            if (target === null) {
                target = it.value
                count = target !!.wishes.size
            } else if (count < it.value.wishes.size) {
                target = it.value
                count = target !!.wishes.size
            }
        }

        val teacher = teachers[target !!.teacherId] !!
        teacher.level = target !!.level

        // Ascending hopes size puts students with the fewest alternatives first; with max 2 and
        // hope counts 3, 1, 2, the students with 1 and 2 are taken.
        if (target !!.wishes.size > 1) {
            target !!.wishes.sortBy { it.hopes.size }
        }

        // Wishers beyond max stay in nonRandomWish and can still be placed by their other wished
        // teachers.
        val students = target !!.wishes.take(max).map { it.studentId }
        teacher.schedule.addAll(students)

        students.forEach {
            nonRandomWish.remove(it)
            nonRandom++
        }

        // Each teacher receives one class: it leaves sorter and is dropped from the hopes of its
        // remaining wishers. Any wisher left with no hopes moves to randomWish and counts as a
        // miss. Because every pass removes one teacher, the loop ends.
        sorter
            .remove(target !!.teacherId) !!
            .values
            .flatMap { it.wishes }
            .forEach {
                val student = nonRandomWish[it.studentId]
                if (student != null) {
                    student.hopes.remove(target !!.teacherId)
                    if (student.hopes.isEmpty()) {
                        miss++
                        randomWish[it.studentId] = nonRandomWish.remove(it.studentId) !!
                    }
                }
            }
    }

    //分层排序
    val layer = teachers
        .values
        .groupBy { it.level }
        .mapValues {
            // Sorting by class size with the largest first lets random placement fill nearly full
            // classes first, and the balancing pass relies on this order.
            val value = it.value.toMutableList()
            if (value.size > 1) {
                value.sortByDescending { it.schedule.size }
            }
            value
        }
        .toMap(LinkedHashMap())

    //随机班排班
    val randomWishUnScheduled = HashMap<Int, MutableList<Wish>>()
    randomWish.values.forEach {
        // The student goes to the first teacher at its level with fewer than max students; the
        // chain gives null when no such teacher or no group exists.
        if (layer[it.level]?.run { firstOrNull { it.schedule.size < max }?.apply { schedule.add(it.studentId) } } == null) {
            // Otherwise a teacher from the TEACHER_FREE_LEVEL group is taken, given this level and
            // appended to the level's group, which is created if absent.
            if (layer[TEACHER_FREE_LEVEL]?.isNotEmpty() == true) {
                layer.getOrPut(it.level) { ArrayList() }.add(layer[TEACHER_FREE_LEVEL] !!.removeAt(0).apply {
                    this.level = it.level
                    schedule.add(it.studentId)
                })
            } else {
                // With no free teacher left, the student waits by level in randomWishUnScheduled.
                randomWishUnScheduled.getOrPut(it.level) { ArrayList() }.add(it)
            }
        }
    }
    randomWish.clear()

    //均衡性调整
    layer.values.forEach {
        // e is the first class with room and f the last class holding 1 to min-1 students;
        // students move one at a time from f to e. With max 5, min 3 and sizes [5,3,1], e=1 and
        // f=2, one move gives [5,4,0], f drops to 1 and the loop stops. When min is 0 or 1 the
        // range is empty, so f is -1 and nothing moves.
        var e = it.indexOfFirst { it.schedule.size < max }
        var f = it.indexOfLast { it.schedule.size in 1..(min - 1) }
        while (e < f) {
            it[e].schedule.add(it[f].schedule.removeAt(0))
            if (it[e].schedule.size >= max) {
                e += 1
            }
            if (it[f].schedule.isEmpty()) {
                // The emptied teacher stays in the list with a free level, and its empty schedule
                // lets post-processing reuse it.
                it[f].level = TEACHER_FREE_LEVEL
                f -= 1
            }
        }
    }

    //随机班排班后处理
    if (randomWishUnScheduled.isNotEmpty()) {
        // Teachers with empty schedules each take up to max students from the largest remaining
        // unscheduled group. This stops when free teachers run out or the largest group is empty.
        teachers
            .filterValues { it.schedule.isEmpty() }
            .values
            .toMutableList()
            .also {
                while (it.isNotEmpty()) {
                    val unScheduled = randomWishUnScheduled
                        .values
                        .sortedByDescending { it.size }
                        .first()
                    if (unScheduled.isEmpty()) {
                        break
                    }
                    // take copies the first max students, then removeIf drops exactly those from
                    // the group.
                    val students = unScheduled
                        .take(max)
                        .apply { unScheduled.removeIf { this.contains(it) } }
                    it.removeAt(0).also {
                        it.level = students.first().level
                        it.schedule.addAll(students.map { it.studentId })
                    }
                }
            }
    }

    //构建返回数据
    return JSONObject().apply {
        //排序统计参数
        var scheduled = 0
        var unScheduled = 0
        put("statistics", JSONObject().apply {
            put("room", JSONObject().apply {
                // Maps each class size to the number of teachers with that size, and teachers with
                // 0 students are counted too.
                teachers.values.groupBy { it.schedule.size }.forEach {
                    put(it.key.toString(), it.value.size)
                }
            })
            put("random", random)
            put("hit", nonRandom)
            put("miss", miss)
            put("reduplicateStudent", reduplicateStudent)
            teachers.values.forEach {
                scheduled += it.schedule.size
            }
            put("scheduled", scheduled)
            randomWishUnScheduled.values.forEach {
                unScheduled += it.size
            }
            put("unScheduled", unScheduled)
        })
        // Rows are [teacherId, subject, grade, studentIds] for every teacher with students,
        // followed by leftover groups in chunks of at most max.
        put("list", JSONArray().apply {
            teachers
                .filterValues { it.schedule.isNotEmpty() }
                .forEach {
                    put(JSONArray().apply {
                        put(it.key)
                        put(level[it.value.level].first)
                        put(level[it.value.level].second)
                        put(JSONArray().apply {
                            it.value.schedule.forEach {
                                put(it)
                            }
                        })
                    })
                }
            randomWishUnScheduled.forEach { (i, u) ->
                while (u.isNotEmpty()) {
                    put(JSONArray().apply {
                        // -1 stands in for the teacher id when the remaining group has at least
                        // min students, and -2 otherwise; with 7 left, max 5 and min 3 this gives
                        // a -1 row of 5 and then a -2 row of 2.
                        put(if (u.size >= min) -1 else -2)
                        put(level[i].first)
                        put(level[i].second)
                        put(JSONArray().apply {
                            // take returns a new list, so removing from u inside forEach does not
                            // disturb the iteration.
                            u.take(max)
                                .forEach {
                                    put(it.studentId)
                                    u.remove(it)
                                }
                        })
                    })
                }
            }

        })
    }

}

// SimpleDateFormat is not thread-safe and the pool threads call output, so each thread has its own.
val dateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") }
fun output(x: String) {
    println("${dateFormat.get().format(System.currentTimeMillis())}    $x")
}

fun serverTest(port: Int) {
    val address = InetSocketAddress(System.getProperty("host", "127.0.0.1"), port)
    thread {
        // Sends 100 requests one after another, each on its own connection, and logs only the
        // statistics of each reply.
        repeat(100) {
            val data = randomInput().toByteArray()
            // main starts the server right after this client, so a refused connect is tried again for up to 5 s.
            val socket = (1..50).firstNotNullOfOrNull {
                runCatching { SocketChannel.open(address) }.getOrElse { Thread.sleep(100); null }
            } ?: SocketChannel.open(address)
            try {
                socket.write(ByteBuffer.allocate(4 + data.size).apply {
                    putInt(data.size)
                    put(data)
                    position(0)
                })
                val buffer = ByteBuffer.allocate(1024 * 1024)
                // The reply has no length prefix and ends when the server closes the socket.
                while (socket.read(buffer) > 0) {}
                output(JSONObject(String(buffer.array(), 0, buffer.position())).getJSONObject("data").getJSONObject("statistics").toString())
            } finally {
                socket.close()
            }
        }
    }
}

/**
 * Builds 1 to 2000 teacher ids below 999999 (repeats and 0 possible) and 0 to 1999 students.
 * Subject and grade each run 0 to 4, giving up to 25 levels. Each wish list keeps growing with
 * probability 0.8, about 4 entries on average.
 */
fun randomInput(): String {
    //教师人数
    val x = (Math.random() * 2000).toInt() + 1

    //学生人数
    val y = (Math.random() * 2000).toInt()

    val teacher = JSONArray().also {
        while (it.length() < x) {
            it.put((Math.random() * 999999).toInt())
        }
    }

    val student = JSONArray().also { a ->
        while (a.length() < y) {
            a.put(JSONArray().apply {
                put((Math.random() * 999999).toInt())
                put((Math.random() * 5).toInt())
                put((Math.random() * 5).toInt())
                put(JSONArray().apply {
                    while (Math.random() < 0.8) {
                        put(teacher[(Math.random() * teacher.length()).toInt()])
                    }
                })
            })
        }
    }

    output("teacher:${teacher.length()}")
    output("student:${student.length()}")

    return JSONObject().apply {
        put("max", (Math.random() * 10).toInt() + 1)
        // min falls between 0 and max-1, so it always passes schedule's argument check.
        put("min", (Math.random() * getInt("max")).toInt())
        put("teacher", teacher)
        put("student", student)
    }.toString()
}
