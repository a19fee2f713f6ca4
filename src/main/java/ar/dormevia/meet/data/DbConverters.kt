/*
 * Stores MeetingState and ChunkState as their enum names; valueOf throws on a stored name that
 * matches no constant.
 */
package ar.dormevia.meet.data

import androidx.room.TypeConverter

class DbConverters {
    @TypeConverter
    fun meetingState(value: String): MeetingState = MeetingState.valueOf(value)

    @TypeConverter
    fun meetingState(value: MeetingState): String = value.name

    @TypeConverter
    fun chunkState(value: String): ChunkState = ChunkState.valueOf(value)

    @TypeConverter
    fun chunkState(value: ChunkState): String = value.name
}
