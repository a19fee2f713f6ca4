@file:JvmName("MeetingSyncWorkerKt")

package ar.dormevia.meet.sync

import java.time.Instant

internal fun Long.toIsoInstant(): String = Instant.ofEpochMilli(this).toString()
