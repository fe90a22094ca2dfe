/*
 * Parcelable wrapper whose only field is a nullable FeatureItem list.
 */
package com.philips.cdp.prxclient.datamodels.specification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Features (
    var feature: List<FeatureItem>?=null
 ):Parcelable
