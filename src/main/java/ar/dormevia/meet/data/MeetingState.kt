package ar.dormevia.meet.data

/**
 * Ciclo de vida visible de una reunión en el cliente.
 * Desde cualquier estado se puede pasar a ERROR.
 */
enum class MeetingState {
    CREATED,
    RECORDING,
    STOPPED,
    UPLOADING,
    TRANSCRIBING,
    TRANSCRIPT_READY,
    ERROR;

    fun canTransitionTo(next: MeetingState): Boolean = when (this) {
        CREATED -> next == RECORDING || next == ERROR
        RECORDING -> next == STOPPED || next == UPLOADING || next == ERROR
        STOPPED -> next == UPLOADING || next == ERROR
        UPLOADING -> next == STOPPED || next == TRANSCRIBING || next == ERROR
        TRANSCRIBING -> next == TRANSCRIPT_READY || next == ERROR
        TRANSCRIPT_READY, ERROR -> next == ERROR
    }
}
