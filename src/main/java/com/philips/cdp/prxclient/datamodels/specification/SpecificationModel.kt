/*
 * Top-level specification response holding a success flag and Data; parseJsonResponseData turns
 * the JSONObject into text and has Gson build a new SpecificationModel rather than filling this
 * one.
 */
package com.philips.cdp.prxclient.datamodels.specification

import android.os.Parcelable
import app.model.JsonResponseParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import org.json.JSONObject

@Parcelize
class SpecificationModel (

    @SerializedName("success") var success: Boolean? = null,
    var data: Data? = null

):JsonResponseParser(),Parcelable{
    override fun parseJsonResponseData(response: JSONObject?): JsonResponseParser? {
        try {
            if (response == null) return null
            return Gson().fromJson<SpecificationModel>(response.toString(), SpecificationModel::class.java)
        } catch (e: JsonParseException) {

        }
        // Malformed JSON lands here, returning null just as null input does.
        return null
    }
}
