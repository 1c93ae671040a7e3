/*
 * Gson model of a friend-request summary: a count with an overflow flag, plus one profile's id,
 * image and sub-text.
 */
package com.veltetra.insapp.model

import com.google.gson.annotations.SerializedName

data class FriendRequests(
    @SerializedName("request_count") val requestCount: Int,
    @SerializedName("request_count_overflow") val requestCountOverflow: Boolean,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("profile_image") val profileImage: String,
    @SerializedName("sub_text") val subText: String,
)
