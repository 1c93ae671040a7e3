/*
 * Parcelable user record whose type holds an ActionTypes ordinal, defaulting to OTHER, with an
 * optional contentUrl.
 */
package com.veltetra.insapp.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Stalker(
    val fullName: String,
    val userName: String,
    val profilePhotoUrl: String,
    val isFriend: Boolean,
    var type: Int = ActionTypes.OTHER.ordinal,
    val contentUrl: String = ""
) : Parcelable
