package unnamed;

import com.nokia.mid.ui.GlobalIndicators;
import com.nokia.mid.ui.GlobalIndicatorsException;

import javax.microedition.lcdui.Display;

/**
 * Tracks per-network activity for the global indicator and keeps the display.
 */
public final class DisplayHelper {
    private Display display = null;
    private boolean[] indicatorStates = null;

    /**
     * Set Network Indicator. If any of the app networks are being used  
     * the indicator will stay on.
     */
    public final void setIndicator(int serviceId, boolean active) {
        // The array is sized from Config.networkNames on the first call only. It is not resized
        // later.
        if (indicatorStates == null) {
            indicatorStates = new boolean[NetworkConfig.networkNames.length];
            for (int i = 0; i < indicatorStates.length; i++) {
                indicatorStates[i] = false;
            }
        }
        // Get the service and set it to value
        if (serviceId >= 0 && serviceId < indicatorStates.length) {
            indicatorStates[serviceId] = active;
        }
        // Indicator 260: 2 while any network is in use, else 1
        int networkIndicator = 1;

        for (int i = 0; i < indicatorStates.length; i++) {
            if (indicatorStates[i]) {
                networkIndicator = 2;
                break;
            }
        }

        try {
            // The indicator is written only when its value differs. GlobalIndicatorsException is
            // ignored so the caller is unaffected.
            int currentValue = GlobalIndicators.getGlobalIndicator(260);
            if (currentValue != networkIndicator) {
                GlobalIndicators.setGlobalIndicator(260, networkIndicator);
            }
        } catch (GlobalIndicatorsException gie) {}
    }

    /** Stores the display. */
    public final void setDisplay(Display current) {
        this.display = current;
    }

    /** Whether something is shown on the display. */
    public final boolean hasCurrent() {
        // Requires setDisplay to have been called, since a null display throws here.
        if (this.display.getCurrent() != null) {
            return true;
        }
        return false;
    }
}
