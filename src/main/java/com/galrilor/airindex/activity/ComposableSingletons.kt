package com.galrilor.airindex.activity

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galrilor.airindex.R

internal object ComposableSingletons {
  // Shared composable pieces of the about screen: its title text and its icon
  object FIAboutActivityKt {
    /**
     * Created once per process, so recomposition reuses this lambda instead of allocating another.
     */
    val lambda1: @Composable () -> Unit = {
      Text(text = stringResource(R.string.Settings_About))
    }

    /**
     * The null contentDescription marks the icon as decorative.
     */
    val lambda2: @Composable () -> Unit = {
      Icon(imageVector = Icons.Filled.Info, contentDescription = null)
    }
  }
}
