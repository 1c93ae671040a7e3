package com.veltetra.insapp.model.testUsers

import com.google.gson.annotations.SerializedName

/**
 * randomuser.me's answer: sample people under "results".
 */
data class TestStalkers(
    @SerializedName("results") val stalkers: List<TestStalker>,
)

data class TestStalker(
    @SerializedName("name") val name: Name,
    @SerializedName("email") val email: String,
    @SerializedName("picture") val picture: Picture,
)

data class Name(
    @SerializedName("first") val first: String,
    @SerializedName("last") val last: String,
)

data class Picture(
    @SerializedName("large") val large: String,
)
