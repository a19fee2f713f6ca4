/*
 * A WorkManager job that syncs one local meeting with the server in stages and then checks for its
 * transcript. It reconciles the audio of an ended recording. It creates the meeting on the server,
 * starts it, uploads each pending chunk after checking its file and SHA-256, sends a finish
 * manifest once every chunk is uploaded, and reads the transcript. Each stage saves its progress
 * through the DAO, so a later run skips stages that are already done. HTTP errors pass through
 * ensureSuccess, which sorts them into retry or permanent failure.
 */
package ar.dormevia.meet.sync

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import ar.dormevia.meet.audio.AudioRecovery
import ar.dormevia.meet.audio.Checksums
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.ChunkState
import ar.dormevia.meet.data.ManifestBuilder
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.network.ApiFactory
import ar.dormevia.meet.network.AuthStore
import ar.dormevia.meet.network.CreateMeetingRequest
import ar.dormevia.meet.network.FinishMeetingRequest
import ar.dormevia.meet.network.StartMeetingRequest

import java.io.File
import java.io.IOException
import java.time.Instant

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response

class MeetingSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // With no meeting id in the input, retrying cannot help, so the work fails for good.
        val meetingId = inputData.getString(MEETING_ID) ?: return Result.failure()
        val dao = AppDatabase.get(applicationContext).meetingDao()

        return try {
            val meeting = dao.getMeeting(meetingId) ?: return Result.failure()
            // A running recording's .wav.partial is still being written: only an ended one is reconciled.
            if (meeting.endedAtEpochMs != null) AudioRecovery.reconcile(applicationContext, meetingId)
            val token = AuthStore(applicationContext).token()
            // A blank token returns retry rather than failure, so the sync runs again later when a
            // token may be present.
            if (token.isBlank()) return Result.retry()
            val api = ApiFactory.create(token)

            if (!meeting.remoteCreated) {
                val response = api.createMeeting(
                    CreateMeetingRequest(
                        id = meeting.localId,
                        title = meeting.title,
                        topic = meeting.topic,
                        project = meeting.project,
                        participants = meeting.participants.split(',').map(String::trim).filter(String::isNotEmpty),
                        consentGranted = meeting.consentGranted,
                        consentRecordedAt = meeting.createdAtEpochMs.toIsoInstant()
                    )
                )
                response.ensureSuccess("crear reunión")
                // The id the server returns becomes the remote id. If the body or its id is null,
                // the local id is stored instead.
                dao.markRemoteCreated(meetingId, response.body()?.id ?: meeting.localId)
            }

            // Solo se vuelve a leer la reunión si se acaba de crear en el servidor.
            val current = if (meeting.remoteCreated) meeting else requireNotNull(dao.getMeeting(meetingId))
            // Every remote call below uses this id. It falls back to the local id when no remote
            // id was saved.
            val remoteId = current.remoteId ?: current.localId
            if (!current.remoteStarted) {
                api.startMeeting(
                    remoteId,
                    StartMeetingRequest((current.startedAtEpochMs ?: current.createdAtEpochMs).toIsoInstant())
                ).ensureSuccess("iniciar reunión")
                dao.markRemoteStarted(meetingId)
            }

            // Each chunk is checked before it is sent. A missing file or a SHA-256 mismatch throws
            // IllegalStateException, which the generic catch turns into markError and a permanent
            // failure rather than a retry.
            dao.getPendingChunks(meetingId).forEach { chunk ->
                val file = File(chunk.filePath)
                if (!file.isFile) throw IllegalStateException("Falta el archivo del fragmento ${chunk.sequence}")
                if (Checksums.sha256(file) != chunk.sha256) throw IllegalStateException("Checksum inválido en fragmento ${chunk.sequence}")

                // The chunk is set to UPLOADING before the request. It becomes UPLOADED only after
                // ensureSuccess passes.
                dao.setChunkState(meetingId, chunk.sequence, ChunkState.UPLOADING, null)
                val audio = MultipartBody.Part.createFormData(
                    "audio",
                    file.name,
                    file.asRequestBody("audio/wav".toMediaType())
                )
                // The sequence, hash and sample fields go as separate text/plain multipart parts
                // next to the audio file.
                api.uploadChunk(
                    meetingId = remoteId,
                    audio = audio,
                    sequence = chunk.sequence.toString().toRequestBody("text/plain".toMediaType()),
                    sha256 = chunk.sha256.toRequestBody("text/plain".toMediaType()),
                    sampleCount = chunk.sampleCount.toString().toRequestBody("text/plain".toMediaType()),
                    startSample = chunk.startSample.toString().toRequestBody("text/plain".toMediaType())
                ).ensureSuccess("subir fragmento ${chunk.sequence}")
                dao.markChunkUploaded(meetingId, chunk.sequence, System.currentTimeMillis())
            }

            val afterUploads = requireNotNull(dao.getMeeting(meetingId))
            // While the meeting is still recording, the run succeeds after sending the chunks that
            // exist so far. Later chunks wait for another run.
            if (afterUploads.endedAtEpochMs == null) return Result.success()

            dao.markSyncing(meetingId)
            val chunks = dao.getChunks(meetingId)
            // Finishing needs every chunk on the server. For example, with three chunks and one
            // still UPLOADING, the run returns retry before sending the manifest.
            if (chunks.any { it.state != ChunkState.UPLOADED }) return Result.retry()

            if (!afterUploads.remoteFinished) {
                val manifest = ManifestBuilder.build(afterUploads, chunks)
                api.finishMeeting(
                    meetingId = remoteId,
                    request = FinishMeetingRequest(
                        endedAt = manifest.endedAtEpochMs.toIsoInstant(),
                        expectedChunkCount = manifest.expectedChunks,
                        lastSequence = manifest.lastSequence,
                        totalSamples = manifest.totalSamples
                    )
                ).ensureSuccess("finalizar reunión")
                dao.markRemoteFinished(meetingId)
            }

            val transcriptResponse = api.transcript(remoteId)
            if (transcriptResponse.isSuccessful) {
                val body = transcriptResponse.body()
                // Only "complete" saves the text, using an empty string if none resolves. "failed"
                // records the error and stops. Any other or null status polls again through retry.
                when (body?.status) {
                    "complete" -> {
                        dao.updateTranscript(meetingId, MeetingState.TRANSCRIPT_READY, body.resolvedText().orEmpty())
                        Result.success()
                    }
                    "failed" -> {
                        dao.markError(meetingId, "La transcripción falló en el servidor")
                        Result.failure()
                    }
                    else -> Result.retry()
                }
            } else if (
                transcriptResponse.code() == 404 ||
                transcriptResponse.code() == 409 ||
                transcriptResponse.code() == 425
            ) {
                // La respuesta del estado no se evalúa; siempre se reintenta.
                api.meetingStatus(remoteId)
                Result.retry()
            } else {
                // The response is not successful here, so ensureSuccess throws, and the catch
                // blocks below decide the result.
                transcriptResponse.ensureSuccess("consultar transcripción")
                Result.retry()
            }
        } catch (_: RetryableSyncException) {
            Result.retry()
        } catch (_: IOException) {
            Result.retry()
        } catch (exception: Exception) {
            // Exceptions with no message are recorded with a generic sync error text.
            dao.markError(meetingId, exception.message ?: "Error de sincronización")
            Result.failure()
        }
    }

    /**
     * 408, 425, 429 and any code of 500 or more throw RetryableSyncException, which leads to
     * retry. For example, 503 retries, while 400 or 401 throw IllegalStateException, which marks
     * the meeting as errored and fails.
     */
    private fun <T> Response<T>.ensureSuccess(action: String) {
        if (isSuccessful) return
        val message = "$action: HTTP ${code()}"
        if (code() == 408 || code() == 425 || code() == 429 || code() >= 500) {
            throw RetryableSyncException(message)
        }
        throw IllegalStateException(message)
    }

    companion object {
        /**
         * This is the input-data key that doWork reads the meeting id from.
         */
        const val MEETING_ID = "meeting_id"
    }
}

/**
 * Converts epoch milliseconds to an ISO-8601 UTC string. For example, 1000L gives
 * "1970-01-01T00:00:01Z".
 */
internal fun Long.toIsoInstant(): String = Instant.ofEpochMilli(this).toString()
