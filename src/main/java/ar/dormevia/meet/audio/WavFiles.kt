/*
 * Size of the PCM WAV header that comes before the sample data.
 */
package ar.dormevia.meet.audio

const val WAV_HEADER_BYTES = 44
