/*
 * Room database for meetings and their audio chunks, built once per process and shared through
 * get().
 */
package ar.dormevia.meet.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [MeetingEntity::class, AudioChunkEntity::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(DbConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun meetingDao(): MeetingDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "meet-zivo.db",
                ).build().also { instance = it }
            }
    }
}
