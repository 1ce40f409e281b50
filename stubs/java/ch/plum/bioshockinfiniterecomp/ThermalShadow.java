// STAND-IN for the device's thermal service: Robolectric's PowerManager shadow takes thermal
// listeners only through the one-argument form, while MainActivity registers with an executor.
package ch.plum.bioshockinfiniterecomp;

import android.os.PowerManager;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ThermalShadow extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
