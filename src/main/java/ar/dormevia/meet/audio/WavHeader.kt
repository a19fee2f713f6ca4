/*
 * Builds the standard 44-byte PCM WAV header, and rewrites it in place for files whose header was
 * never finalized. All multi-byte fields are little-endian. Sizes come from the PCM byte count,
 * and the rate fields come from the sample format.
 */
package ar.dormevia.meet.audio

import java.io.File
import java.io.RandomAccessFile

object WavHeader {
    fun bytes(
        pcmBytes: Long,
        sampleRate: Int = 16_000,
        channels: Int = 1,
        bitsPerSample: Int = 16,
    ): ByteArray {
        require(pcmBytes in 0..(0xffffffffL - 15L)) { "WAV demasiado grande" }
        // For 16 kHz mono 16-bit audio, byteRate is 32,000 and blockAlign is 2.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val data = ByteArray(WAV_HEADER_BYTES)

        fun ascii(offset: Int, text: String) {
            for (index in text.indices) data[offset + index] = text[index].code.toByte()
        }

        fun uint32(offset: Int, value: Long) {
            var current = value
            for (index in 0..3) {
                data[offset + index] = (current and 0xff).toByte()
                current = current shr 8
            }
        }

        fun uint16(offset: Int, value: Int) {
            data[offset] = (value and 0xff).toByte()
            data[offset + 1] = ((value ushr 8) and 0xff).toByte()
        }

        ascii(0, "RIFF")
        // The RIFF size counts the remaining 36 header bytes plus the data, for example 32,036 for
        // 32,000 PCM bytes.
        uint32(4, 36 + pcmBytes)
        ascii(8, "WAVE")
        ascii(12, "fmt ")
        uint32(16, 16)
        uint16(20, 1)
        uint16(22, channels)
        uint32(24, sampleRate.toLong())
        uint32(28, byteRate.toLong())
        uint16(32, blockAlign)
        uint16(34, bitsPerSample)
        ascii(36, "data")
        uint32(40, pcmBytes)
        return data
    }

    fun repair(file: File, sampleRate: Int = 16_000): Long {
        require(file.length() >= WAV_HEADER_BYTES) { "Archivo WAV incompleto" }
        // Every byte past the header is counted as audio, including a trailing odd byte left by an
        // interrupted write.
        val pcmBytes = file.length() - WAV_HEADER_BYTES
        RandomAccessFile(file, "rw").use { output ->
            output.seek(0)
            output.write(bytes(pcmBytes, sampleRate))
            output.fd.sync()
        }
        return pcmBytes
    }
}
