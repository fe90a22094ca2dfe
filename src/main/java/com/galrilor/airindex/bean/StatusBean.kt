/*
 * Status item with KIND_STATUS. enabled and count stay at their defaults because they are only
 * privately settable.
 */
package com.galrilor.airindex.bean

class StatusBean : ItemBean {

    var enabled: Boolean = false
        private set
    var count: Int = 0
        private set

    constructor() {
        kind = KIND_STATUS
    }

    companion object
}
