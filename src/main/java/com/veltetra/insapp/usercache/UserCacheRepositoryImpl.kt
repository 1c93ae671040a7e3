package com.veltetra.insapp.usercache

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each user has one file: cacheDir/user_cache_<userId>.json.
 */
class UserCacheRepositoryImpl(private val cacheDir: String) : UserCacheRepository {

    companion object {
        private const val FILE_EXTENSION = ".json"
        private const val USER_CACHE_FILE_PREFIX = "user_cache_"
    }

    /**
     * The existence check runs on the caller's dispatcher, not IO.
     */
    override suspend fun isCacheExists(userId: String): Boolean {
        val file = File("${File(cacheDir)}/${USER_CACHE_FILE_PREFIX}${userId}${FILE_EXTENSION}")
        return file.exists()
    }

    override suspend fun saveUserCache(userId: String, userCache: UserCache) {
        withContext(Dispatchers.IO) {
            try {
                // The JSON is built in memory first, so a serialization failure throws before the
                // old file is touched.
                val outputStream = ByteArrayOutputStream()
                val writer = JsonWriter(OutputStreamWriter(outputStream, "UTF-8"))
                writer.beginObject()
                writer.name("userId").value(userCache.userId)
                // jsonValue inserts the array text as raw JSON without re-escaping it.
                writer.name("stalkers").jsonValue(convertListToJson(userCache.stalkers.toList()))
                writer.endObject()
                writer.close()

                val cachedString = outputStream.toString("UTF-8")

                val file = File("${File(cacheDir)}/${USER_CACHE_FILE_PREFIX}${userId}${FILE_EXTENSION}")
                if (file.exists()) {
                    // After this delete, a failed write leaves no cache: the partial file is
                    // deleted too, so the next load rebuilds it. Every exception is only printed.
                    file.delete()
                }

                file.createNewFile()


                try {
                    FileWriter(file).use { fileWriter ->
                        fileWriter.write(cachedString)
                        fileWriter.flush()
                    }
                } catch (e: Exception) {
                    file.delete()
                    throw e
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override suspend fun getUserCache(userId: String): UserCache? {
        val file = File("${File(cacheDir)}/${USER_CACHE_FILE_PREFIX}${userId}${FILE_EXTENSION}")

        return withContext(Dispatchers.IO) {
            var userCache: UserCache? = null

            // A missing file or any read or parse error gives null.
            if (file.exists()) {
                try {
                    val fileInputStream = FileInputStream(file)
                    val inputStreamReader = InputStreamReader(fileInputStream)
                    val reader = JsonReader(inputStreamReader)

                    userCache = reader.use { Gson().fromJson<UserCache?>(it, UserCache::class.java) }
                } catch (e: Exception) {
                }
            }

            userCache
        }
    }

    private fun convertListToJson(myList: List<Any>): String {
        val outputStream = ByteArrayOutputStream()
        val writer = JsonWriter(OutputStreamWriter(outputStream, "UTF-8"))
        writer.beginArray()

        val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

        myList.forEach {
            // Each element is written with its runtime class, so subclass fields are included.
            gson.toJson(it, it::class.java, writer)
        }

        writer.endArray()
        writer.close()

        return outputStream.toString("UTF-8")
    }
}
