// Stand-in for React Native's PromiseImpl, for tests and the example only: PromiseImpl builds a
// WritableNativeMap (native code) when it rejects. This one keeps how the call settled.
package stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

class RecordingPromise : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  /**
   * Each resolve or reject adds one and overwrites what was kept, whereas React Native's
   * PromiseImpl ignores every call after the first, so double settles show up here.
   */
  var settleCount = 0

  override fun resolve(value: Any?) {
    this.value = value
    settleCount++
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    this.message = message ?: throwable?.message
    settleCount++
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) =
    reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) =
    reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) =
    reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)

  override fun toString() = when {
    settleCount == 0 -> "not settled"
    code == null && message == null -> "resolved $value"
    else -> "rejected $code: $message"
  }
}
