/*
 * Gson model of one inbox thread, listing its users under users.
 */
package com.veltetra.insapp.model

import com.google.gson.annotations.SerializedName

data class Threads(
    @SerializedName("users") val users: List<Users>,
)
