/*
 * Validates a stopped meeting's chunks and summarizes them as a FinishManifest, throwing
 * IllegalArgumentException on any inconsistency.
 */
package ar.dormevia.meet.data

object ManifestBuilder {
    fun build(meeting: MeetingEntity, chunks: List<AudioChunkEntity>): FinishManifest {
        val endedAt = requireNotNull(meeting.endedAtEpochMs) { "La reunión aún no terminó" }
        val ordered = chunks.sortedBy { it.sequence }
        val expected = meeting.expectedChunks ?: ordered.size
        // With expected 3 the sequences must be exactly [0,1,2], so a gap or an extra chunk fails;
        // with no chunks and no expectedChunks this passes and yields lastSequence -1.
        require(ordered.map { it.sequence } == (0 until expected).toList()) {
            "Secuencias incompletas o no contiguas"
        }
        require(meeting.lastSequence == null || meeting.lastSequence == expected - 1) {
            "last_sequence inconsistente"
        }
        var nextSample = 0L
        // Chunks of 100 and 50 samples must start at 0 and 100, giving totalSamples 150.
        ordered.forEach { chunk ->
            require(chunk.startSample == nextSample) { "Offsets de muestras discontinuos" }
            nextSample += chunk.sampleCount
        }
        return FinishManifest(endedAt, expected, expected - 1, nextSample)
    }
}
