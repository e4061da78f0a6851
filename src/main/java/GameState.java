import javax.microedition.lcdui.Graphics;

/**
 * A state with a per-tick update and a paint step.
 */
public interface GameState {
   void tick();

   void paint(Graphics graphics);
}
