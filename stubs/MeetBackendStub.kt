/*
 * Stand-in for the meeting backend, which can't be had here: a small in-process HTTP server
 * (OkHttp's MockWebServer on a free localhost port) serving the routes of network.MeetApi as its
 * DTOs name their fields. It keeps meetings and chunks in memory, checks each chunk's SHA-256 and
 * the finish manifest, and transcribes the joined 16 kHz PCM with Debian's pocketsphinx_continuous.
 */
package ar.dormevia.meet.stubs

import ar.dormevia.meet.audio.WavHeader
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class MeetBackendStub(private val username: String, private val password: String) : Dispatcher() {
    private class Chunk(val sampleCount: Long, val startSample: Long, val pcm: ByteArray)

    private class Meeting {
        var started = false
        var finished = false
        val chunks = sortedMapOf<Int, Chunk>()
        @Volatile var transcription = "pending"
        @Volatile var text: String? = null
    }

    private val gson = Gson()
    private val server = MockWebServer().also { it.dispatcher = this }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val meetings = ConcurrentHashMap<String, Meeting>()

    /** The base URL that ApiFactory.baseUrl is pointed at. */
    val url: String get() = server.url("/").toString()

    val requestCount: Int get() = server.requestCount

    fun start(): MeetBackendStub = apply { server.start() }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api/v1/").split('/')
        val method = request.method
        if (method == "POST" && path == listOf("auth", "login")) {
            val body = json(request)
            if (body["username"]?.asString != username || body["password"]?.asString != password)
                return reply(401, mapOf("detail" to "Credenciales inválidas"))
            return reply(200, mapOf("access_token" to UUID.randomUUID().toString().also(tokens::add)))
        }
        if (request.getHeader("Authorization").orEmpty().removePrefix("Bearer ") !in tokens)
            return reply(401, mapOf("detail" to "Token inválido"))
        if (path[0] != "meetings") return reply(404, mapOf("detail" to "No existe"))
        if (path.size == 1 && method == "POST") return create(json(request))
        val meeting = meetings[path[1]] ?: return reply(404, mapOf("detail" to "Reunión desconocida"))
        return synchronized(meeting) {
            when (method to path.getOrNull(2)) {
                "POST" to "start" -> reply(200, mapOf("id" to path[1])).also { meeting.started = true }
                "POST" to "chunks" -> upload(meeting, request)
                "POST" to "finish" -> finish(meeting, json(request))
                "GET" to null -> reply(200, mapOf(
                    "capture_status" to if (meeting.finished) "finished" else if (meeting.started) "started" else "created",
                    "processing_status" to if (meeting.finished) "done" else "pending",
                    "transcription_status" to meeting.transcription,
                ))
                "GET" to "transcript" -> transcript(meeting)
                else -> reply(404, mapOf("detail" to "No existe"))
            }
        }
    }

    private fun create(body: JsonObject): MockResponse {
        val id = body["id"]?.asString ?: return reply(400, mapOf("detail" to "Falta id"))
        if (body["consent_granted"]?.asBoolean != true) return reply(422, mapOf("detail" to "Falta el consentimiento"))
        if (meetings.putIfAbsent(id, Meeting()) != null) return reply(409, mapOf("detail" to "La reunión ya existe"))
        return reply(201, mapOf("id" to id))
    }

    private fun upload(meeting: Meeting, request: RecordedRequest): MockResponse {
        if (!meeting.started || meeting.finished) return reply(409, mapOf("detail" to "La reunión no está en curso"))
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]+)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name != null) fields[name] = part.body.readByteArray()
            }
        }
        val audio = fields["audio"] ?: return reply(400, mapOf("detail" to "Falta el audio"))
        val text = { name: String -> fields[name]?.toString(Charsets.UTF_8) }
        if (hex(MessageDigest.getInstance("SHA-256").digest(audio)) != text("sha256"))
            return reply(422, mapOf("detail" to "El sha256 no coincide con el audio"))
        val pcm = audio.copyOfRange(minOf(44, audio.size), audio.size)
        val samples = text("sample_count")?.toLongOrNull()
        if (samples != pcm.size / 2L) return reply(422, mapOf("detail" to "sample_count no coincide con el audio"))
        val sequence = text("sequence")?.toIntOrNull() ?: return reply(400, mapOf("detail" to "Falta sequence"))
        meeting.chunks[sequence] = Chunk(samples, text("start_sample")?.toLongOrNull() ?: -1, pcm)
        return reply(200, mapOf("sequence" to sequence))
    }

    private fun finish(meeting: Meeting, body: JsonObject): MockResponse {
        val expected = body["expected_chunk_count"]?.asInt ?: -1
        val missing = missing(meeting, expected)
        var offset = 0L
        val contiguous = meeting.chunks.values.all { chunk -> (chunk.startSample == offset).also { offset += chunk.sampleCount } }
        if (
            missing.isNotEmpty() || meeting.chunks.size != expected || body["last_sequence"]?.asInt != expected - 1 ||
            body["total_samples"]?.asLong != offset || !contiguous
        ) return reply(409, mapOf("detail" to "El manifiesto no coincide con los fragmentos", "missing_sequences" to missing))
        if (!meeting.finished) {
            meeting.finished = true
            meeting.transcription = "processing"
            val pcm = meeting.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk.pcm }
            Thread { transcribe(meeting, pcm) }.start()
        }
        return reply(200, mapOf("expected_chunk_count" to expected))
    }

    private fun transcribe(meeting: Meeting, pcm: ByteArray) {
        val wav = File.createTempFile("meeting", ".wav")
        try {
            wav.writeBytes(WavHeader.bytes(pcm.size.toLong()) + pcm)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            meeting.text = output.lines().map(String::trim).filter(String::isNotEmpty).joinToString(" ")
            meeting.transcription = if (process.waitFor() == 0) "complete" else "failed"
        } catch (_: Exception) {
            meeting.transcription = "failed"
        } finally {
            wav.delete()
        }
    }

    private fun transcript(meeting: Meeting): MockResponse {
        val missing = missing(meeting, (meeting.chunks.keys.maxOrNull() ?: -1) + 1)
        return when (meeting.transcription) {
            "complete" -> reply(200, mapOf("status" to "complete", "transcript" to meeting.text, "missing_sequences" to missing))
            "failed" -> reply(200, mapOf("status" to "failed", "missing_sequences" to missing))
            else -> reply(425, mapOf("status" to meeting.transcription, "missing_sequences" to missing))
        }
    }

    private fun missing(meeting: Meeting, expected: Int) = (0 until expected).filter { it !in meeting.chunks }

    private fun json(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.readUtf8(), JsonObject::class.java) ?: JsonObject()

    private fun reply(code: Int, body: Map<String, Any?>) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
