/*
 * Wraps an Int as a haptic kind, with click and long-press values taken from HapticTypeDefaults.
 */
package app.haptics

@JvmInline
value class HapticType(private val value: Int) {

  companion object {

    val clickType: HapticType get() = HapticTypeDefaults.clickType

    val longPressType: HapticType get() = HapticTypeDefaults.longPressType
  }

}
