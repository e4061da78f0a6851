/*
 * Checks MathUtil's fixed-point functions and Vec3 lengths against double results within small
 * tolerances, with ONE = 2^20 as 1.0 and angles in radians times ONE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MathUtilTest
{
  private static final long ONE = 1048576L;
  /**
   * π × 1048576 is about 3294198.4, kept as 3294198.
   */
  private static final double PI = 3294198.0;

  private static void near(double expected, long actual, double tolerance)
  {
    assertEquals(expected, (double)actual, tolerance);
  }

  @Test
  public void atan2CoversAllFourQuadrantsAndTheAxes()
  {
    near(PI / 4, MathUtil.atan2(ONE, ONE), 4);
    near(3 * PI / 4, MathUtil.atan2(ONE, -ONE), 4);
    near(-3 * PI / 4, MathUtil.atan2(-ONE, -ONE), 4);
    near(-PI / 4, MathUtil.atan2(-ONE, ONE), 4);
    near(PI / 2, MathUtil.atan2(1L, 0L), 4);
    near(PI, MathUtil.atan2(0L, -ONE), 4);
    // atan(1000) is about 0.001 rad short of π/2, roughly 1048 units, hence the tolerance of 1100.
    near(PI / 2, MathUtil.atan(1000L * ONE), 1100);
    // Inputs outside -1 to 1 are clamped: -2 gives π and 2 gives 0.
    near(PI, MathUtil.acos(-2L * ONE), 4);
    assertEquals(0L, MathUtil.acos(2L * ONE));
  }

  @Test
  public void sqrtIsTheExactFloorUpToTheLargestLong()
  {
    assertEquals(ONE, MathUtil.sqrt(1L << 40));
    assertEquals(1L << 31, MathUtil.sqrt(1L << 62));
    // 3037000499 is the floor of √Long.MAX_VALUE, so one below its square must floor to
    // 3037000498.
    assertEquals(3037000498L, MathUtil.sqrt(3037000499L * 3037000499L - 1L));
    assertEquals(3037000499L, MathUtil.sqrt(Long.MAX_VALUE));
    assertEquals(0L, MathUtil.sqrt(-5L));
  }

  @Test
  public void tanStaysAccurateNearNinetyDegrees()
  {
    // 1628797 is 89 degrees; tan(89) = 57.28996
    near(57.28996 * ONE, MathUtil.tan(1628797L), 57.29 * ONE * 1e-4);
    // 823550 is π/4 × ONE, 45 degrees, whose tangent is exactly ONE.
    near(ONE, MathUtil.tan(823550L), 4);
  }

  @Test
  public void vec3LengthsHoldWithTwoComponentsNearTheScaledMaximum()
  {
    // x and z just under 2048 units and y one unit: the three squares would pass Long.MAX_VALUE
    Vec3 v = new Vec3(0x7FFFFFFFL, ONE, 0x7FFFFFFFL);
    double length = Math.sqrt(2.0 * 0x7FFFFFFFL * 0x7FFFFFFFL + (double)ONE * ONE);
    near(length, v.length(), 4);
    near(length, new Vec3().distance(v), 4);
    near(length * length / ONE, v.lengthSq(), 1e6);
  }

  @Test
  public void mulFixedAndRandomKeepTheirRanges()
  {
    assertEquals(-3L * ONE / 2L, MathUtil.mulFixed(-3L * ONE, ONE / 2L));
    // A plain long product here would be 3 × 2^63 and overflow, yet the fixed-point result 3 ×
    // 2^43 fits.
    assertEquals((1L << 43) * 3L, MathUtil.mulFixed(1L << 43, 3L * ONE));
    boolean[] seen = new boolean[3];
    // Three hundred draws make each of 0, 1 and 2 all but certain, showing the bound is inclusive.
    for (int i = 0; i < 300; i++)
      seen[MathUtil.randomUpTo(2)] = true;
    assertTrue(seen[0] && seen[1] && seen[2]);
    assertEquals(0, MathUtil.randomUpTo(-1));
  }
}
