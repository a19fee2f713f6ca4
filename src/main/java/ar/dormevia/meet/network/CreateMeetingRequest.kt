/*
 * Request body for creating a meeting. Gson maps the consent and sample-rate fields to snake_case
 * names, and audio defaults to 16 kHz mono.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class CreateMeetingRequest(
    val id: String,
    val title: String,
    val topic: String,
    val project: String,
    val participants: List<String>,
    val notes: String = "",
    @SerializedName("consent_granted") val consentGranted: Boolean,
    @SerializedName("consent_recorded_at") val consentRecordedAt: String,
    @SerializedName("sample_rate_hz") val sampleRateHz: Int = 16_000,
    val channels: Int = 1
)
