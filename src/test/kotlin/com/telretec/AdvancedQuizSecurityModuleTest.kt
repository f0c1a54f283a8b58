/*
 * Robolectric tests drive the module as an app would, built through its package on a React context
 * resumed with a real activity. Each test calls a module method with a RecordingPromise, runs the
 * main looper through idle, then checks what the promise kept. Screen security is read back from
 * the window's FLAG_SECURE bit, and call interruption from the resolved map.
 */
package com.telretec

import android.Manifest
import android.app.Activity
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RecordingPromise

@RunWith(RobolectricTestRunner::class)
class AdvancedQuizSecurityModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = startModule(activity)

  @Test
  fun registersUnderItsName() {
    assertEquals("AdvancedQuizSecurity", module.name)
  }

  @Test
  fun secureScreenAddsAndClearsTheFlag() {
    val promise = RecordingPromise()
    module.setSecureScreen(true, promise)
    // The flag is read only after the looper runs, so the window change may come from posted work.
    idle()
    assertEquals(true, promise.value)
    assertEquals(FLAG_SECURE, activity.window.attributes.flags and FLAG_SECURE)

    module.setSecureScreen(false, RecordingPromise())
    idle()
    assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)

    val withoutActivity = RecordingPromise()
    // A context never resumed with an activity is expected to reject with ACTIVITY_UNAVAILABLE.
    startModule(null).setSecureScreen(true, withoutActivity)
    assertEquals("ACTIVITY_UNAVAILABLE", withoutActivity.code)
  }

  @Test
  fun callSeenByTheAudioModeInTheFirstSampleCounts() {
    val audioManager = activity.getSystemService(AudioManager::class.java)!!
    audioManager.mode = AudioManager.MODE_IN_CALL
    val promise = RecordingPromise()
    module.getCallInterruption(promise)
    // The mode is back to normal before the looper runs, so the expected inCall true rests on a
    // reading taken during the call itself.
    audioManager.mode = AudioManager.MODE_NORMAL
    idle(Duration.ofMillis(350))
    assertEquals(
      mapOf("inCall" to true, "phoneStateGranted" to false),
      (promise.value as ReadableMap).toHashMap(),
    )
  }

  @Test
  fun callSeenByTelephonyOncePermissionIsGranted() {
    val promise = RecordingPromise()
    module.getCallInterruption(promise)
    // Permission and call state change only after the call, within the 350 ms the looper then
    // runs.
    shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    shadowOf(activity.getSystemService(TelephonyManager::class.java))
      .setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    idle(Duration.ofMillis(350))
    assertEquals(
      mapOf("inCall" to true, "phoneStateGranted" to true),
      (promise.value as ReadableMap).toHashMap(),
    )
  }
}
