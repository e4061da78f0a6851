public class Vec2
{
  /**
   * Components are fixed point with 20 fractional bits, so 1048576 is 1.0.
   */
  public long x;
  public long y;
  /**
   * Shared result buffer for projectOnto, overwritten by the next call on any instance.
   */
  private static Vec2 scratchA = new Vec2();
  private static Vec2 scratchB = new Vec2();

  public Vec2()
  {
    this.x = 0L;
    this.y = 0L;
  }

  public Vec2(long x, long y)
  {
    this.x = x;
    this.y = y;
  }

  public Vec2(Vec2 other)
  {
    this.y = other.y;
    this.x = other.x;
  }

  public void set(long x, long y)
  {
    this.x = x;
    this.y = y;
  }

  public void copyFrom(Vec2 other)
  {
    this.x = other.x;
    this.y = other.y;
  }

  public void add(Vec2 other)
  {
    this.x += other.x;
    this.y += other.y;
  }

  public void subtract(Vec2 other)
  {
    this.x -= other.x;
    this.y -= other.y;
  }

  /**
   * Every component fits in 31 bits after dividing by divisor, so each square stays under 2^62 and
   * their sum fits in a long. Example: maxAbs = 2^32 gives divisor 3. Below 2^31 the divisor is 1
   * and nothing is lost.
   */
  public long length()
  {
    long maxAbs = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return MathUtil.sqrt(this.x * this.x + this.y * this.y);

    long divisor = (maxAbs >> 31) + 1L;
    long scaledX = this.x / divisor;
    long scaledY = this.y / divisor;

    return MathUtil.sqrt(scaledX * scaledX + scaledY * scaledY) * divisor;
  }

  public long lengthSquared()
  {
    long maxAbs = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return this.x * this.x + this.y * this.y >> 20;

    long divisor = (maxAbs >> 31) + 1L;
    long scaledX = this.x / divisor;
    long scaledY = this.y / divisor;

    // The squared sum shrinks by divisor squared, so it is multiplied back. Example: divisor 3
    // restores a factor of 9.
    return (scaledX * scaledX + scaledY * scaledY >> 20) * divisor * divisor;
  }

  public long dot(Vec2 other)
  {
    long maxAbs;

    long thisMax = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long otherMax = Math.abs(other.x) > Math.abs(other.y) ? Math.abs(other.x) : Math.abs(other.y);

    if (thisMax > otherMax)
      maxAbs = thisMax;
    else
      maxAbs = otherMax;
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return this.x * other.x + this.y * other.y >> 20;

    return MathUtil.mulFixed(this.x, other.x) + MathUtil.mulFixed(this.y, other.y);
  }

  public long cross(Vec2 other)
  {
    long maxAbs;

    long thisMax = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long otherMax = Math.abs(other.x) > Math.abs(other.y) ? Math.abs(other.x) : Math.abs(other.y);

    if (thisMax > otherMax)
      maxAbs = thisMax;
    else
      maxAbs = otherMax;
    long threshold = -2147483648L;

    // The sign is the reverse of a.x*b.y - a.y*b.x. The fixedMul branch uses the same order, so
    // both branches agree.
    if (maxAbs <= threshold)
      return other.x * this.y - other.y * this.x >> 20;

    return MathUtil.mulFixed(this.y, other.x) - MathUtil.mulFixed(this.x, other.y);
  }

  /**
   * A zero vector is left unchanged. The quotient keeps 20 fractional bits in both branches.
   */
  public void normalize()
  {
    long len = length();

    if (len == 0L)
      return;

    long maxAbs = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long shiftLimit = 8796093022208L;

    // Components up to 2^43 are shifted by 20 bits before the division so the fraction survives.
    if (maxAbs <= shiftLimit)
    {
      long shiftedX = this.x << 20;
      long shiftedY = this.y << 20;

      this.x = shiftedX / len;
      this.y = shiftedY / len;
    }
    else
    {
      // too large to shift left without overflow
      long oldX = this.x;
      long oldY = this.y;

      this.x = oldX / (len >> 20);
      this.y = oldY / (len >> 20);
    }
  }

  public void setLength(long newLength)
  {
    long len = length();

    if (len == 0L)
      return;

    // This is the ratio newLength/len in 20-bit fixed point. Example: len 2 and newLength 4 give
    // factor 2 << 20, which doubles each component.
    long factor = (newLength << 20) / len;

    this.x = (this.x * factor >> 20);
    this.y = (this.y * factor >> 20);
  }

  public void scale(long factor)
  {
    long maxAbs = Math.abs(this.x) > Math.abs(this.y) ? Math.abs(this.x) : Math.abs(this.y);
    long factorAbs = Math.abs(factor);
    long largest;
    if (maxAbs > factorAbs)
      largest = maxAbs;
    else
      largest = factorAbs;
    long threshold = -2147483648L;

    if (largest <= threshold)
    {
      this.x = (this.x * factor >> 20);
      this.y = (this.y * factor >> 20);
    }
    else
    {
      this.x = MathUtil.mulFixed(this.x, factor);
      this.y = MathUtil.mulFixed(this.y, factor);
    }
  }

  public void negate()
  {
    this.x = (-this.x);
    this.y = (-this.y);
  }

  public void rotate(long degrees)
  {
    // A zero angle returns before the two trig lookups.
    if (degrees == 0L)
      return;

    long cos = MathUtil.cos((-degrees * 3294198L >> 20) / 180L);
    long sin = MathUtil.sin((-degrees * 3294198L >> 20) / 180L);
    // The old x is kept because it is overwritten before the new y is computed.
    long oldX = this.x;
    long oldY = this.y;

    this.x = (oldX * cos + oldY * -sin >> 20);
    this.y = (oldX * sin + oldY * cos >> 20);
  }

  /**
   * Returns the shared scratchA, so callers must copy it before calling again. A zero axis
   * normalizes to zero and yields a zero projection.
   */
  public Vec2 projectOnto(Vec2 axis)
  {
    scratchA.copyFrom(axis);
    scratchA.normalize();

    long projection = dot(scratchA);

    scratchA.scale(projection);

    return scratchA;
  }

  /**
   * Returns (y, -x) in the shared scratchB, which the next call overwrites.
   */
  public Vec2 perpendicular()
  {
    scratchB.set(this.y, -this.x);
    return scratchB;
  }
}
