/*
 * Sign-in body sent to the backend's login call.
 */
package ar.dormevia.meet.network

data class LoginRequest(
    val username: String,
    val password: String
)
