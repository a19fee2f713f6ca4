/*
 * Module-internal exception that holds only a message and no cause.
 */
package ar.dormevia.meet.sync

internal class RetryableSyncException(message: String) : Exception(message)
