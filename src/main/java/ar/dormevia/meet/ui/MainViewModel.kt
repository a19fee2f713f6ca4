/*
 * Drives the main screen by merging the stored auth token, the meeting table and a private
 * busy/message pair into one UiState stream. Login calls the API and stores the returned token.
 * Starting a meeting writes a new row, then starts the recording foreground service and enqueues
 * its sync. Stop and retry only send a service intent or enqueue sync again. A message stays
 * visible until consumeMessage clears it or another action replaces it.
 */
package ar.dormevia.meet.ui

import android.app.Application
import android.content.Intent
import android.os.StatFs
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ar.dormevia.meet.audio.RecordingService
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.MeetingDao
import ar.dormevia.meet.data.MeetingEntity
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.network.ApiFactory
import ar.dormevia.meet.network.AuthStore
import ar.dormevia.meet.network.LoginRequest
import ar.dormevia.meet.sync.SyncScheduler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: MeetingDao = AppDatabase.get(application).meetingDao()
    private val auth = AuthStore(application)
    /**
     * Each action replaces this whole, so setting a message also clears busy.
     */
    private val transient = MutableStateFlow(TransientState())

    /**
     * A blank token counts as signed out. Upstream collection stops 5 seconds after the last
     * subscriber leaves, and subscribers see the default state until all three sources have
     * emitted.
     */
    val uiState: StateFlow<MainUiState> = combine(
        auth.tokenFlow,
        dao.observeMeetings(),
        transient,
    ) { token, meetings, transientState ->
        MainUiState(
            authenticated = token.isNotBlank(),
            meetings = meetings,
            busy = transientState.busy,
            message = transientState.message,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), MainUiState())

    init {
        // At the app's start each interrupted meeting has its sync enqueued again.
        viewModelScope.launch { dao.getInterruptedMeetings().forEach { SyncScheduler.enqueue(getApplication(), it.localId) } }
    }

    /**
     * Blank input is rejected before any network call; only the username is trimmed.
     */
    fun login(username: String, password: String): Job = viewModelScope.launch {
        if (username.isBlank() || password.isBlank()) {
            transient.value = TransientState(message = "Ingresá usuario y contraseña")
            return@launch
        }
        // Setting busy drops any message shown so far.
        transient.value = TransientState(busy = true)
        try {
            val response = ApiFactory.create().login(LoginRequest(username.trim(), password))
            auth.saveToken(response.resolvedToken())
            transient.value = TransientState()
        } catch (error: Exception) {
            // Any failure, including saving the token, clears busy and shows the error text or a
            // fallback.
            transient.value = TransientState(message = error.message ?: "No se pudo iniciar sesión")
        }
    }

    /**
     * Clearing the token flips uiState to signed out; local meetings stay.
     */
    fun logout(): Job = viewModelScope.launch { auth.clear() }

    fun createAndStart(title: String, topic: String, project: String, participants: String, consent: Boolean): Job =
        viewModelScope.launch {
            try {
                // A failed require throws an exception that is caught below. The first failing
                // check, in the order title, consent, free space, sets the message.
                require(title.isNotBlank()) { "El título es obligatorio" }
                require(consent) { "Debés confirmar el consentimiento antes de grabar" }
                // Recording needs at least 100 MiB of free internal storage
                val stat = StatFs(getApplication<Application>().filesDir.absolutePath)
                require(stat.availableBytes >= 104857600L) { "No hay espacio suficiente para iniciar" }
                val now = System.currentTimeMillis()
                val meeting = MeetingEntity(
                    localId = UUID.randomUUID().toString(),
                    title = title.trim(),
                    topic = topic.trim(),
                    project = project.trim(),
                    participants = participants.trim(),
                    consentGranted = true,
                    createdAtEpochMs = now,
                    startedAtEpochMs = now,
                    state = MeetingState.CREATED,
                )
                // If starting the service throws afterwards, this row stays in state CREATED and
                // only the error is shown.
                dao.upsertMeeting(meeting)
                val intent = Intent(getApplication(), RecordingService::class.java)
                    .setAction(RecordingService.ACTION_START)
                    .putExtra(RecordingService.EXTRA_MEETING_ID, meeting.localId)
                ContextCompat.startForegroundService(getApplication(), intent)
                SyncScheduler.enqueue(getApplication(), meeting.localId)
                transient.value = TransientState(message = "Grabación iniciada")
            } catch (error: Exception) {
                transient.value = TransientState(message = error.message ?: "No se pudo iniciar")
            }
        }

    /**
     * Sends the stop action only; no state or message changes here.
     */
    fun stopRecording(meetingId: String) {
        getApplication<Application>().startService(
            Intent(getApplication(), RecordingService::class.java)
                .setAction(RecordingService.ACTION_STOP)
                .putExtra(RecordingService.EXTRA_MEETING_ID, meetingId),
        )
    }

    /**
     * Enqueues again without checking the meeting's state.
     */
    fun retry(meetingId: String) {
        SyncScheduler.enqueue(getApplication(), meetingId)
        transient.value = TransientState(message = "Sincronización encolada")
    }

    fun showMessage(message: String) {
        transient.value = TransientState(message = message)
    }

    fun consumeMessage() {
        // Only the message is cleared; busy keeps its value.
        transient.value = transient.value.copy(message = null)
    }

    private data class TransientState(
        val busy: Boolean = false,
        val message: String? = null,
    )
}
