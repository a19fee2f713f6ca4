/*
 * Defines the Room row for one meeting in the "meetings" table, keyed by a local id, with an
 * optional remote id. It holds the meeting details, a MeetingState, a flag for each remote step,
 * chunk counters, transcript and error text, and epoch-millisecond timestamps.
 */
package ar.dormevia.meet.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only localId, title, topic, project, participants, consentGranted and createdAtEpochMs must be
 * given; every other field starts as null, false or CREATED.
 */
@Entity(tableName = "meetings")
data class MeetingEntity(
    @PrimaryKey @ColumnInfo(name = "id") val localId: String,
    @ColumnInfo(name = "remote_id") val remoteId: String? = null,
    val title: String,
    val topic: String,
    val project: String,
    val participants: String,
    @ColumnInfo(name = "consent_granted") val consentGranted: Boolean,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    @ColumnInfo(name = "started_at_epoch_ms") val startedAtEpochMs: Long? = null,
    @ColumnInfo(name = "ended_at_epoch_ms") val endedAtEpochMs: Long? = null,
    val state: MeetingState = MeetingState.CREATED,
    @ColumnInfo(name = "remote_created") val remoteCreated: Boolean = false,
    @ColumnInfo(name = "remote_started") val remoteStarted: Boolean = false,
    @ColumnInfo(name = "remote_finished") val remoteFinished: Boolean = false,
    @ColumnInfo(name = "expected_chunks") val expectedChunks: Int? = null,
    @ColumnInfo(name = "last_sequence") val lastSequence: Int? = null,
    @ColumnInfo(name = "transcript_text") val transcript: String? = null,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
    @ColumnInfo(name = "recording_started_at_epoch_ms") val recordingStartedAtEpochMs: Long? = null,
    @ColumnInfo(name = "updated_at_epoch_ms") val updatedAtEpochMs: Long? = null,
    @ColumnInfo(name = "transcription_failure_reason") val transcriptionFailureReason: String? = null,
)
