/*
 * Contract for a game mode: update advances its logic and render draws it onto the given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public interface GameState {
   void update();

   void render(Graphics graphics);
}
