package com.veltetra.insapp.service

import android.app.Application
import com.github.kittinunf.fuel.Fuel
import com.google.gson.Gson
import com.veltetra.insapp.model.response.FollowersResponse
import com.veltetra.insapp.model.response.PostsResponse
import com.veltetra.insapp.model.response.UserDetailResponse
import com.veltetra.insapp.util.Prefs
import io.reactivex.Single

/**
 * Instagram's private API, called with the session cookies that the login stored.
 */
class InstaService(application: Application) {
    companion object {
        private const val BASE_URL = "https://i.instagram.com/api/v1/"
    }

    private val prefs = Prefs(application)

    fun getUserDetail(userId: String): Single<UserDetailResponse> = get("users/$userId/info/")

    fun getFollowers(userId: String): Single<FollowersResponse> = get("friendships/$userId/followers/")

    fun getUserPosts(userId: String): Single<PostsResponse> = get("feed/user/$userId/")

    private inline fun <reified T> get(path: String): Single<T> = Single.fromCallable {
        val (_, _, result) = Fuel.get(BASE_URL + path)
            .header("Cookie", "ds_user_id=${prefs.getInstagramUserId()}; sessionid=${prefs.getInstagramSessionId()}")
            .timeout(30000)
            .responseString()
        Gson().fromJson(result.get(), T::class.java)
    }
}
