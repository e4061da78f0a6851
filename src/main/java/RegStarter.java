/*
 * Gates startup on the Registrator security check against the single launch entry, which names the
 * application, its icon and the MIDlet class. An empty result string counts as a pass. A pass
 * starts a RegThread while the demo count is below 4 or the app is unregistered. Any other result
 * clears the display and asks the platform to destroy the MIDlet.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {

    private static Registrator registrator = null;
    private static String launchConfig = "RaceDriverGrid,/icon.png,MainMidlet";

    public static void start(MIDlet dlet) {
        MIDlet controller = dlet;
        boolean isActive = false;

        String info = "";
        if ((info = Registrator.CheckMidletsSecutiry(controller, new String[]{launchConfig})).compareTo("") == 0) {
            registrator = new Registrator(controller);
            isActive = true;
        }

        if (isActive) {
            RegThread starter = new RegThread(dlet, registrator);
            if (registrator.getDemoModeElapsed() < 4 || !registrator.isRegistered()) {
                starter.start();
            }
        } else {
            try {
                Display.getDisplay(dlet).setCurrent(null);
                dlet.notifyDestroyed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
