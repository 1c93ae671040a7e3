package com.veltetra.insapp.model.response

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A feed item; imageResponse is null for posts without images.
 */
@Parcelize
data class Post(
    @SerializedName("image_versions2") val imageResponse: ImageResponse?,
) : Parcelable

@Parcelize
data class ImageResponse(
    @SerializedName("candidates") val images: List<Image>?,
) : Parcelable

@Parcelize
data class Image(
    @SerializedName("url") val url: String,
) : Parcelable
