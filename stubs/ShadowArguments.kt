// Stand-in for React Native's native half, for tests and the example only: Arguments.createMap()
// builds a WritableNativeMap, whose class loads libreactnativejni, which no JVM can load. Under
// Robolectric (robolectric.properties names this shadow) it hands back React Native's own
// JavaOnlyMap instead.
package stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @Implementation
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
