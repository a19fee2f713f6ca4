package ar.dormevia.meet.data

data class MeetingEntity(
    val localId: String,
    val remoteId: String? = null,
    val title: String,
    val topic: String,
    val project: String,
    val participants: String,
    val consentGranted: Boolean,
    val createdAtEpochMs: Long,
    val startedAtEpochMs: Long? = null,
    val endedAtEpochMs: Long? = null,
    val state: MeetingState = MeetingState.CREATED,
    val remoteCreated: Boolean = false,
    val remoteStarted: Boolean = false,
    val remoteFinished: Boolean = false,
    val expectedChunks: Int? = null,
    val lastSequence: Int? = null,
    val transcript: String? = null,
    val errorMessage: String? = null,
)
