package ar.dormevia.meet.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /**
     * The backend's address, a setting: every run points it at the backend it talks to.
     */
    @Volatile var baseUrl: String = "http://localhost:8080/"

    /**
     * Without a token for signing in; with one, each request carries it as a bearer token.
     */
    fun create(token: String? = null): MeetApi {
        val client = OkHttpClient.Builder().apply {
            if (token != null) addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }.build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MeetApi::class.java)
    }
}
