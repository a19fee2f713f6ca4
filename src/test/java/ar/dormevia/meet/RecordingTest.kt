/*
 * Exercises recording end to end under Robolectric. The microphone is TestHost's scripted
 * AudioRecord source, the service is started by hand where the OS would start it, and results are
 * read back from the database and the chunk files. It covers stopping from the list, stopping from
 * the notification, stopping a meeting whose recording process is gone, and refusals that must
 * leave nothing behind.
 */
package ar.dormevia.meet

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import androidx.work.WorkManager
import ar.dormevia.meet.TestHost.app
import ar.dormevia.meet.TestHost.dao
import ar.dormevia.meet.TestHost.open
import ar.dormevia.meet.TestHost.start
import ar.dormevia.meet.TestHost.until
import ar.dormevia.meet.audio.Checksums
import ar.dormevia.meet.audio.RecordingService
import ar.dormevia.meet.audio.WavChunkFile
import ar.dormevia.meet.data.MeetingEntity
import ar.dormevia.meet.data.MeetingState
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * Sync work is looked up under the unique name meeting-sync:<id>; any entry means it was
     * enqueued.
     */
    private fun synced(id: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("meeting-sync:$id").get().isNotEmpty()

    @Test
    fun recordsFromTheScreenAndStopsFromTheList() {
        val backend = TestHost.start(signedIn = true)
        val activity = open()
        // 61.5 s of tone is 984,000 samples; the checks below expect a 60 s chunk of 960,000
        // samples and a 24,000-sample remainder.
        val pcm = TestHost.tone(61.5)
        val allRead = TestHost.microphone(pcm)
        activity.start("Planificación")
        // Robolectric records the start request but does not run the service, so the test creates
        // it with the recorded intent.
        val service = TestHost.runStartedService()
        until { ShadowToast.getTextOfLatestToast() == "Grabación iniciada" }
        val id = dao { observeMeetings().first() }.single().localId
        // Waits, with a longer timeout, for the whole tone to be read and the first 60 s chunk to
        // be registered.
        until(60) { allRead() && dao { getChunks(id) }.size == 1 }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)
        // The foreground notification, id 42, counts closed chunks and carries one stop action.
        assertEquals("Grabando · 1 fragmentos cerrados", shadowOf(notification).contentText)
        assertEquals("Detener", notification.actions.single().title)
        assertEquals(MeetingState.RECORDING, dao { getMeeting(id) }!!.state)

        val list = activity.findViewById<LinearLayout>(R.id.meetings)
        until { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.meeting_stop).performClick()
        // The list's stop button asks to start the service again with a stop intent; delivering it
        // as start id 2 lets the running service handle it.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        until { dao { getMeeting(id) }!!.state == MeetingState.STOPPED }

        val meeting = dao { getMeeting(id) }!!
        // Two chunks: expectedChunks is their count and lastSequence the last index.
        assertEquals(2, meeting.expectedChunks)
        assertEquals(1, meeting.lastSequence)
        assertTrue(meeting.endedAtEpochMs != null)
        val chunks = dao { getChunks(id) }
        assertEquals(listOf(960_000L, 24_000L), chunks.map { it.sampleCount })
        // The second chunk starts where the first ends, at sample 960,000.
        assertEquals(listOf(0L, 960_000L), chunks.map { it.startSample })
        chunks.forEach { assertEquals(Checksums.sha256(File(it.filePath)), it.sha256) }
        assertEquals(File(app.filesDir, "audio/$id/1.wav").path, chunks[1].filePath)
        // Stripping each 44-byte header and joining the data must give back the input exactly, so
        // no sample is lost or repeated at the chunk boundary.
        assertArrayEquals(pcm, chunks.flatMap { File(it.filePath).readBytes().drop(44) }.toByteArray())
        assertTrue(synced(id))
        backend.stop()
    }

    @Test
    fun stopsFromTheNotificationAction() {
        val backend = TestHost.start(signedIn = true)
        val allRead = TestHost.microphone(TestHost.tone(1.0))
        open().start("Diaria")
        val service = TestHost.runStartedService()
        until { allRead() }
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals("Detener", stop.title)
        // The action's PendingIntent is unwrapped to its intent and delivered to the same service.
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        val id = dao { observeMeetings().first() }.single().localId
        until { dao { getMeeting(id) }!!.state == MeetingState.STOPPED }
        // One second of tone, 16,000 samples, fits in one chunk.
        assertEquals(listOf(16_000L), dao { getChunks(id) }.map { it.sampleCount })
        backend.stop()
    }

    @Test
    fun aStopAfterTheProcessDiedRecoversFinishesAndSyncs() {
        val backend = TestHost.start(signedIn = true)
        val meeting = MeetingEntity(
            localId = "m-1", title = "Cortada", topic = "", project = "", participants = "",
            consentGranted = true, createdAtEpochMs = 1_000, startedAtEpochMs = 1_000, state = MeetingState.RECORDING,
        )
        dao { upsertMeeting(meeting) }
        // What the dead process left: a chunk being written, with its placeholder header.
        val writer = WavChunkFile(File(app.filesDir, "audio/m-1/0.wav.partial"))
        writer.write(TestHost.tone(0.5), 0, 16_000)
        writer.close()
        // A fresh service receives only the stop intent. It must recover the partial (0.5 s, 8,000
        // samples), finish the meeting with one expected chunk and enqueue sync.
        val service = Robolectric.buildService(RecordingService::class.java).create()
        service.withIntent(android.content.Intent(app, RecordingService::class.java)
            .setAction(RecordingService.ACTION_STOP).putExtra(RecordingService.EXTRA_MEETING_ID, "m-1")).startCommand(0, 1)
        until { dao { getMeeting("m-1") }!!.state == MeetingState.STOPPED }
        assertEquals(1, dao { getMeeting("m-1") }!!.expectedChunks)
        assertEquals(listOf(8_000L), dao { getChunks("m-1") }.map { it.sampleCount })
        until { synced("m-1") }
        backend.stop()
    }

    @Test
    fun refusesToStartWithoutTitleConsentSpaceOrMicrophone() {
        val backend = TestHost.start(signedIn = true)
        val activity = open()
        activity.start(" ")
        until { ShadowToast.getTextOfLatestToast() == "El título es obligatorio" }
        activity.start("Sin consentimiento", consent = false)
        until { ShadowToast.getTextOfLatestToast() == "Debés confirmar el consentimiento antes de grabar" }
        // Leaves only 10 free blocks, against the 300,000 that TestHost registers, so the
        // free-space check refuses.
        ShadowStatFs.registerStats(app.filesDir, 100, 10, 10)
        activity.start("Sin espacio")
        until { ShadowToast.getTextOfLatestToast() == "No hay espacio suficiente para iniciar" }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        activity.start("Sin micrófono")
        val request = shadowOf(activity).lastRequestedPermission
        // The result is delivered by hand as denied for every requested permission, which reaches
        // the activity's microphone-denied branch.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        until { ShadowToast.getTextOfLatestToast() == "Sin permiso de micrófono no se puede grabar" }
        // None of the four refused starts may create a meeting row or start the service.
        assertEquals(emptyList<MeetingEntity>(), dao { observeMeetings().first() })
        assertNull(shadowOf(app).nextStartedService)
        backend.stop()
    }
}
