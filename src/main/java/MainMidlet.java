/*
 * Boots the game. The constructor runs the registration check, starts the game screen on its own
 * thread, copies app properties into Texts and then applies cheat mode. startApp shows the screen,
 * pauseApp flags the return for GameScreen, and destroyApp stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	private GameScreen gameCanvas;

    public MainMidlet() {
        // If the check fails it asks the platform to destroy the MIDlet, but the rest of this
        // constructor still runs.
        RegStarter.start(this);
        
		this.gameCanvas = new GameScreen(this);
		new Thread(this.gameCanvas).start();
		loadAppProperties();
        // Called after loadAppProperties, because that method is what may set
        // GameScreen.cheatMode.
        GameScreen.applyCheatMode();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.gameCanvas);
    }

    public void pauseApp() {
    	GameScreen.returnedFromHide = true;
    }

    public void destroyApp(boolean unconditional) {
        this.gameCanvas.stop();
    }

	private void loadAppProperties() {
		Texts.cashText = this.getAppProperty("ms-uSup");
		Texts.timeText = this.getAppProperty("ms-upSell");
		Texts.nameText = this.getAppProperty("ms-upSellUrl");
		Texts.scoreText = this.getAppProperty("ms-dSup");
		Texts.bestText = this.getAppProperty("ms-demoMode");
		Texts.hintText = this.getAppProperty("ms-demoUrl");
		// A group of three properties is kept only when both flags are "2" or both are "1" and the
		// URL is present. Otherwise the URL is cleared and both flags become "0". The second group
		// below follows the same rule.
		if (Texts.nameText == null || Texts.cashText == null || Texts.timeText == null || (!Texts.cashText.equals("2") || !Texts.timeText.equals("2") || Texts.nameText == null)
				&& (!Texts.cashText.equals("1") || !Texts.timeText.equals("1") || Texts.nameText == null)) {
			Texts.nameText = null;
			Texts.cashText = "0";
			Texts.timeText = "0";
		}

		if (Texts.hintText == null || Texts.bestText == null || Texts.scoreText == null || (!Texts.scoreText.equals("2") || !Texts.bestText.equals("2") || Texts.hintText == null)
				&& (!Texts.scoreText.equals("1") || !Texts.bestText.equals("1") || Texts.hintText == null)) {
			Texts.hintText = null;
			Texts.scoreText = "0";
			Texts.bestText = "0";
		}

		// Only the exact string "true" counts. A null or any other value leaves cheatMode
		// unchanged.
		String buf = this.getAppProperty("ms-cheatMode");
		if (buf != null && buf.equals("true")) {
			GameScreen.cheatMode = true;
		}

	}

}
