/*
 * Summary of a finished recording, produced by ManifestBuilder.build from checked chunks.
 */
package ar.dormevia.meet.data

data class FinishManifest(
    val endedAtEpochMs: Long,
    val expectedChunks: Int,
    val lastSequence: Int,
    val totalSamples: Long,
)
