/*
 * Immutable main-screen snapshot; its defaults describe a signed-out, idle screen with no
 * meetings.
 */
package ar.dormevia.meet.ui

import ar.dormevia.meet.data.MeetingEntity

data class MainUiState(
    val authenticated: Boolean = false,
    val meetings: List<MeetingEntity> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
)
