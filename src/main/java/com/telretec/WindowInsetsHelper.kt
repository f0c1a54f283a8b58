package com.telretec

import android.view.WindowInsetsController

object WindowInsetsHelper {
  // Android 11 and later set the light status bar through the controller, as the older
  // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR did, so its icons stay readable on the light dialog.
  fun applyInsetsController(controller: WindowInsetsController) {
    controller.setSystemBarsAppearance(
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
    )
  }
}
