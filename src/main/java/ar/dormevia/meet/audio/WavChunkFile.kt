/*
 * Writes one audio chunk to a ".partial" file and publishes it under the same name without that
 * suffix. The constructor truncates the file and reserves a zeroed header, write appends raw PCM
 * and counts its bytes, and finish writes the real header, syncs and renames. A chunk with no
 * audio is deleted, and finish returns null. Until finish runs, the header stays zeroed, and
 * AudioRecovery rebuilds it from the file length.
 */
package ar.dormevia.meet.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class WavChunkFile(
    private val partialFile: File,
    private val sampleRate: Int = 16_000,
) : AutoCloseable {
    private val output: RandomAccessFile
    var pcmBytes = 0L
        private set

    init {
        require(partialFile.name.endsWith(".partial"))
        partialFile.parentFile?.mkdirs()
        output = RandomAccessFile(partialFile, "rw")
        output.setLength(0)
        output.write(ByteArray(WAV_HEADER_BYTES))
    }

    fun write(data: ByteArray, offset: Int, length: Int) {
        require(length >= 0 && offset >= 0 && offset + length <= data.size)
        if (length == 0) return
        output.write(data, offset, length)
        pcmBytes += length
    }

    fun finish(): File? {
        if (pcmBytes == 0L) {
            output.close()
            partialFile.delete()
            return null
        }
        output.seek(0)
        output.write(WavHeader.bytes(pcmBytes, sampleRate))
        // The header and data are flushed to disk before the file is renamed.
        output.fd.sync()
        output.close()

        val finalFile = File(
            partialFile.parentFile,
            partialFile.name.removeSuffix(".partial"),
        )
        try {
            Files.move(
                partialFile.toPath(),
                finalFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Exception) {
            // This plain move is used when the atomic move is refused.
            Files.move(
                partialFile.toPath(),
                finalFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        return finalFile
    }

    override fun close() {
        // The check lets close run safely after finish has already closed the file.
        if (output.channel.isOpen) output.close()
    }
}
