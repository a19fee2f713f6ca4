/*
 * Reads and writes meetings and their audio chunks through Room. Its updates move a meeting among
 * RECORDING, STOPPED, UPLOADING and ERROR, while chunks move from PENDING toward UPLOADED.
 * finishRecording records the chunk count and last sequence that ManifestBuilder later checks
 * against. Chunk inserts skip a row whose (meeting, sequence) key already exists, and nextSequence
 * supplies the number for the next chunk.
 */
package ar.dormevia.meet.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
abstract class MeetingDao {
    @Query("SELECT * FROM meetings ORDER BY started_at_epoch_ms DESC")
    abstract fun observeMeetings(): Flow<List<MeetingEntity>>

    /**
     * ERROR is grouped with the in-progress states, so failed meetings come back with them, oldest
     * start first.
     */
    @Query("SELECT * FROM meetings WHERE state IN ('RECORDING','STOPPED','UPLOADING','ERROR') ORDER BY started_at_epoch_ms")
    abstract suspend fun getInterruptedMeetings(): List<MeetingEntity>

    @Query("SELECT * FROM meetings WHERE id = :id")
    abstract suspend fun getMeeting(id: String): MeetingEntity?

    @Query("SELECT * FROM audio_chunks WHERE meeting_id = :meetingId ORDER BY sequence")
    abstract suspend fun getChunks(meetingId: String): List<AudioChunkEntity>

    /**
     * UPLOADING is included, so chunks whose upload never reached markChunkUploaded are returned
     * again along with PENDING and ERROR ones.
     */
    @Query("SELECT * FROM audio_chunks WHERE meeting_id = :meetingId AND state IN ('PENDING','ERROR','UPLOADING') ORDER BY sequence")
    abstract suspend fun getPendingChunks(meetingId: String): List<AudioChunkEntity>

    @Upsert
    abstract suspend fun upsertMeeting(meeting: MeetingEntity)

    /**
     * On a duplicate meeting id and sequence the existing row is kept unchanged and -1 is returned
     * instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertChunk(chunk: AudioChunkEntity): Long

    @Query("UPDATE audio_chunks SET state = 'UPLOADED', uploaded_at_epoch_ms = :at, error_message = NULL WHERE meeting_id = :meetingId AND sequence = :sequence")
    abstract suspend fun markChunkUploaded(meetingId: String, sequence: Int, at: Long)

    @Query("UPDATE audio_chunks SET state = :state, error_message = :error WHERE meeting_id = :meetingId AND sequence = :sequence")
    abstract suspend fun setChunkState(meetingId: String, sequence: Int, state: ChunkState, error: String?)

    @Query("UPDATE meetings SET state = :state, recording_started_at_epoch_ms = :startedAt, error_message = NULL, updated_at_epoch_ms = :startedAt WHERE id = :id")
    abstract suspend fun setRecording(id: String, state: MeetingState, startedAt: Long)

    /**
     * Reads chunks and meeting inside one transaction so the stored counts match the chunks
     * present, and throws if the meeting is missing. Sequences 0,1,3 would store expectedChunks 3
     * and lastSequence 3, which ManifestBuilder then rejects.
     */
    @Transaction
    open suspend fun finishRecording(id: String, endedAt: Long) {
        val chunks = getChunks(id)
        val meeting = requireNotNull(getMeeting(id))
        upsertMeeting(
            meeting.copy(
                state = MeetingState.STOPPED,
                endedAtEpochMs = endedAt,
                expectedChunks = chunks.size,
                lastSequence = chunks.lastOrNull()?.sequence ?: -1,
            ),
        )
    }

    /**
     * strftime('%s','now') yields whole seconds in SQLite's clock, so these timestamps are
     * multiples of 1000, unlike the caller-supplied times in setRecording and finishRecording.
     */
    @Query("UPDATE meetings SET remote_id = :remoteId, remote_created = 1, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun markRemoteCreated(id: String, remoteId: String)

    @Query("UPDATE meetings SET state = 'RECORDING', remote_started = 1, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun markRemoteStarted(id: String)

    /**
     * Sets STOPPED whatever the current state, including UPLOADING or ERROR.
     */
    @Query("UPDATE meetings SET state = 'STOPPED', remote_finished = 1, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun markRemoteFinished(id: String)

    /**
     * Clears both failure fields; the caller chooses the resulting state.
     */
    @Query("UPDATE meetings SET state = :state, transcript_text = :transcript, transcription_failure_reason = NULL, error_message = NULL, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun updateTranscript(id: String, state: MeetingState, transcript: String)

    @Query("UPDATE meetings SET state = 'ERROR', error_message = :message, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun markError(id: String, message: String)

    @Query("UPDATE meetings SET state = 'UPLOADING', error_message = NULL, updated_at_epoch_ms = strftime('%s','now') * 1000 WHERE id = :id")
    abstract suspend fun markSyncing(id: String)

    /**
     * Stored sequences 0 to 4 give 5; with no chunks MAX is NULL, coalesced to -1, giving 0.
     */
    @Query("SELECT COALESCE(MAX(sequence), -1) + 1 FROM audio_chunks WHERE meeting_id = :meetingId")
    abstract suspend fun nextSequence(meetingId: String): Int

}
