/*
 * Runs a foreground service that records 16 kHz mono 16-bit microphone audio for one meeting and
 * splits it into one-minute WAV chunks, each stored in the database and queued for sync. A start
 * intent launches record on the IO dispatcher inside lifecycleScope. Until the shared stopping
 * flag is set, record reads PCM into a WavChunkFile and persists and rolls over each full chunk. A
 * stop intent sets that flag and stops the recorder; record then releases the microphone, persists
 * any partial chunk, reconciles audio, marks the meeting finished and stops the service.
 */
package ar.dormevia.meet.audio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.StatFs
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import ar.dormevia.meet.MainActivity
import ar.dormevia.meet.R
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.AudioChunkEntity
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.sync.SyncScheduler
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecordingService : LifecycleService() {
    /**
     * Volatile because record assigns it on an IO thread while requestStop reads it from the
     * thread that delivers intents.
     */
    @Volatile private var recorder: AudioRecord? = null
    /**
     * While this is non-null, later start requests are ignored.
     */
    private var recordingJob: Job? = null
    /**
     * Cleared by each accepted start, set by requestStop and polled by the read loop, so one stop
     * ends the loop after its current read.
     */
    private val stopping = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.recording_channel_description); setSound(null, null) }
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_START -> {
                val id = intent.getStringExtra(EXTRA_MEETING_ID) ?: return START_NOT_STICKY
                // A duplicate start while a job exists is dropped, so two loops never share the
                // microphone.
                if (recordingJob != null) return START_NOT_STICKY
                stopping.set(false)
                // The service goes foreground before the coroutine starts, showing the zero-chunk
                // text.
                startForeground(NOTIFICATION_ID, notification(id, 0))
                recordingJob = lifecycleScope.launch(Dispatchers.IO) { record(id) }
            }
            ACTION_STOP -> requestStop(intent.getStringExtra(EXTRA_MEETING_ID))
        }
        return START_NOT_STICKY
    }

    @SuppressLint("MissingPermission")
    private suspend fun record(meetingId: String) {
        val dao = AppDatabase.get(this).meetingDao()
        // Numbering and the sample timeline continue from chunks already stored for this meeting.
        // For example, two full earlier chunks of 960,000 samples each make the first new chunk
        // start at sample 1,920,000.
        var sequence = dao.nextSequence(meetingId)
        var startSample = dao.getChunks(meetingId).sumOf { it.sampleCount }
        var writer: WavChunkFile? = null
        var failure: Throwable? = null
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                error("Falta permiso de micrófono")
            requireFreeSpace()
            dao.setRecording(meetingId, MeetingState.RECORDING, System.currentTimeMillis())
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) error("AudioRecord no disponible: $minimum")
            // Twice the platform minimum, but never under 8192 bytes, so each read has room and
            // the loop runs fewer times.
            val buffer = maxOf(minimum * 2, 8192)
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer,
            )
            recorder = audioRecord
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) error("No se pudo inicializar el micrófono")
            audioRecord.startRecording()
            val bytes = ByteArray(buffer)
            // One minute of 16-bit mono PCM per chunk
            val maxBytes = 60L * SAMPLE_RATE * BYTES_PER_SAMPLE
            while (!stopping.get()) {
                val read = audioRecord.read(bytes, 0, bytes.size, AudioRecord.READ_BLOCKING)
                if (read == AudioRecord.ERROR_DEAD_OBJECT) error("El micrófono dejó de responder")
                // Zero or other negative results are skipped and the read is retried; only a dead
                // object ends recording.
                if (read <= 0) continue
                var offset = 0
                while (offset < read) {
                    val current = writer ?: run {
                        requireFreeSpace()
                        newWriter(meetingId, sequence).also { writer = it }
                    }
                    // A read is split at the chunk boundary. With 1,915,904 bytes written and
                    // 8,192 read, 4,096 fill this chunk and the remaining 4,096 start the next
                    // one.
                    val writable = minOf(read - offset, (maxBytes - current.pcmBytes).toInt())
                    current.write(bytes, offset, writable)
                    offset += writable
                    // Exact equality is enough because writable never exceeds the room left in the
                    // chunk.
                    if (current.pcmBytes == maxBytes) {
                        persistChunk(meetingId, sequence, startSample, current)
                        startSample += current.pcmBytes / BYTES_PER_SAMPLE
                        writer = null
                        sequence++
                    }
                }
            }
        } catch (error: Throwable) {
            // The error is kept rather than rethrown so the cleanup below still releases the
            // microphone and closes the meeting.
            failure = error
        }
        // Release the microphone and close the pending chunk whatever the outcome
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        recorder?.release()
        recorder = null
        try {
            writer?.let {
                // An empty pending file is only finished, with no database row; a non-empty one is
                // saved as a shorter final chunk.
                if (it.pcmBytes <= 0L) it.finish() else persistChunk(meetingId, sequence, startSample, it)
            }
            AudioRecovery.reconcile(this, meetingId)
            dao.finishRecording(meetingId, System.currentTimeMillis())
            // Runs after finishRecording, so a recording error overrides the finished state.
            failure?.let { dao.markError(meetingId, it.message ?: "Error de grabación") }
            SyncScheduler.enqueue(this, meetingId)
        } catch (finalizeError: Throwable) {
            // Any failure while closing is itself stored as the meeting error; the service still
            // leaves foreground and stops below.
            dao.markError(meetingId, finalizeError.message ?: "No se pudo cerrar el audio")
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun requireFreeSpace() {
        // Needs at least 100 MB free, checked before recording starts and before each new chunk
        // file is opened.
        if (StatFs(filesDir.absolutePath).availableBytes < 100L * 1024L * 1024L)
            error("Espacio insuficiente: se requieren al menos 100 MB libres")
    }

    private fun newWriter(meetingId: String, sequence: Int): WavChunkFile {
        val directory = File(filesDir, "audio/$meetingId").apply { mkdirs() }
        // The .partial suffix marks a chunk that is still being written.
        return WavChunkFile(File(directory, "$sequence.wav.partial"), SAMPLE_RATE)
    }

    private suspend fun persistChunk(meetingId: String, sequence: Int, startSample: Long, writer: WavChunkFile) {
        val pcmBytes = writer.pcmBytes
        // When called from the read loop, a null result throws here and is caught in record as the
        // recording failure.
        val file = requireNotNull(writer.finish())
        val dao = AppDatabase.get(this).meetingDao()
        val chunk = AudioChunkEntity(
            meetingId, sequence, file.absolutePath, Checksums.sha256(file), file.length(),
            sampleCount = pcmBytes / BYTES_PER_SAMPLE,
            startSample = startSample,
            durationMs = pcmBytes * 1_000 / (SAMPLE_RATE * BYTES_PER_SAMPLE),
        )
        dao.insertChunk(chunk)
        // The progress notification is updated only below Android 13 or when notification
        // permission is granted. It reuses the foreground ID, so it replaces the ongoing
        // notification.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(meetingId, sequence + 1))
        SyncScheduler.enqueue(this, meetingId)
    }

    private fun requestStop(meetingId: String?) {
        // The flag is set before stopping the recorder, so the loop sees it as soon as the read
        // returns.
        stopping.set(true)
        try {
            recorder?.stop()
        } catch (_: Exception) {
        }
        // With no recording job in this instance, finalization for the given meeting runs here
        // instead of in record.
        if (recordingJob == null && meetingId != null) {
            recordingJob = lifecycleScope.launch(Dispatchers.IO) {
                val dao = AppDatabase.get(this@RecordingService).meetingDao()
                AudioRecovery.reconcile(this@RecordingService, meetingId)
                dao.finishRecording(meetingId, System.currentTimeMillis())
                SyncScheduler.enqueue(this@RecordingService, meetingId)
                stopSelf()
            }
        } else if (meetingId == null && recordingJob == null) {
            stopSelf()
        }
    }

    /**
     * Distinct request codes keep the open and stop intents apart. FLAG_UPDATE_CURRENT makes the
     * stop action carry the latest meeting ID.
     */
    private fun notification(meetingId: String, chunks: Int): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_mic)
        .setContentTitle("Meet Zivo")
        .setContentText(if (chunks == 0) "Grabando audio" else "Grabando · $chunks fragmentos cerrados")
        .setContentIntent(
            PendingIntent.getActivity(
                this, 1, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
            0, "Detener",
            PendingIntent.getService(
                this, 2,
                Intent(this, RecordingService::class.java).setAction(ACTION_STOP).putExtra(EXTRA_MEETING_ID, meetingId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .build()

    companion object {
        const val ACTION_START = "ar.dormevia.meet.action.START_RECORDING"
        const val ACTION_STOP = "ar.dormevia.meet.action.STOP_RECORDING"
        const val EXTRA_MEETING_ID = "meeting_id"
        private const val CHANNEL_ID = "meet_zivo_recording"
        // Shared by startForeground and each chunk update, so updates replace the same
        // notification.
        private const val NOTIFICATION_ID = 42
        private const val SAMPLE_RATE = 16_000
        private const val BYTES_PER_SAMPLE = 2
    }
}
