// Stand-in for the registration and payment library (Reg.Registrator), which no package serves.
// The launch check passes only for the MIDlet's own MIDlet-1 entry; the game always answers not registered.
package Reg;

import javax.microedition.midlet.MIDlet;

public class Registrator {

    public Registrator(MIDlet midlet) {
    }

    /** Returns "" when the MIDlet's MIDlet-1 property equals one of the given values, else the reason. */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] launchConfigs) {
        String own = midlet.getAppProperty("MIDlet-1");
        for (int i = 0; i < launchConfigs.length; i++) {
            if (launchConfigs[i].equals(own)) {
                return "";
            }
        }
        return "MIDlet-1 does not match: " + own;
    }

    public boolean isRegistered() {
        return false;
    }

    public int getDemoModeElapsed() {
        return 0;
    }
}
