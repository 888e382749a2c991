// Stand-in for a TV's touch mode. A TV has no touch screen, so its framework sets
// config_defaultInTouchMode to false: views start out of touch mode and Compose in key (D-pad)
// input. Robolectric's framework resources hold the phones' true. The TV tests and the TV start
// list this shadow in their @Config, and take the window out of touch mode with
// Instrumentation.setInTouchMode(false) before they launch MainActivity.
package tun

import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Resources::class)
class ShadowTvResources : ShadowResources() {
    @RealObject
    private lateinit var real: Resources

    @Implementation
    fun getBoolean(id: Int): Boolean =
        id != Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android") &&
            reflector(ResourcesReflector::class.java, real).getBoolean(id)

    @ForType(Resources::class)
    interface ResourcesReflector {
        @Direct
        fun getBoolean(id: Int): Boolean
    }
}
