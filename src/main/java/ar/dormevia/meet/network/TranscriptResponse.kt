/*
 * Gson model of a transcript reply that accepts the text under either of two keys.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class TranscriptResponse(
    val status: String? = null,
    val transcript: String? = null,
    val text: String? = null,
    @SerializedName("missing_sequences") val missingSequences: List<Int> = emptyList()
) {
    /**
     * Prefers transcript and falls back to text; null if both are absent.
     */
    fun resolvedText(): String? = transcript ?: text
}
