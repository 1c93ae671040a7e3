// Stand-ins for the two servers the app calls and can't reach here: Instagram's private API
// (answers computed from instagram.json) and randomuser.me (people made at random). Both are
// local HTTP servers on 127.0.0.1; route() sends the app's Fuel requests for the real hosts to them.
package stubs

import com.github.kittinunf.fuel.core.FuelManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlin.random.Random

object StubServers {
    private var instagram: HttpServer? = null
    private var randomUser: HttpServer? = null

    /** Starts both stand-ins once and routes https://i.instagram.com and https://randomuser.me to them. */
    @Synchronized
    fun route() {
        if (instagram != null) return
        instagram = serve(::instagram)
        randomUser = serve(::randomUser)
        val ports = mapOf("i.instagram.com" to instagram!!.address.port, "randomuser.me" to randomUser!!.address.port)
        FuelManager.instance.addRequestInterceptor { next ->
            { request ->
                ports[request.url.host]?.let { port ->
                    request.url = URL("http", "127.0.0.1", port, request.url.file)
                }
                next(request)
            }
        }
    }

    private fun serve(handler: (HttpExchange) -> Pair<Int, Any>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = handler(exchange)
                val bytes = Gson().toJson(body).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }

    private val users: List<JsonObject> by lazy {
        val text = StubServers::class.java.getResource("/instagram.json")!!.readText()
        Gson().fromJson(text, JsonObject::class.java).getAsJsonArray("users").map { it.asJsonObject }
    }

    /** The session id that the data gives a user: what Instagram's login page sets as a cookie. */
    fun sessionOf(userId: String) = users.first { it["pk"].asString == userId }["session"].asString

    private fun instagram(exchange: HttpExchange): Pair<Int, Any> {
        val match = Regex("/api/v1/(users|friendships|feed/user)/([^/]+)/(info/|followers/|)")
            .matchEntire(exchange.requestURI.path) ?: return 404 to message("no such endpoint")
        val user = users.firstOrNull { it["pk"].asString == match.groupValues[2] }
            ?: return 404 to message("user not found")
        val session = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";")
            .map { it.trim().split("=", limit = 2) }.firstOrNull { it[0] == "sessionid" }?.getOrNull(1)
        if (session != user["session"].asString) return 403 to message("login_required")
        val followers = user.getAsJsonArray("followers")
        val posts = user.getAsJsonArray("posts")
        return 200 to when (match.groupValues[1]) {
            "users" -> mapOf("status" to "ok", "user" to mapOf(
                "pk" to user["pk"].asString, "username" to user["username"].asString,
                "full_name" to user["full_name"].asString, "profile_pic_url" to picture(user["username"].asString),
                "follower_count" to followers.size(), "following_count" to user["following_count"].asInt,
                "media_count" to posts.size()))
            "friendships" -> mapOf("status" to "ok", "users" to followers.map {
                val follower = it.asJsonObject
                mapOf("username" to follower["username"].asString, "full_name" to follower["full_name"].asString,
                    "profile_pic_url" to picture(follower["username"].asString))
            })
            else -> mapOf("status" to "ok", "items" to posts.mapIndexed { index, post ->
                val image = post.asJsonObject["image"]?.takeUnless { it.isJsonNull }?.asString
                if (image == null) mapOf("id" to "${user["pk"].asString}_$index")
                else mapOf("id" to "${user["pk"].asString}_$index",
                    "image_versions2" to mapOf("candidates" to listOf(mapOf("url" to image))))
            })
        }
    }

    private fun picture(username: String) = "https://i.instagram.com/pictures/$username.jpg"

    private fun message(text: String) = mapOf("status" to "fail", "message" to text)

    private val firstNames = listOf("Ada", "Alan", "Grace", "Linus", "Margaret", "Dennis", "Barbara", "Ken")
    private val lastNames = listOf("Lovelace", "Turing", "Hopper", "Torvalds", "Hamilton", "Ritchie", "Liskov", "Thompson")

    private fun randomUser(exchange: HttpExchange): Pair<Int, Any> {
        val results = Regex("results=(\\d+)").find(exchange.requestURI.rawQuery.orEmpty())
            ?.groupValues?.get(1)?.toInt() ?: 1
        val people = JsonArray()
        repeat(results) {
            val first = firstNames.random()
            val last = lastNames.random()
            val gender = if (Random.nextBoolean()) "men" else "women"
            people.add(Gson().toJsonTree(mapOf(
                "name" to mapOf("title" to "", "first" to first, "last" to last),
                "email" to "${first.lowercase()}.${last.lowercase()}@example.com",
                "picture" to mapOf("large" to "https://randomuser.me/api/portraits/$gender/${Random.nextInt(100)}.jpg"))))
        }
        // The info object holds only results; randomuser.me also sends seed, page and version, and
        // this stub ignores every query parameter except results, such as seed or gender.
        return 200 to mapOf("results" to people, "info" to mapOf("results" to results))
    }
}
