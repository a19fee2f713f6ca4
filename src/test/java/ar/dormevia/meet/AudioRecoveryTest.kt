/*
 * Checks that AudioRecovery.reconcile turns a meeting's leftover .wav.partial files into chunk
 * rows. A finished partial and a closed one with audio are renamed to .wav and given contiguous
 * sample offsets and checksums, and the closed one gets its header rewritten. An empty partial is
 * left as it is.
 */
package ar.dormevia.meet

import ar.dormevia.meet.TestHost.app
import ar.dormevia.meet.TestHost.dao
import ar.dormevia.meet.audio.AudioRecovery
import ar.dormevia.meet.audio.Checksums
import ar.dormevia.meet.audio.WavChunkFile
import ar.dormevia.meet.audio.WavHeader
import ar.dormevia.meet.data.MeetingEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioRecoveryTest {
    @Test
    fun repairsPartialsWithAudioAndRegistersChunkFilesWithoutRows() {
        dao { upsertMeeting(MeetingEntity("recuperada", null, "r", "", "", "", true, 0, 0)) }
        val directory = File(app.filesDir, "audio/recuperada")
        // One second at 16 kHz is 32,000 bytes, or 16,000 samples; the next chunk is half that,
        // 8,000 samples, and is only closed, so its header is still the placeholder.
        WavChunkFile(File(directory, "0.wav.partial")).apply { write(TestHost.tone(1.0), 0, 32_000) }.finish()
        WavChunkFile(File(directory, "1.wav.partial")).apply { write(TestHost.tone(0.5), 0, 16_000) }.close()
        WavChunkFile(File(directory, "2.wav.partial")).close()
        runBlocking { AudioRecovery.reconcile(app, "recuperada") }

        val chunks = dao { getChunks("recuperada") }
        assertEquals(listOf(0 to 0L, 1 to 16_000L), chunks.map { it.sequence to it.startSample })
        assertEquals(listOf(16_000L, 8_000L), chunks.map { it.sampleCount })
        chunks.forEach { assertEquals(Checksums.sha256(File(it.filePath)), it.sha256) }
        assertArrayEquals(WavHeader.bytes(16_000), File(directory, "1.wav").readBytes().copyOf(44))
        assertEquals(setOf("0.wav", "1.wav", "2.wav.partial"), directory.list()!!.toSet())
    }
}
