import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class PhysicsTest
{
  private static final long ONE = 1048576L;

  private static VerletQuad car(CollisionManager manager, long fromX, long toX, long degrees)
  {
    // 2 wide, 3 behind and 3 ahead of its pivot, moved the way CarSimulation does each frame
    VerletQuad quad = new VerletQuad(2L * ONE, 3L * ONE, 3L * ONE);
    // a moves from fromX to toX between its two poses; b, given equal ends, stands still.
    quad.moveTo(new Vec2(fromX, 0L), degrees);
    quad.moveTo(new Vec2(toX, 0L), degrees);
    manager.addBody(quad);
    return quad;
  }

  @Test
  public void aCollisionPushesTwoCarsApart()
  {
    for (long degrees = 0L; degrees <= 180L * ONE; degrees += 90L * ONE)
    {
      // a runs 3 units to the right and ends half a unit deep in b
      long halfWidth = degrees == 90L * ONE ? 3L * ONE : ONE;
      long bx = 3L * ONE + 2L * halfWidth - ONE / 2L;
      CollisionManager manager = new CollisionManager();
      VerletQuad a = car(manager, 0L, 3L * ONE, degrees);
      VerletQuad b = car(manager, bx, bx, degrees);
      manager.detectCollisions();
      Contact onA = manager.findContact(a);
      Contact onB = manager.findContact(b);
      assertNotNull(onA);
      assertNotNull(onB);
      assertTrue(onA.push.xComponent < 0L);
      assertTrue(onB.push.xComponent > 0L);
      // 16 raw units is 1/65536 of a unit, so the push lies along x alone.
      assertTrue(Math.abs(onA.push.yComponent) < 16L);
      // after the push a's right side no longer reaches past b's left side
      assertTrue(3L * ONE + onA.push.xComponent + halfWidth <= bx - halfWidth + 2L);
    }
  }

  @Test
  public void aCarDrivenForwardMovesAlongItsHeading() throws Exception
  {
    // test-classes is on the app class path, so MicroEmulator loads Phone itself.
    EmulatorSupport.start("--appclasspath", "target/classes" + File.pathSeparator + "target/test-classes", "PhysicsTest$Phone");
    long[] moved = (long[]) EmulatorSupport.midlet().getClass().getMethod("drive").invoke(null);
    // moved: the distance driven, then its cosines with the facing the car was placed with and
    // with the facing it has now
    assertTrue(moved[0] > 20L * ONE);
    // A cosine over 0.99 keeps the travel within about 8 degrees of the heading.
    assertTrue(moved[1] > ONE * 99L / 100L);
    assertTrue(moved[2] > ONE * 99L / 100L);
  }

  /** Runs in MicroEmulator's class loader, where the race reads its files as on the phone. */
  public static class Phone extends MIDlet
  {
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}

    /** Loads a race with the player alone, as GameScreen.buildLevel does, and drives without keys. */
    public static long[] drive()
    {
      LevelMap board = new LevelMap(new ConfigFile(RecordStoreUtil.getResource("/oval.level")), new ConfigFile(RecordStoreUtil.getResource("/oval.cfg")), new String[] { "/car1" }, true, 0);
      board.raceParams = new int[] { 3, 0 };
      RaceScreen race = new RaceScreen("");
      for (int step = 10; step <= 100; step += 10)
        race.loadStep(board, step, 240, 320);
      Graphics g = Image.createImage(240, 320).getGraphics();
      // The 40 frames are counted only once the banner is gone.
      while (race.showBanner)
        race.render(g, 0);
      CarSimulation car = race.playerCar;
      Vec3 start = new Vec3(car.position);
      Vec3 facing = new Vec3(car.facing);
      for (int frame = 0; frame < 40; frame++)
        race.render(g, 0);
      // y is dropped, so only movement over the ground counts.
      Vec3 moved = new Vec3(car.position.x - start.x, 0L, car.position.z - start.z);
      long length = moved.length();
      moved.normalize();
      long[] result = { length, moved.dot(facing), moved.dot(car.facing) };
      race.dispose();
      return result;
    }
  }
}
