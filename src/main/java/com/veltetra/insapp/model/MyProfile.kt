/*
 * Plain profile record; counts are kept as strings and only profilePhotoUrl is mutable.
 */
package com.veltetra.insapp.model

data class MyProfile(
    val userId: String,
    val userName: String,
    val fullName: String,
    var profilePhotoUrl: String,
    val followerCount: String,
    val followingCount: String,
    val mediaCount: String
)
