/*
 * Keeps one bearer token in a Preferences DataStore named "auth". The token can be read as a flow
 * or once through a suspend call. Saving overwrites the stored value. Clearing removes the key,
 * after which reads give an empty string.
 */
package ar.dormevia.meet.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

class AuthStore(private val context: Context) {
    // A missing key maps to "", so callers test for emptiness rather than null.
    val tokenFlow: Flow<String> = context.authDataStore.data.map { prefs -> prefs[TOKEN] ?: "" }

    suspend fun token(): String = tokenFlow.first()

    suspend fun saveToken(token: String): Preferences =
        context.authDataStore.edit { it[TOKEN] = token }

    suspend fun clear(): Preferences =
        context.authDataStore.edit { it.remove(TOKEN) }

    companion object {
        private val TOKEN = stringPreferencesKey("bearer_token")
    }
}
