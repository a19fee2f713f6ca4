/*
 * Tests MeetingSyncWorker, which uploads a stopped meeting and polls for its transcript, both end
 * to end from the screen and call by call against a scripted server. Work that the app enqueues
 * runs only when network() marks its constraints met, so each wait loop calls it. The direct
 * work() calls instead run the worker once and return its Result, showing which failures end in
 * ERROR and which ask for a retry.
 */
package ar.dormevia.meet

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import ar.dormevia.meet.TestHost.app
import ar.dormevia.meet.TestHost.dao
import ar.dormevia.meet.TestHost.open
import ar.dormevia.meet.TestHost.start
import ar.dormevia.meet.TestHost.until
import ar.dormevia.meet.audio.AudioRecovery
import ar.dormevia.meet.audio.WavChunkFile
import ar.dormevia.meet.data.MeetingEntity
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.network.ApiFactory
import ar.dormevia.meet.network.AuthStore
import ar.dormevia.meet.network.LoginRequest
import ar.dormevia.meet.sync.MeetingSyncWorker
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /** The host's part: the network is there, so the enqueued sync work runs. */
    private fun network(id: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("meeting-sync:$id").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    private fun speech(seconds: Double): ByteArray {
        // Needs bash plus the speech and conversion commands on the host; the output is raw 16 kHz
        // mono 16-bit little-endian PCM, the same format as TestHost.tone.
        val sentence = ProcessBuilder("bash", "-c",
            "espeak-ng -v en-us --stdout 'we record the meeting about the project and the budget for next year' | " +
                "sox -t wav - -t raw -r 16000 -c 1 -b 16 -e signed-integer -L -",
        ).start().inputStream.readBytes()
        // 32,000 bytes per second, with the sentence repeated until the length is filled, so 61.5
        // s is 1,968,000 bytes.
        return ByteArray((seconds * 32_000).toInt()) { sentence[it % sentence.size] }
    }

    @Test
    fun aRecordedMeetingReachesItsTranscriptOnScreen() {
        val backend = TestHost.start(signedIn = true)
        val activity = open()
        val pcm = speech(61.5)
        // Only the first second is fed at first, so the sync enqueued at start runs while the
        // chunk is still open; the rest follows once the remote meeting has started.
        var allRead = TestHost.microphone(pcm.copyOfRange(0, 32_000))
        activity.start("Presupuesto")
        val service = TestHost.runStartedService()
        val id = dao { observeMeetings().first() }.single().localId
        until { allRead() }
        // The sync that the start enqueued runs while the first chunk is still being written.
        until { network(id); dao { getMeeting(id) }!!.remoteStarted }
        allRead = TestHost.microphone(pcm.copyOfRange(32_000, pcm.size))
        until(60) { allRead() && dao { getChunks(id) }.isNotEmpty() }
        val list = activity.findViewById<LinearLayout>(R.id.meetings)
        list.getChildAt(0).findViewById<View>(R.id.meeting_stop).performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        until(120) { network(id); dao { getMeeting(id) }!!.state == MeetingState.TRANSCRIPT_READY }

        val meeting = dao { getMeeting(id) }!!
        // The same 960,000 + 24,000 split as with a tone, so speech does not change chunking.
        assertEquals(listOf(960_000L, 24_000L), dao { getChunks(id) }.map { it.sampleCount })
        assertEquals(listOf(0L, 960_000L), dao { getChunks(id) }.map { it.startSample })
        assertTrue(meeting.transcript!!.isNotBlank())
        until { list.getChildAt(0).findViewById<TextView>(R.id.meeting_text).text == meeting.transcript }
        println("Transcript: ${meeting.transcript}")
        backend.stop()
    }

    /**
     * Runs the worker once, outside WorkManager, and returns its Result.
     */
    private fun work(id: String) = runBlocking {
        TestListenableWorkerBuilder<MeetingSyncWorker>(app).setInputData(workDataOf(MeetingSyncWorker.MEETING_ID to id)).build().doWork()
    }

    /** A meeting stopped with one short chunk, through the app's own recovery and finish. */
    private fun stopped(id: String, consent: Boolean = true): File {
        dao { upsertMeeting(MeetingEntity(id, null, id, "", "", "", consent, 1_000, 1_000)) }
        WavChunkFile(File(app.filesDir, "audio/$id/0.wav.partial")).apply { write(TestHost.tone(0.5), 0, 16_000) }.finish()
        runBlocking { AudioRecovery.reconcile(app, id) }
        // Marks the recording finished at time 2,000, after recovery has registered the chunk.
        dao { finishRecording(id, 2_000) }
        return File(app.filesDir, "audio/$id/0.wav")
    }

    private fun error(id: String) = dao { getMeeting(id) }!!.also { assertEquals(MeetingState.ERROR, it.state) }.errorMessage

    @Test
    fun theWorkerSortsFailuresIntoErrorsAndRetries() {
        val backend = TestHost.start(signedIn = true)
        // Creation is answered with 422 for a meeting without consent, which ends in failure, not
        // retry.
        stopped("sin-consentimiento", consent = false)
        assertEquals(Result.failure(), work("sin-consentimiento"))
        assertEquals("crear reunión: HTTP 422", error("sin-consentimiento"))
        stopped("sin-archivo").delete()
        assertEquals(Result.failure(), work("sin-archivo"))
        assertEquals("Falta el archivo del fragmento 0", error("sin-archivo"))
        // Two extra bytes make the file's SHA-256 differ from the registered one.
        stopped("alterado").appendBytes(byteArrayOf(1, 2))
        assertEquals(Result.failure(), work("alterado"))
        assertEquals("Checksum inválido en fragmento 0", error("alterado"))
        backend.stop()

        val scripted = MockWebServer()
        ApiFactory.baseUrl = scripted.url("/").toString()
        stopped("guion")
        // OkHttp itself sends a request again once after a 408.
        listOf(408, 408, 425, 429, 503).forEach { code -> scripted.enqueue(MockResponse().setResponseCode(code)) }
        // There are five responses for four runs. The first run's 408 is sent again by OkHttp and
        // gets the second 408. Runs ending on 408, 425, 429 and 503 all return retry, having sent
        // five creation POSTs.
        repeat(4) { assertEquals(Result.retry(), work("guion")) }
        listOf(201 to """{"id":"r-1"}""", 200 to "{}", 200 to "{}", 200 to "{}", 425 to "{}", 200 to "{}", 200 to """{"status":"failed"}""")
            .forEach { (code, body) -> scripted.enqueue(MockResponse().setResponseCode(code).setBody(body)) }
        // This run creates r-1, starts it, uploads its chunk, finishes it and then gets 425 for
        // the transcript, so it retries. The next run skips creation, reads the meeting, and the
        // transcript status failed ends it in failure.
        assertEquals(Result.retry(), work("guion"))
        assertEquals(Result.failure(), work("guion"))
        assertEquals("La transcripción falló en el servidor", error("guion"))
        val meetings = "POST /api/v1/meetings"
        // Six creation POSTs in all: five from the retried runs and one that succeeded.
        assertEquals(
            List(6) { meetings } + listOf("POST /api/v1/meetings/r-1/start", "POST /api/v1/meetings/r-1/chunks", "POST /api/v1/meetings/r-1/finish",
                "GET /api/v1/meetings/r-1/transcript", "GET /api/v1/meetings/r-1", "GET /api/v1/meetings/r-1/transcript"),
            List(scripted.requestCount) { scripted.takeRequest().requestLine.substringBeforeLast(" ") },
        )
        scripted.shutdown()
        // With the server gone, a connection failure is also a retry.
        assertEquals(Result.retry(), work("guion"))
    }

    @Test
    fun anInterruptedMeetingResumesAtStartAndItsRetryCompletes() {
        val backend = TestHost.start(signedIn = false)
        // The stub does not accept this token, so creation fails with 401 and the meeting goes to
        // ERROR.
        runBlocking { AuthStore(app).saveToken("vencido") }
        stopped("reunion")
        val activity = open()
        until { network("reunion"); dao { getMeeting("reunion") }!!.state == MeetingState.ERROR }
        assertEquals("crear reunión: HTTP 401", error("reunion"))
        // A valid token is stored before pressing retry, so the re-enqueued work can complete.
        runBlocking { AuthStore(app).saveToken(ApiFactory.create().login(LoginRequest(TestHost.USER, TestHost.PASSWORD)).resolvedToken()) }
        val retry = activity.findViewById<LinearLayout>(R.id.meetings).getChildAt(0).findViewById<View>(R.id.meeting_retry)
        assertTrue(retry.isShown)
        retry.performClick()
        until { ShadowToast.getTextOfLatestToast() == "Sincronización encolada" }
        until(60) { network("reunion"); dao { getMeeting("reunion") }!!.state == MeetingState.TRANSCRIPT_READY }
        backend.stop()
    }
}
