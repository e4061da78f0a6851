// Stand-in for the registration library's background thread (RegForms.RegThread), which no package
// serves. It takes nothing from the screen and ends at once.
package RegForms;

import Reg.Registrator;
import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {

    public RegThread(MIDlet midlet, Registrator registrator) {
    }
}
