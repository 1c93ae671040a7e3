/*
 * Loads a list of Stalker entries and a profile for the main screen and exposes them, with
 * loading, error and premium flags, as LiveData. A logged-in user goes through a service chain:
 * profile details, then followers, which are cached and sampled into the list, then the user's
 * image posts. Anyone else gets placeholder people and a profile from two requests to a
 * random-user web service. The image posts and a per-username map of posts are shared state read
 * by getRandomImagePost. Rx subscriptions gather in one CompositeDisposable that onCleared clears.
 */
package com.veltetra.insapp.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veltetra.insapp.common.SingleLiveEvent
import com.veltetra.insapp.model.MyProfile
import com.veltetra.insapp.model.Stalker
import com.veltetra.insapp.model.Users
import com.veltetra.insapp.model.response.Post
import com.veltetra.insapp.model.testUsers.TestStalkers
import com.veltetra.insapp.service.InstaService
import com.veltetra.insapp.usercache.UserCache
import com.veltetra.insapp.usercache.UserCacheRepository
import com.veltetra.insapp.usercache.UserCacheRepositoryImpl
import com.veltetra.insapp.util.Prefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.Reader
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built lazily on first use, which comes from manageStalkers on an IO thread, and stores
     * caches under the app's cache directory.
     */
    private val userCacheRepository: UserCacheRepository by lazy { UserCacheRepositoryImpl(application.cacheDir.absolutePath) }
    private val prefs by lazy { Prefs(application) }
    private val service = InstaService(application)
    /**
     * Holds every Rx subscription made here so onCleared can drop them all together.
     */
    private val disposable = CompositeDisposable()
    private val stalkers = MutableLiveData<List<Stalker>>()
    private val myProfile = MutableLiveData<MyProfile>()
    private val isLoading = SingleLiveEvent<Boolean>()
    /**
     * showError always sets null here, so observers react to the event arriving rather than to its
     * value.
     */
    private val isError = SingleLiveEvent<Any?>()
    private val isPremium = MutableLiveData<Boolean>()
    /**
     * Appended to by each successful getUserPosts and never emptied, so repeated loads add to the
     * posts already held.
     */
    private val imagePosts = mutableListOf<Post>()
    /**
     * Pins one post per username; a null stored when no posts were loaded yet is retried on the
     * next call.
     */
    private val stalkerPostMap = mutableMapOf<String, Post?>()

    fun getStalkers(): MutableLiveData<List<Stalker>> {
        return stalkers
    }

    fun getMyProfile(): MutableLiveData<MyProfile> {
        return myProfile
    }

    fun isLoading(): SingleLiveEvent<Boolean> {
        return isLoading
    }

    fun isError(): SingleLiveEvent<Any?> {
        return isError
    }

    fun isPremium(): MutableLiveData<Boolean> {
        return isPremium
    }


    /**
     * Loading is shown before branching; the saved login flag alone picks the service chain or the
     * placeholder data.
     */
    fun loadStalkers() {
        showLoading()
        if (isLogged())
            getStalkersFromService()
        else
            getDummy()
    }


    private fun getStalkersFromService(){
        // Reads the saved user id off the main thread; the Rx calls below choose their own
        // schedulers.
        viewModelScope.launch(Dispatchers.IO) {
            getUserDetail(getInstagramUserId())
        }
    }

    private fun getUserDetail(userId: String) {
        // Step one of the chain: followers are requested only after the profile arrives, and an
        // error ends the chain there.
        val dispose = service.getUserDetail(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    val user = it.user
                    myProfile.value = MyProfile(
                        userId,
                        user.userName,
                        user.fullName,
                        user.profilePicUrl,
                        user.followerCount,
                        user.followingCount,
                        user.mediaCount
                    )
                    getFollowers(userId)
                },
                { error ->
                    showErrorForService(error)
                }
            )
        disposable.add(dispose)
    }

    private fun getFollowers(userId: String) {
        val disposeForFollowers = service.getFollowers(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // manageStalkers moves to Main itself for LiveData writes and hideLoading uses
                    // postValue, so this block may run on IO. Posts load at the same time, not
                    // after the list.
                    viewModelScope.launch(Dispatchers.IO) {
                        manageStalkers(userId, it.users)
                        hideLoading()
                    }
                    getUserPosts(userId)
                },
                { error ->
                    showErrorForService(error)
                }
            )
        disposable.add(disposeForFollowers)
    }

    /**
     * Resamples followers when no cache exists for this user or the saved time is at least 1000 *
     * 60 * 30 = 1,800,000 ms (30 minutes) old; otherwise reuses the cached list.
     */
    private suspend fun manageStalkers(userId: String, users: List<Users>) {
        withContext(Dispatchers.IO){
            val cacheExist = userCacheRepository.isCacheExists(userId)
            // if cache not exist or cache time expire then fetch from service
            if (cacheExist.not() || (System.currentTimeMillis() - prefs.getUserCacheTime()) >= (1000 * 60 * 30)){
                // Shuffling first makes the kept 30 a random pick: 120 followers give 30 random
                // ones, 12 give all 12 in random order. Each gets true and Random.nextInt(3),
                // which is 0, 1 or 2.
                val mixedUsers = users.shuffled()
                var stalkersList = mutableListOf<Stalker>()
                if (mixedUsers.size > 30){
                    try {
                        stalkersList = mixedUsers.subList(0, 30).map {
                            Stalker(it.fullName,it.username,it.profilePicUrl, true, Random.nextInt(3), "")
                        }.toMutableList()
                    } catch (e : Exception) {}
                } else {
                    stalkersList = mixedUsers.map {
                        Stalker(it.fullName,it.username,it.profilePicUrl, true, Random.nextInt(3), "")
                    }.toMutableList()
                }
                // The cache is written before its time is saved, so a time is only recorded after
                // a save.
                val userCache = UserCache(userId, stalkersList)
                userCacheRepository.saveUserCache(userId, userCache)
                prefs.setUserCacheTime(System.currentTimeMillis())
                withContext(Dispatchers.Main){
                    stalkers.value = stalkersList
                }
                return@withContext
            }
            // then fetch from cache
            val userCache = userCacheRepository.getUserCache(userId)
            // When the repository returns no cache, the list is set to null.
            val stalkersResult = userCache?.stalkers
            withContext(Dispatchers.Main){
                stalkers.value = stalkersResult
            }
        }
    }

    private fun getUserPosts(userId: String) {
        val disposePosts = service.getUserPosts(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Keeps only posts with an image and caps them at 10 random ones: 25 image
                    // posts give 10, 7 give all 7. A failed request leaves the held posts as they
                    // were.
                    imagePosts.addAll(
                        it.posts
                            .filter { it.imageResponse != null }
                            .let {
                                if (it.size > 10)
                                    it.shuffled().take(10)
                                else
                                    it
                            }
                    )
                },
                {

                }
            )
        disposable.add(disposePosts)
    }

    /**
     * Starts two requests that don't wait for each other, so the list and the profile can arrive
     * in either order.
     */
    private fun getDummy() {
        val stalkersList = mutableListOf<Stalker>()
        // Asks for 30 random people with a 30-second timeout; the same Gson shape is used for the
        // single-person request below.
        Fuel.get("https://randomuser.me/api/?results=30")
            .timeout(30000)
            .response(object : ResponseDeserializable<TestStalkers> {
                override fun deserialize(content: Reader): TestStalkers {
                    return Gson().fromJson(content, object : TypeToken<TestStalkers>() {}.type)
                }
            }) { _, _, result ->
                // A failed request shows retry as the service path does.
                val testStalkers = result.component1()
                if (testStalkers == null) {
                    showErrorForService(result.component2())
                    return@response
                }
                testStalkers.stalkers.forEach {
                    stalkersList.add(
                        Stalker(
                            "${it.name.first} ${it.name.last}",
                            it.email.substringBefore("@"),
                            it.picture.large,
                            Random.nextBoolean(),
                            Random.nextInt(3),
                            ""
                        )
                    )
                }
                // The list is posted once, with however many people came back.
                stalkers.postValue(stalkersList)
                hideLoading()
            }

        // Only the first returned person is used, under the fixed id "9". Upper bounds of nextInt
        // are exclusive: followers 100 to 9999, following 100 to 499, media 50 to 99.
        Fuel.get("https://randomuser.me/api")
            .timeout(30000)
            .response(object : ResponseDeserializable<TestStalkers> {
                override fun deserialize(content: Reader): TestStalkers {
                    return Gson().fromJson(content, object : TypeToken<TestStalkers>() {}.type)
                }
            }) { _, _, result ->
                // Without an answer the profile stays empty; the list's request shows the error.
                val myProfileDummy = result.component1()?.stalkers?.get(0) ?: return@response
                myProfile.postValue(
                    MyProfile(
                        "9",
                        myProfileDummy.email.substringBefore("@"),
                        "${myProfileDummy.name.first} ${myProfileDummy.name.last}",
                        myProfileDummy.picture.large,
                        Random.nextInt(100,10000).toString(),
                        Random.nextInt(100,500).toString(),
                        Random.nextInt(50,100).toString()
                    )
                )
            }
    }

    /**
     * Only an error with a localized message reaches showError; with none, the loading and error
     * state stay unchanged.
     */
    private fun showErrorForService(error: Throwable?){
        error?.localizedMessage?.let {
            showError(it)
        }
    }

    /**
     * Writes with value, so it needs the main thread; the Rx error handlers observe on the main
     * thread.
     */
    private fun showError(errorMessage: String) {
        isLoading.value = false
        isError.value = null
    }

    private fun showLoading(){
        // postValue lets the IO-thread and network callbacks show or hide loading.
        isLoading.postValue(true)
    }

    private fun hideLoading(){
        isLoading.postValue(false)
    }

    fun isLogged(): Boolean {
        return prefs.isLogin()
    }

    /**
     * For "ann.lee" asked twice, both calls return the same post once one was picked; different
     * usernames may share a post since picks are independent.
     */
    fun getRandomImagePost(stalkerUsername: String) : Post? {
        var randomImagePost = stalkerPostMap[stalkerUsername]
        if (randomImagePost == null) {
            randomImagePost = imagePosts.randomOrNull()
        }
        stalkerPostMap[stalkerUsername] = randomImagePost
        return randomImagePost
    }

    private fun getInstagramUserId(): String {
        return prefs.getInstagramUserId()
    }

    /**
     * Drops every pending Rx call; coroutines in viewModelScope are cancelled by the framework as
     * the model is cleared.
     */
    override fun onCleared() {
        disposable.clear()
        super.onCleared()
    }

    fun logout() {
        // Clears the login through prefs off the main thread; nothing here reloads or resets the
        // LiveData.
        viewModelScope.launch(Dispatchers.IO) {
            prefs.logout()
        }
    }
}
