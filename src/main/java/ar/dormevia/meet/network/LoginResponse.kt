/*
 * Login reply carrying a token under either of two names.
 */
package ar.dormevia.meet.network

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val token: String? = null,
    @SerializedName("access_token") val accessToken: String? = null
) {
    /**
     * If both are present, access_token wins; if neither is present, error throws
     * IllegalStateException.
     */
    fun resolvedToken(): String = accessToken ?: token ?: error("El backend no devolvió token")
}
