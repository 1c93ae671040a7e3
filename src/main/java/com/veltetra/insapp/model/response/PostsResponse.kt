package com.veltetra.insapp.model.response

import com.google.gson.annotations.SerializedName

/**
 * feed/user/{id}/.
 */
data class PostsResponse(
    @SerializedName("items") val posts: List<Post>,
)
