/*
 * Groups the PurposeItem list under Data.filters; the list may be null.
 */
package com.philips.cdp.prxclient.datamodels.specification

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Filters (
    var purpose: List<PurposeItem>?=null
 ):Parcelable
