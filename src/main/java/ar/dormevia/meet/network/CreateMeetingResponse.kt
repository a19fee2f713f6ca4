/*
 * Reply to creating a meeting; id is null when the reply lacks it.
 */
package ar.dormevia.meet.network

data class CreateMeetingResponse(
    val id: String? = null
)
