/*
 * Defines the row for one recorded audio chunk of a meeting: its file, checksum, sample offsets
 * and upload state, keyed by meeting id plus sequence.
 */
package ar.dormevia.meet.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Deleting a meeting, or changing its id, carries over to its chunks; the (meeting_id, state)
 * index serves lookups of a meeting's chunks by state.
 */
@Entity(
    tableName = "audio_chunks",
    primaryKeys = ["meeting_id", "sequence"],
    foreignKeys = [
        ForeignKey(
            entity = MeetingEntity::class,
            parentColumns = ["id"],
            childColumns = ["meeting_id"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("meeting_id"), Index(value = ["meeting_id", "state"])],
)
/**
 * ManifestBuilder requires each chunk's startSample to equal the summed sampleCount of the chunks
 * with lower sequences.
 */
data class AudioChunkEntity(
    @ColumnInfo(name = "meeting_id") val meetingId: String,
    val sequence: Int,
    @ColumnInfo(name = "file_path") val filePath: String,
    val sha256: String,
    @ColumnInfo(name = "byte_count") val byteCount: Long,
    @ColumnInfo(name = "sample_count") val sampleCount: Long,
    @ColumnInfo(name = "start_sample") val startSample: Long,
    @ColumnInfo(name = "duration_ms") val durationMs: Long,
    val state: ChunkState = ChunkState.PENDING,
    @ColumnInfo(name = "uploaded_at_epoch_ms") val uploadedAtEpochMs: Long? = null,
    @ColumnInfo(name = "error_message") val errorMessage: String? = null,
)
