/*
 * Computes a file's SHA-256 by streaming it through a fixed buffer and returns the digest as 64
 * lowercase hex characters.
 */
package ar.dormevia.meet.audio

import java.io.File
import java.security.MessageDigest

object Checksums {
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // A negative count marks the end of the stream.
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
