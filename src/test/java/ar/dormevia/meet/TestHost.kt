package ar.dormevia.meet

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ar.dormevia.meet.audio.RecordingService
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.MeetingDao
import ar.dormevia.meet.network.ApiFactory
import ar.dormevia.meet.network.AuthStore
import ar.dormevia.meet.network.LoginRequest
import ar.dormevia.meet.stubs.MeetBackendStub
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs

/**
 * The host's part that Robolectric leaves to the tests: WorkManager (no manifest provider runs),
 * granted permissions, free space, and the backend's replacement that ApiFactory points at.
 */
object TestHost {
    const val USER = "ana"
    const val PASSWORD = "clave-secreta"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(signedIn: Boolean): MeetBackendStub {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(app.filesDir, 300_000, 300_000, 300_000) // about 1 GiB free
        // Singletons outlive a test in the sandbox: the view model factory keeps the first test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        runBlocking(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
        val backend = MeetBackendStub(USER, PASSWORD).start()
        ApiFactory.baseUrl = backend.url
        runBlocking { if (signedIn) AuthStore(app).saveToken(ApiFactory.create().login(LoginRequest(USER, PASSWORD)).resolvedToken()) else AuthStore(app).clear() }
        return backend
    }

    fun <T> dao(block: suspend MeetingDao.() -> T): T = runBlocking { AppDatabase.get(app).meetingDao().block() }

    /** The microphone: AudioRecord reads [pcm], then nothing; returns whether all of it was read. */
    fun microphone(pcm: ByteArray): () -> Boolean {
        val read = AtomicInteger() // written by the recording thread
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val count = minOf(sizeInBytes, pcm.size - read.get())
                if (count == 0) Thread.sleep(10)
                System.arraycopy(pcm, read.get(), audioData, offsetInBytes, count)
                return count.also { read.addAndGet(it) }
            }
        })
        return { read.get() == pcm.size }
    }

    /** [seconds] of a 440 Hz tone, 16 kHz mono 16-bit little-endian PCM. */
    fun tone(seconds: Double) = ByteArray((seconds * 16_000).toInt() * 2).also { pcm ->
        for (i in 0 until pcm.size / 2) {
            val sample = (8000 * Math.sin(2 * Math.PI * 440 * i / 16_000)).toInt()
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
    }

    /** The app's start, as its launcher opens it. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Fills the meeting form and presses its start button. */
    fun MainActivity.start(title: String, consent: Boolean = true) {
        findViewById<EditText>(R.id.title).setText(title)
        findViewById<EditText>(R.id.participants).setText("Ana, Luis")
        findViewById<CheckBox>(R.id.consent).isChecked = consent
        findViewById<View>(R.id.start).performClick()
    }

    /** The OS's part in a start from the screen: runs the service that the app asked to start. */
    fun runStartedService(): ServiceController<RecordingService> {
        var intent: Intent? = null
        until { shadowOf(app).nextStartedService?.also { intent = it } != null }
        return Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Runs the main looper until [condition] holds, while background threads do their part. */
    fun until(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Condition not met within $seconds s")
    }
}
