/*
 * Request body that closes a meeting, reporting end time, expected chunk count, last sequence and
 * total samples.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class FinishMeetingRequest(
    @SerializedName("ended_at") val endedAt: String,
    @SerializedName("expected_chunk_count") val expectedChunkCount: Int,
    @SerializedName("last_sequence") val lastSequence: Int,
    @SerializedName("total_samples") val totalSamples: Long
)
