@file:JvmName("MeetApiKt")

package ar.dormevia.meet.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
