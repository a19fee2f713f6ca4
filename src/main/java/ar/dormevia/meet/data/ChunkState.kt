/*
 * Upload lifecycle of an audio chunk, stored by name.
 */
package ar.dormevia.meet.data

enum class ChunkState {
    PENDING,
    UPLOADING,
    UPLOADED,
    ERROR,
}
