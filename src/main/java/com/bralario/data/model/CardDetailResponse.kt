/*
 * Maps a card detail reply, binding its hyphenated keys to camelCase properties through
 * SerializedName; valid needs no mapping because its key already matches.
 */
package com.bralario.data.model

import com.google.gson.annotations.SerializedName

data class CardDetailResponse(
    @SerializedName("bin-number")
    val binNumber: String,
    @SerializedName("card-brand")
    val cardBrand: String,
    @SerializedName("card-type")
    val cardType: String,
    @SerializedName("is-prepaid")
    val isPrepaid: Boolean,
    val valid: Boolean
)
