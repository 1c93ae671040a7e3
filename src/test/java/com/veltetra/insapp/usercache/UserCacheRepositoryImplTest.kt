/*
 * Tests that UserCacheRepositoryImpl stores each user's cache as a file named user_cache_<id>.json
 * in the folder it is given, that a second save replaces the first, and that a file cut short
 * reads as null.
 */
package com.veltetra.insapp.usercache

import com.veltetra.insapp.model.Stalker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UserCacheRepositoryImplTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun savesFindsAndReadsOneFilePerUser() = runBlocking {
        val repository = UserCacheRepositoryImpl(folder.root.absolutePath)
        // The second Stalker has an empty picture and leaves out the fifth argument, so its
        // default value must also come back intact after the round trip.
        val stalkers = listOf(Stalker("Ada Lovelace", "ada", "https://p/1.jpg", true, 2), Stalker("Alan", "alan", "", false))
        assertFalse(repository.isCacheExists("7"))
        assertNull(repository.getUserCache("7"))

        repository.saveUserCache("7", UserCache("7", stalkers))
        assertTrue(File(folder.root, "user_cache_7.json").exists())
        assertTrue(repository.isCacheExists("7"))
        assertEquals(UserCache("7", stalkers), repository.getUserCache("7"))

        // Saving again for the same id overwrites the file: only one stalker remains.
        repository.saveUserCache("7", UserCache("7", stalkers.take(1)))
        assertEquals(stalkers.take(1), repository.getUserCache("7")!!.stalkers)
        assertFalse(repository.isCacheExists("8"))
    }

    @Test
    fun brokenFileReadsAsNull() = runBlocking {
        // The JSON stops inside the stalkers array, so parsing must fail and give null rather than
        // throw.
        File(folder.root, "user_cache_9.json").writeText("{\"userId\": \"9\", \"stalkers\": [")
        assertNull(UserCacheRepositoryImpl(folder.root.absolutePath).getUserCache("9"))
    }
}
