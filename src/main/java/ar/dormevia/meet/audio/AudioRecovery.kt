/*
 * Rebuilds a meeting's audio chunk rows from the WAV files left in its directory, for example
 * after an interrupted recording. Files named by a numeric sequence are processed in ascending
 * numeric order, so 10 comes after 9. Unfinished ".partial" files first get a header computed from
 * their length and are renamed to the final name. Each kept file is hashed and inserted with a
 * start sample that continues from the chunks inserted before it.
 */
package ar.dormevia.meet.audio

import android.content.Context
import ar.dormevia.meet.data.AppDatabase
import ar.dormevia.meet.data.AudioChunkEntity
import java.io.File

object AudioRecovery {
    private val filePattern = Regex("""^(\d+)\.wav(?:\.partial)?$""")

    suspend fun reconcile(context: Context, meetingId: String) {
        val dao = AppDatabase.get(context).meetingDao()
        // Meetings with no row are left alone, so chunk rows are never created without a parent
        // meeting.
        if (dao.getMeeting(meetingId) == null) return

        val directory = File(context.filesDir, "audio/$meetingId")
        var nextSample = 0L
        directory
            .listFiles()
            ?.mapNotNull { file ->
                filePattern.matchEntire(file.name)?.groupValues?.get(1)?.toIntOrNull()?.let { seq ->
                    seq to file
                }
            }
            ?.sortedBy { it.first }
            ?.forEach { (sequence, source) ->
                val file = if (source.name.endsWith(".partial")) {
                    // A partial file holding only its placeholder header, or less, has no audio
                    // and is skipped without repair.
                    if (source.length() <= WAV_HEADER_BYTES) return@forEach
                    WavHeader.repair(source)
                    val restored = File(source.parentFile, source.name.removeSuffix(".partial"))
                    // If the rename fails, the file is left out of this pass.
                    if (!source.renameTo(restored)) return@forEach
                    restored
                } else {
                    source
                }
                val dataBytes = file.length() - WAV_HEADER_BYTES
                if (dataBytes <= 0L) return@forEach
                // Each mono 16-bit frame is two bytes. For example, a 64,044-byte file has 64,000
                // data bytes, 32,000 frames and a duration of 2,000 ms.
                val frames = dataBytes / 2
                dao.insertChunk(
                    AudioChunkEntity(
                        meetingId = meetingId,
                        sequence = sequence,
                        filePath = file.absolutePath,
                        sha256 = Checksums.sha256(file),
                        byteCount = file.length(),
                        sampleCount = frames,
                        startSample = nextSample,
                        // 16 kHz mono 16-bit PCM: 32000 bytes per second
                        durationMs = dataBytes * 1000 / 32_000,
                    ),
                )
                // Only inserted chunks advance the start position, so a skipped file leaves no
                // gap.
                nextSample += frames
            }
    }
}
