/*
 * Base for every list item. kind and code are plain integers that subclasses set from the
 * constants below. Both start at 0, which no constant uses.
 */
package com.galrilor.airindex.bean

open class ItemBean {

    @JvmField
    var kind: Int = 0
    var code: Int = 0

    companion object {

         const val KIND_STATUS = 1
         const val KIND_DEVICE = 2
         const val KIND_PLACE = 6
         const val KIND_LOCATION = 7
         const val KIND_READING = 10
         const val KIND_BULLETIN_ADVICE = 12
         const val KIND_BULLETIN_CAMPAIGN = 13

         const val CODE_DASHBOARD = 102
         const val CODE_DEVICE_DEFAULT = 103
         const val CODE_DEVICE_DISCONNECTED = 107
         const val CODE_DEVICE_UNSUPPORTED = 108

         const val CODE_LOCATION_SWITCH = 401
         const val CODE_LOCATION_ADD = 402
    }
}
