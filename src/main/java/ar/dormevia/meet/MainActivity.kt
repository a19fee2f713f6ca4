/*
 * Drives the one screen: a sign-in form and a meeting form swapped by the authenticated flag, plus
 * a meeting list rebuilt from each MainUiState. Presses go straight to MainViewModel, with the
 * start button first passing through a permission request. Results come back only through uiState,
 * which render applies while the activity is at least started.
 */
package ar.dormevia.meet

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.ui.MainUiState
import ar.dormevia.meet.ui.MainViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    // The microphone is asked for before each start; notifications only show the recording's progress.
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) startRecording()
        else viewModel.showMessage(getString(R.string.microphone_denied))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.login).setOnClickListener {
            // Both fields are passed exactly as typed, with no trimming or blank check in the
            // activity.
            viewModel.login(text(R.id.username), text(R.id.password))
        }
        findViewById<Button>(R.id.logout).setOnClickListener { viewModel.logout() }
        findViewById<Button>(R.id.start).setOnClickListener {
            // Both permissions are requested on every press, but the callback looks only at
            // RECORD_AUDIO, so a refused notification permission still lets recording start; the
            // form is read only after the grant.
            permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
        }
        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and resumes on return, so
            // render can receive the same state again; this is why messages must be consumed.
            repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.uiState.collect(::render) }
        }
    }

    private fun text(id: Int): String = findViewById<EditText>(id).text.toString()

    private fun startRecording() {
        viewModel.createAndStart(
            text(R.id.title), text(R.id.topic), text(R.id.project), text(R.id.participants),
            findViewById<CheckBox>(R.id.consent).isChecked,
        )
    }

    private fun render(state: MainUiState) {
        findViewById<View>(R.id.login_form).visibility = if (state.authenticated) View.GONE else View.VISIBLE
        findViewById<View>(R.id.meeting_form).visibility = if (state.authenticated) View.VISIBLE else View.GONE
        // Logout stays enabled while busy; only sign-in and start are blocked.
        findViewById<View>(R.id.login).isEnabled = !state.busy
        findViewById<View>(R.id.start).isEnabled = !state.busy
        // Labels are picked by enum ordinal, so the meeting_states array needs a label for every
        // MeetingState in declaration order; a state past the array's end throws here.
        val labels = resources.getStringArray(R.array.meeting_states)
        val list = findViewById<LinearLayout>(R.id.meetings)
        // Every emission throws the old rows away and inflates new ones in the order of
        // state.meetings.
        list.removeAllViews()
        state.meetings.forEach { meeting ->
            val item = layoutInflater.inflate(R.layout.item_meeting, list, false)
            item.findViewById<TextView>(R.id.meeting_title).text = meeting.title
            item.findViewById<TextView>(R.id.meeting_state).text = labels[meeting.state.ordinal]
            // Shows the transcript when present, else the error message, else nothing.
            item.findViewById<TextView>(R.id.meeting_text).text = meeting.transcript ?: meeting.errorMessage.orEmpty()
            item.findViewById<Button>(R.id.meeting_stop).apply {
                visibility = if (meeting.state == MeetingState.RECORDING) View.VISIBLE else View.GONE
                setOnClickListener { viewModel.stopRecording(meeting.localId) }
            }
            item.findViewById<Button>(R.id.meeting_retry).apply {
                visibility = if (meeting.state == MeetingState.ERROR) View.VISIBLE else View.GONE
                setOnClickListener { viewModel.retry(meeting.localId) }
            }
            list.addView(item)
        }
        // Without consumeMessage the same message would toast again on the next render; the
        // sign-in test counts exactly one toast per refusal.
        state.message?.let {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            viewModel.consumeMessage()
        }
    }
}
