import static org.junit.Assert.*;

import org.junit.Test;

public class PhysicsTest
{
  private static final long ONE = 1048576L;

  private static VerletQuad car(CollisionManager manager, long fromX, long toX, long degrees)
  {
    // 2 wide, 3 behind and 3 ahead of its pivot, moved the way CarSimulation does each frame
    VerletQuad quad = new VerletQuad(2L * ONE, 3L * ONE, 3L * ONE);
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
      assertTrue(onA.normal.x < 0L);
      assertTrue(onB.normal.x > 0L);
      assertTrue(Math.abs(onA.normal.y) < 16L);
      // after the push a's right side no longer reaches past b's left side
      assertTrue(3L * ONE + onA.normal.x + halfWidth <= bx - halfWidth + 2L);
    }
  }

  @Test
  public void aCarDrivenForwardMovesAlongItsHeading()
  {
    CarPhysics body = new CarPhysics(5L * ONE / 2L, 3L * ONE / 2L, 1000L * ONE, ONE);
    body.setTraction(0L, 0L);
    body.updateBrakeLights(-ONE, 0L);
    body.setBrakeLimits(ONE, ONE);
    // heading 30 degrees, set the way CarSimulation.updateHeadingFromEngine does
    body.position.rotate(-(30L + 90L) * ONE);
    Vec2 heading = new Vec2(body.position.x, body.position.y);
    Vec2 travelled = new Vec2();
    for (int i = 0; i < 30; i++)
    {
      body.brake(5000L * ONE, 0L, ONE / 30L);
      travelled.add(body.computeOutput(false));
    }
    assertTrue(travelled.length() > ONE);
    assertTrue(travelled.dot(heading) > 0L);
    assertEquals(0L, travelled.cross(heading) * 1000L / travelled.length());
  }
}
