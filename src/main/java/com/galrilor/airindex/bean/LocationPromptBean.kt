/*
 * A location prompt item whose kind is always KIND_LOCATION. The two factories pair a string
 * resource with a code that tells the settings-switch prompt apart from the permission prompt.
 */
package com.galrilor.airindex.bean

import com.galrilor.airindex.R

class LocationPromptBean : ItemBean {

    var textRes: Int = 0
        private set

    /**
     * Leaves textRes and code at 0, since no factory is used.
     */
    constructor() {
        kind = KIND_LOCATION
    }

    constructor(textRes: Int) {
        this.textRes = textRes
        kind = KIND_LOCATION
    }

    companion object {
        // 在设置里开启“位置信息服务开关”
        fun createLocationDisabled(): LocationPromptBean {
            val bean = LocationPromptBean(R.string.Dashboard_LocationDisabled)
            bean.code = CODE_LOCATION_SWITCH
            return bean
        }

        // 在APP里开启地理位置服务权限
        fun createLocationPermissionButton(): LocationPromptBean {
            val bean = LocationPromptBean(R.string.Dashboard_LocationPermissionButton)
            bean.code = CODE_LOCATION_ADD
            return bean
        }
    }
}
