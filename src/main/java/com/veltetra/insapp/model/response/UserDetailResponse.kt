package com.veltetra.insapp.model.response

import com.google.gson.annotations.SerializedName

/**
 * users/{id}/info/. Counts arrive as numbers and are kept as strings.
 */
data class UserDetailResponse(
    @SerializedName("user") val user: UserDetail,
)

data class UserDetail(
    @SerializedName("username") val userName: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("profile_pic_url") val profilePicUrl: String,
    @SerializedName("follower_count") val followerCount: String,
    @SerializedName("following_count") val followingCount: String,
    @SerializedName("media_count") val mediaCount: String,
)
