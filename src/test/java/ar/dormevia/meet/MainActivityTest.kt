/*
 * Drives MainActivity against the backend stub that TestHost starts. It checks which form shows
 * for a signed-in or signed-out user, signs in and out through the buttons while checking the
 * stored token, and covers refused credentials and how stored meetings appear in the list.
 */
package ar.dormevia.meet

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import ar.dormevia.meet.TestHost.open
import ar.dormevia.meet.TestHost.until
import ar.dormevia.meet.data.MeetingEntity
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.network.AuthStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * isShown is true only if the view and all its ancestors are visible, so a hidden form hides
     * its children too.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown

    private fun MainActivity.signIn(user: String, password: String) {
        findViewById<EditText>(R.id.username).setText(user)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<View>(R.id.login).performClick()
    }

    private fun token() = runBlocking { AuthStore(TestHost.app).token() }

    @Test
    fun opensOnTheMeetingsScreenWhenSignedIn() {
        val backend = TestHost.start(signedIn = true)
        val activity = open()
        until { activity.shown(R.id.meeting_form) }
        assertFalse(activity.shown(R.id.login_form))
        assertTrue(activity.shown(R.id.meetings))
        backend.stop()
    }

    @Test
    fun signsInAgainstTheBackendAndOut() {
        val backend = TestHost.start(signedIn = false)
        val activity = open()
        until { activity.shown(R.id.login_form) }
        assertFalse(activity.shown(R.id.meeting_form))
        // The user name is padded with spaces and must still be accepted.
        activity.signIn(" ${TestHost.USER} ", TestHost.PASSWORD)
        until { activity.shown(R.id.meeting_form) }
        assertTrue(token().isNotBlank())
        activity.findViewById<View>(R.id.logout).performClick()
        until { activity.shown(R.id.login_form) }
        // After sign-out the stored token reads as an empty string.
        assertEquals("", token())
        backend.stop()
    }

    @Test
    fun blankOrRefusedCredentialsLeaveTheFormWithOneMessage() {
        val backend = TestHost.start(signedIn = false)
        val activity = open()
        activity.signIn(TestHost.USER, " ")
        until { ShadowToast.shownToastCount() == 1 }
        assertEquals("Ingresá usuario y contraseña", ShadowToast.getTextOfLatestToast())
        // A blank password is refused before any request reaches the backend stub.
        assertEquals(0, backend.requestCount)

        activity.signIn(TestHost.USER, "otra-clave")
        until { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"))
        // One more looper pass, so that a second toast queued by the refusal would be counted
        // below.
        until { true }
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(activity.shown(R.id.login_form))
        // The sign-in button must be enabled again once the refused request is over.
        assertTrue(activity.findViewById<View>(R.id.login).isEnabled)
        assertEquals("", token())
        backend.stop()
    }

    @Test
    fun listsMeetingsNewestFirstWithStateAndTranscriptOrError() {
        val backend = TestHost.start(signedIn = true)
        TestHost.dao {
            // Both rows are inserted directly; "b" carries the larger last argument (6 against 5)
            // and is expected first, with state labels taken from the meeting_states array.
            upsertMeeting(MeetingEntity("a", null, "Planificación", "", "", "", true, 0, 5, state = MeetingState.TRANSCRIPT_READY, transcript = "hola"))
            upsertMeeting(MeetingEntity("b", null, "Diaria", "", "", "", true, 0, 6, state = MeetingState.ERROR, errorMessage = "HTTP 401"))
        }
        val list = open().findViewById<LinearLayout>(R.id.meetings)
        until { list.childCount == 2 }
        val rows = List(2) { row ->
            listOf(R.id.meeting_title, R.id.meeting_state, R.id.meeting_text).map { list.getChildAt(row).findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf(listOf("Diaria", "Error", "HTTP 401"), listOf("Planificación", "Transcripción lista", "hola")), rows)
        backend.stop()
    }
}
