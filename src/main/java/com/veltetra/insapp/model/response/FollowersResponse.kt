package com.veltetra.insapp.model.response

import com.google.gson.annotations.SerializedName
import com.veltetra.insapp.model.Users

/**
 * friendships/{id}/followers/.
 */
data class FollowersResponse(
    @SerializedName("users") val users: List<Users>,
)
