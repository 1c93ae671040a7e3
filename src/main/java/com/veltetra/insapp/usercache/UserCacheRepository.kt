package com.veltetra.insapp.usercache

interface UserCacheRepository {
    /**
     * Returns null when no cache for the id can be read.
     */
    suspend fun getUserCache(userId: String): UserCache?
    suspend fun isCacheExists(userId: String): Boolean
    suspend fun saveUserCache(userId: String, userCache: UserCache)
}
