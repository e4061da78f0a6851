import java.util.Random;

/**
 * Fixed-point maths (20 fractional bits, 1048576 = 1.0; angles in radians) and random numbers.
 * Uses only the double functions that CLDC 1.1 has (no Math.atan).
 */
public class MathUtil
{
  private static final double ONE = 1048576.0;
  private static Random rnd = new Random();

  private static long fix(double d)
  {
    // Rounds half up to the nearest fixed-point step. For example, 0.5 becomes 524288.
    return (long)Math.floor(d * ONE + 0.5);
  }

  public static long sin(long a)
  {
    return fix(Math.sin(a / ONE));
  }

  public static long cos(long a)
  {
    return fix(Math.cos(a / ONE));
  }

  public static long tan(long a)
  {
    return fix(Math.tan(a / ONE));
  }

  /** Arc tangent in double: three argument halvings, then the series. */
  private static double atanD(double x)
  {
    for (int i = 0; i < 3; i++)
      x = x / (1.0 + Math.sqrt(1.0 + x * x));
    double sum = 0.0, term = x, x2 = x * x;
    // Ten odd terms, x - x^3/3 + x^5/5 ... up to x^19/19.
    for (int n = 1; n < 20; n += 2)
    {
      sum += term / n;
      term = -term * x2;
    }
    return sum * 8.0;
  }

  private static double atan2D(double y, double x)
  {
    if (x > 0.0)
      return atanD(y / x);
    if (x < 0.0)
      return atanD(y / x) + (y >= 0.0 ? Math.PI : -Math.PI);
    return y > 0.0 ? Math.PI / 2 : y < 0.0 ? -Math.PI / 2 : 0.0;
  }

  public static long atan(long a)
  {
    return fix(atanD(a / ONE));
  }

  /** Angle of (x, y) in (-pi, pi]. */
  public static long atan2(long y, long x)
  {
    return fix(atan2D(y, x));
  }

  /** The argument is clamped to [-1, 1]; the result is in [0, pi]. */
  public static long acos(long a)
  {
    double c = Math.max(-1.0, Math.min(1.0, a / ONE));
    return fix(atan2D(Math.sqrt(1.0 - c * c), c));
  }

  /** Integer square root, rounded down; 0 for v <= 0. Exact up to Long.MAX_VALUE. */
  public static long sqrt(long v)
  {
    if (v <= 0L)
      return 0L;
    long r = (long)Math.sqrt(v);
    // The double root can be off by one either way. Capping r at 3037000499 keeps r * r and (r +
    // 1) * (r + 1) within a long.
    while (r * r > v || r > 3037000499L)
      r--;
    while (r < 3037000499L && (r + 1) * (r + 1) <= v)
      r++;
    return r;
  }

  public static int sqrt(int v)
  {
    return (int)sqrt((long)v);
  }

  /** (a * b) >> 20 without overflowing the intermediate product. */
  public static long mulFixed(long a, long b)
  {
    // Splits a into whole and fraction parts. For example, 1.5 (1572864) times 2.0 (2097152) gives
    // 2097152 + (524288 * 2097152 >> 20) = 3145728, which is 3.0. A negative a still works,
    // because >> floors and the mask is never negative.
    return (a >> 20) * b + ((a & 0xFFFFFL) * b >> 20);
  }

  /** Clamps a fixed-point ratio to [0, 1.0]. */
  public static long clampRatio(long v)
  {
    return v < 0L ? 0L : v > 1048576L ? 1048576L : v;
  }

  public static int nextRandom()
  {
    return rnd.nextInt();
  }

  /** Uniform in 0..n inclusive; 0 when n <= 0. */
  public static int randomUpTo(int n)
  {
    return n > 0 ? rnd.nextInt(n + 1) : 0;
  }
}
