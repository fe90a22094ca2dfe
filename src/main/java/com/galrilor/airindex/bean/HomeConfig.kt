package com.galrilor.airindex.bean

/**
 * The home pane's layout as the dashboard config gives it; null until one is set. App keeps a copy.
 */
class HomeConfig private constructor() {
    var layout: String? = null

    companion object {
        private val instance = HomeConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
