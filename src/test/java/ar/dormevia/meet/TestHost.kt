package ar.dormevia.meet

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.MeetingDao
import ar.dormevia.meet.network.ApiFactory
import ar.dormevia.meet.network.AuthStore
import ar.dormevia.meet.network.LoginRequest
import ar.dormevia.meet.stubs.MeetBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * The host's part that Robolectric leaves to the tests: WorkManager (no manifest provider runs),
 * granted permissions, free space, and the backend's replacement that ApiFactory points at.
 */
object TestHost {
    const val USER = "ana"
    const val PASSWORD = "clave-secreta"

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(signedIn: Boolean, freeBytes: Long = 1L shl 30): MeetBackendStub {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowStatFs.registerStats(app.filesDir, (freeBytes / ShadowStatFs.BLOCK_SIZE).toInt() + 1, 0, (freeBytes / ShadowStatFs.BLOCK_SIZE).toInt())
        val backend = MeetBackendStub(USER, PASSWORD).start()
        ApiFactory.baseUrl = backend.url
        runBlocking { if (signedIn) AuthStore(app).saveToken(ApiFactory.create().login(LoginRequest(USER, PASSWORD)).resolvedToken()) else AuthStore(app).clear() }
        return backend
    }

    fun <T> dao(block: suspend MeetingDao.() -> T): T = runBlocking { AppDatabase.get(app).meetingDao().block() }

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
