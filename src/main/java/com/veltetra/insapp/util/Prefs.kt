package com.veltetra.insapp.util

import android.content.Context

/**
 * The app's stored state: the Instagram login, the premium flag and the stalker cache time.
 */
class Prefs(context: Context) {
    companion object {
        private const val PREFS_NAME = "insapp_prefs"
        private const val INSTAGRAM_USER_ID = "instagram_user_id"
        private const val INSTAGRAM_SESSION_ID = "instagram_session_id"
        private const val PREMIUM = "premium"
        private const val USER_CACHE_TIME = "user_cache_time"
    }

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isLogin(): Boolean = getInstagramUserId().isNotEmpty() && getInstagramSessionId().isNotEmpty()

    fun isPremium(): Boolean = preferences.getBoolean(PREMIUM, false)

    fun setPremium(isPremium: Boolean) = preferences.edit().putBoolean(PREMIUM, isPremium).apply()

    fun getInstagramUserId(): String = preferences.getString(INSTAGRAM_USER_ID, "") ?: ""

    fun setInstagramUserId(userId: String) = preferences.edit().putString(INSTAGRAM_USER_ID, userId).apply()

    fun getInstagramSessionId(): String = preferences.getString(INSTAGRAM_SESSION_ID, "") ?: ""

    fun setInstagramSessionId(sessionId: String) =
        preferences.edit().putString(INSTAGRAM_SESSION_ID, sessionId).apply()

    fun getUserCacheTime(): Long = preferences.getLong(USER_CACHE_TIME, 0)

    fun setUserCacheTime(time: Long) = preferences.edit().putLong(USER_CACHE_TIME, time).apply()

    fun logout() = preferences.edit().remove(INSTAGRAM_USER_ID).remove(INSTAGRAM_SESSION_ID).apply()
}
