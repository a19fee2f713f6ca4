/*
 * Gson model of a meeting's status, where each of the three fields stays null when the server
 * omits it.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class MeetingStatusResponse(
    @SerializedName("capture_status") val captureStatus: String? = null,
    @SerializedName("processing_status") val processingStatus: String? = null,
    @SerializedName("transcription_status") val transcriptionStatus: String? = null
)
