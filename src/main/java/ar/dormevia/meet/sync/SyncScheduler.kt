/*
 * Queues a background sync of one meeting through WorkManager, which runs MeetingSyncWorker only
 * while a network connection exists.
 */
package ar.dormevia.meet.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {

    fun enqueue(context: Context, meetingId: String) {
        // The worker's input is only the meeting id. Retries back off exponentially from 10
        // seconds, giving about 10, 20, then 40 seconds.
        val request = OneTimeWorkRequest.Builder(MeetingSyncWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString(MeetingSyncWorker.MEETING_ID, meetingId)
                    .build()
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag("meeting:$meetingId")
            .build()

        // A unique name per meeting lets different meetings run independently. APPEND_OR_REPLACE
        // queues this request after pending work for the same meeting, or starts a new chain if
        // that work failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "meeting-sync:$meetingId",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
