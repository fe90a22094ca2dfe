/*
 * Plays haptic feedback on a View by mapping each HapticType to a platform feedback constant.
 */
package app.haptics

import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Performs haptic feedback through a [View].
 */
internal class ViewHapticFeedback(
  private val view: View
) : HapticPerformer {

  /**
   * clickType plays LONG_PRESS and longPressType plays TEXT_HANDLE_MOVE; any other type does
   * nothing.
   */
  override fun perform(type: HapticType) {
    when {
      type == HapticType.clickType -> {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      }
      type == HapticType.longPressType -> {
        view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
      }
    }
  }
}
