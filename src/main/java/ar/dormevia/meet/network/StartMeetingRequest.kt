/*
 * Request body for starting a meeting, which Gson writes under the key started_at.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class StartMeetingRequest(
    @SerializedName("started_at") val startedAt: String
)
