package com.veltetra.insapp.model

import com.google.gson.annotations.SerializedName

/**
 * One account in Instagram's user lists, such as followers.
 */
data class Users(
    @SerializedName("full_name") val fullName: String,
    @SerializedName("username") val username: String,
    @SerializedName("profile_pic_url") val profilePicUrl: String,
)
