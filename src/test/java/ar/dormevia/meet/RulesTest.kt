/*
 * Pins two rules that need no Android. ManifestBuilder.build turns an ended meeting and its chunk
 * rows into a FinishManifest or refuses with a message. MeetingState.canTransitionTo is checked
 * against a full table of allowed moves.
 */
package ar.dormevia.meet

import ar.dormevia.meet.data.AudioChunkEntity
import ar.dormevia.meet.data.FinishManifest
import ar.dormevia.meet.data.ManifestBuilder
import ar.dormevia.meet.data.MeetingEntity
import ar.dormevia.meet.data.MeetingState
import ar.dormevia.meet.data.MeetingState.CREATED
import ar.dormevia.meet.data.MeetingState.ERROR
import ar.dormevia.meet.data.MeetingState.RECORDING
import ar.dormevia.meet.data.MeetingState.STOPPED
import ar.dormevia.meet.data.MeetingState.TRANSCRIBING
import ar.dormevia.meet.data.MeetingState.TRANSCRIPT_READY
import ar.dormevia.meet.data.MeetingState.UPLOADING
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    private val ended = MeetingEntity("m", null, "t", "", "", "", true, 0, 0, endedAtEpochMs = 5)

    /**
     * Each chunk is 10 samples long: two of them total 20 in the manifest, and the second must
     * start at sample 10.
     */
    private fun chunk(sequence: Int, start: Long) = AudioChunkEntity("m", sequence, "", "", 0, 10, start, 0)

    private fun refusal(meeting: MeetingEntity, vararg chunks: AudioChunkEntity) =
        runCatching { ManifestBuilder.build(meeting, chunks.toList()) }.exceptionOrNull()?.message

    @Test
    fun theManifestRefusesGapsOffsetsAndAWrongLastSequence() {
        // Chunks given out of order are accepted; the manifest holds 5 from endedAtEpochMs, 2
        // chunks, last sequence 1 and 20 samples.
        assertEquals(FinishManifest(5, 2, 1, 20), ManifestBuilder.build(ended, listOf(chunk(1, 10), chunk(0, 0))))
        assertEquals("La reunión aún no terminó", refusal(ended.copy(endedAtEpochMs = null), chunk(0, 0)))
        assertEquals("Secuencias incompletas o no contiguas", refusal(ended, chunk(0, 0), chunk(2, 10)))
        // An expectedChunks of 3 with only sequences 0 and 1 counts as incomplete.
        assertEquals("Secuencias incompletas o no contiguas", refusal(ended.copy(expectedChunks = 3), chunk(0, 0), chunk(1, 10)))
        assertEquals("last_sequence inconsistente", refusal(ended.copy(lastSequence = 0), chunk(0, 0), chunk(1, 10)))
        // A start of 11 instead of 0 + 10 leaves a one-sample gap.
        assertEquals("Offsets de muestras discontinuos", refusal(ended, chunk(0, 0), chunk(1, 11)))
    }

    @Test
    fun meetingStatesMoveOnlyAsTheirRulesList() {
        val allowed = mapOf(
            CREATED to setOf(RECORDING, ERROR),
            RECORDING to setOf(STOPPED, UPLOADING, ERROR),
            STOPPED to setOf(UPLOADING, ERROR),
            UPLOADING to setOf(STOPPED, TRANSCRIBING, ERROR),
            TRANSCRIBING to setOf(TRANSCRIPT_READY, ERROR),
            TRANSCRIPT_READY to setOf(ERROR),
            ERROR to setOf(ERROR),
        )
        // Every pair of states is checked both ways, so any transition added or removed outside
        // this table fails.
        for (from in MeetingState.values()) for (to in MeetingState.values())
            assertEquals("$from -> $to", to in allowed.getValue(from), from.canTransitionTo(to))
    }
}
