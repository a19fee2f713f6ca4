/*
 * Declares the Retrofit endpoints for a meeting's server lifecycle: login, creating and starting a
 * meeting, uploading audio chunks, finishing, then polling status and fetching the transcript.
 * Every call suspends, and all but login return a raw Response, so callers check the status code
 * themselves.
 */
package ar.dormevia.meet.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * Parsed once when the file loads; toMediaType throws on a malformed string, so this literal must
 * stay valid.
 */
val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

interface MeetApi {

    // Returns the parsed body directly, so a non-2xx reply is thrown as an HttpException.
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/v1/meetings")
    suspend fun createMeeting(@Body request: CreateMeetingRequest): Response<CreateMeetingResponse>

    @POST("api/v1/meetings/{id}/start")
    suspend fun startMeeting(
        @Path("id") meetingId: String,
        @Body request: StartMeetingRequest,
    ): Response<Unit>

    // The audio part carries its own form name and file name; the four metadata fields are sent as
    // parts named by their annotations.
    @Multipart
    @POST("api/v1/meetings/{id}/chunks")
    suspend fun uploadChunk(
        @Path("id") meetingId: String,
        @Part audio: MultipartBody.Part,
        @Part("sequence") sequence: RequestBody,
        @Part("sha256") sha256: RequestBody,
        @Part("sample_count") sampleCount: RequestBody,
        @Part("start_sample") startSample: RequestBody,
    ): Response<Unit>

    @POST("api/v1/meetings/{id}/finish")
    suspend fun finishMeeting(
        @Path("id") meetingId: String,
        @Body request: FinishMeetingRequest,
    ): Response<Unit>

    @GET("api/v1/meetings/{id}")
    suspend fun meetingStatus(@Path("id") meetingId: String): Response<MeetingStatusResponse>

    @GET("api/v1/meetings/{id}/transcript")
    suspend fun transcript(@Path("id") meetingId: String): Response<TranscriptResponse>
}
