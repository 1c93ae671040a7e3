/*
 * Gson model wrapping the list of threads under the threads key.
 */
package com.veltetra.insapp.model

import com.google.gson.annotations.SerializedName

data class Inbox(
    @SerializedName("threads") val threads: List<Threads>,
)
