/*
 * Wraps a DeviceBean as a list item and derives kind and code from the device's numeric type when
 * the device is assigned. name mirrors deviceId and note mirrors the device name. Writing note
 * also renames the wrapped device.
 */
package com.galrilor.airindex.bean

import app.philips.devicedisplay.DeviceDisplayHelper

class DeviceItemBean : ItemBean {

    var name: String? = null
        private set
    var note: String? = null
        set(value) {
            field = value
            device?.name = value
        }
    var device: DeviceBean? = null
        set(value) {
            // Assigning null is ignored, so the previous device and its classification are kept.
            if (value != null) {
                field = value
                name = value.deviceId
                note = value.name
                val deviceType = value.type
                // Type 3 becomes a disconnected place. Types 2 and 6 are classified by model
                // number. Type 4 is unsupported, and every other type gets the default code.
                if (3 == deviceType) {
                    kind = KIND_PLACE
                    code = CODE_DEVICE_DISCONNECTED
                } else if (2 == deviceType || 6 == deviceType) {
                    updateStatus(value.modelNumber)
                } else if (4 == deviceType) { // 不兼容
                    kind = KIND_DEVICE
                    code = CODE_DEVICE_UNSUPPORTED
                } else {
                    kind = KIND_DEVICE
                    code = CODE_DEVICE_DEFAULT
                }
            }
        }

    constructor() : super() {
        kind = KIND_DEVICE
        code = CODE_DEVICE_DEFAULT
    }

    constructor(bean: DeviceBean?) : super() {
        device = bean
    }

    fun isCompatible(): Boolean {
        // The !! throws when no device has been assigned. The method returns true only for types 6
        // and 7.
        device!!.run {
            if (type == 7) {
                return true
            } else if(type == 6) {
                return true
            }
        }
        return false
    }

    // 檢驗DeviceModelNumber
    fun updateStatus(modelNumber: String?) {
        device!!.run {
            // The unsupported check runs first, so type 4 or an AirVibe model wins over the type-2
            // rule. The other branches leave code unchanged. For example, type 2 with a null model
            // gives kind 3, and type 6 with another model gives kind 5.
            if (4 == type || DeviceDisplayHelper.isAirVibeModel(modelNumber)) {
                kind = KIND_DEVICE
                code = CODE_DEVICE_UNSUPPORTED
            } else if (2 == type && (modelNumber == null || DeviceDisplayHelper.isAc4370Model(modelNumber))) {
                kind = 3
            } else {
                kind = 5
            }
        }
    }
}
