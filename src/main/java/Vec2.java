/**
 * Two-component vector of longs in fixed point with 20 fractional bits, so 1048576 is 1.0.
 * Products are shifted right 20 or go through MathUtil.mulFixed, and length and lengthSq divide
 * large components by a common factor before squaring. project and perpendicular return shared
 * static vectors that the next call of the same method overwrites.
 */
public class Vec2
{
  public long xComponent;
  public long yComponent;
  /**
   * These scratch vectors hold the results of project and perpendicular, so copy a result before
   * calling the same method again.
   */
  private static Vec2 scratchA = new Vec2();
  private static Vec2 scratchB = new Vec2();

  public Vec2()
  {
    this.xComponent = 0L;
    this.yComponent = 0L;
  }

  public Vec2(long x, long y)
  {
    this.xComponent = x;
    this.yComponent = y;
  }

  public Vec2(Vec2 other)
  {
    this.yComponent = other.yComponent;
    this.xComponent = other.xComponent;
  }

  public void set(long x, long y)
  {
    this.xComponent = x;
    this.yComponent = y;
  }

  public void copyFrom(Vec2 other)
  {
    this.xComponent = other.xComponent;
    this.yComponent = other.yComponent;
  }

  public void add(Vec2 other)
  {
    this.xComponent += other.xComponent;
    this.yComponent += other.yComponent;
  }

  public void subtract(Vec2 other)
  {
    this.xComponent -= other.xComponent;
    this.yComponent -= other.yComponent;
  }

  /**
   * Divides both components by (maxAbs >> 31) + 1 before squaring and multiplies the root back.
   * Below 2^31 the divisor is 1; with maxAbs of 3 * 2^31 it is 4, which keeps each square inside a
   * long at the cost of that much precision.
   */
  public long length()
  {
    long maxAbs = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return MathUtil.sqrt(this.xComponent * this.xComponent + this.yComponent * this.yComponent);

    long divisor = (maxAbs >> 31) + 1L;
    long scaledX = this.xComponent / divisor;
    long scaledY = this.yComponent / divisor;

    return MathUtil.sqrt(scaledX * scaledX + scaledY * scaledY) * divisor;
  }

  /**
   * The squared length stays in fixed point, so the sum is shifted down 20: (2 << 20, 0) gives 4
   * << 20. When the components were divided down, the result is multiplied by the divisor squared.
   */
  public long lengthSq()
  {
    long maxAbs = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return this.xComponent * this.xComponent + this.yComponent * this.yComponent >> 20;

    long divisor = (maxAbs >> 31) + 1L;
    long scaledX = this.xComponent / divisor;
    long scaledY = this.yComponent / divisor;

    return (scaledX * scaledX + scaledY * scaledY >> 20) * divisor * divisor;
  }

  /**
   * The branch is chosen by the largest component of either vector.
   */
  public long dot(Vec2 other)
  {
    long maxAbs;

    long thisMax = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long otherMax = Math.abs(other.xComponent) > Math.abs(other.yComponent) ? Math.abs(other.xComponent) : Math.abs(other.yComponent);

    if (thisMax > otherMax)
      maxAbs = thisMax;
    else
      maxAbs = otherMax;
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return this.xComponent * other.xComponent + this.yComponent * other.yComponent >> 20;

    return MathUtil.mulFixed(this.xComponent, other.xComponent) + MathUtil.mulFixed(this.yComponent, other.yComponent);
  }

  /**
   * Computes other.x * this.y - other.y * this.x in fixed point. For this (1048576, 0) and other
   * (0, 1048576) the result is -1048576.
   */
  public long cross(Vec2 other)
  {
    long maxAbs;

    long thisMax = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long otherMax = Math.abs(other.xComponent) > Math.abs(other.yComponent) ? Math.abs(other.xComponent) : Math.abs(other.yComponent);

    if (thisMax > otherMax)
      maxAbs = thisMax;
    else
      maxAbs = otherMax;
    long threshold = -2147483648L;

    if (maxAbs <= threshold)
      return other.xComponent * this.yComponent - other.yComponent * this.xComponent >> 20;

    return MathUtil.mulFixed(this.yComponent, other.xComponent) - MathUtil.mulFixed(this.xComponent, other.yComponent);
  }

  /**
   * Divides each component by the length and keeps 20 fractional bits. Up to 2^43 the component is
   * shifted left 20 first; above that, the length is shifted right instead. If length returns 5 <<
   * 20 for (3 << 20, 4 << 20), the result is (629145, 838860). A zero vector is left as is.
   */
  public void normalize()
  {
    long len = length();

    if (len == 0L)
      return;

    long maxAbs = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long shiftLimit = 8796093022208L;

    if (maxAbs <= shiftLimit)
    {
      long shiftedX = this.xComponent << 20;
      long shiftedY = this.yComponent << 20;

      this.xComponent = shiftedX / len;
      this.yComponent = shiftedY / len;
    }
    else
    {
      // too large to shift left without overflow
      long oldX = this.xComponent;
      long oldY = this.yComponent;

      this.xComponent = oldX / (len >> 20);
      this.yComponent = oldY / (len >> 20);
    }
  }

  /**
   * factor is newLength / len at 20 fractional bits. For len 2 << 20 and newLength 1 << 20 it is
   * 524288, which halves both components. A zero vector is left unchanged.
   */
  public void setLength(long newLength)
  {
    long len = length();

    if (len == 0L)
      return;

    long factor = (newLength << 20) / len;

    this.xComponent = (this.xComponent * factor >> 20);
    this.yComponent = (this.yComponent * factor >> 20);
  }

  /**
   * Multiplies both components by a fixed-point factor, so 524288 halves them and -1048576 negates
   * them.
   */
  public void scale(long factor)
  {
    long maxAbs = Math.abs(this.xComponent) > Math.abs(this.yComponent) ? Math.abs(this.xComponent) : Math.abs(this.yComponent);
    long factorAbs = Math.abs(factor);
    long largest;
    if (maxAbs > factorAbs)
      largest = maxAbs;
    else
      largest = factorAbs;
    long threshold = -2147483648L;

    if (largest <= threshold)
    {
      this.xComponent = (this.xComponent * factor >> 20);
      this.yComponent = (this.yComponent * factor >> 20);
    }
    else
    {
      this.xComponent = MathUtil.mulFixed(this.xComponent, factor);
      this.yComponent = MathUtil.mulFixed(this.yComponent, factor);
    }
  }

  public void negate()
  {
    this.xComponent = (-this.xComponent);
    this.yComponent = (-this.yComponent);
  }

  /**
   * The sign of the degree value is flipped, then it is scaled by a constant, shifted 20 bits and
   * divided by 180 to give the angle passed to MathUtil.cos and MathUtil.sin. Both old components
   * are saved first because each new component needs both.
   */
  public void rotate(long degrees)
  {
    if (degrees == 0L)
      return;

    long cos = MathUtil.cos((-degrees * 3294198L >> 20) / 180L);
    long sin = MathUtil.sin((-degrees * 3294198L >> 20) / 180L);
    long oldX = this.xComponent;
    long oldY = this.yComponent;

    this.xComponent = (oldX * cos + oldY * -sin >> 20);
    this.yComponent = (oldX * sin + oldY * cos >> 20);
  }

  /**
   * Normalizes a copy of axis and scales it by the dot product, so axis itself is left alone and
   * the result lives in scratchA.
   */
  public Vec2 project(Vec2 axis)
  {
    scratchA.copyFrom(axis);
    scratchA.normalize();

    long projection = dot(scratchA);

    scratchA.scale(projection);

    return scratchA;
  }

  /**
   * Turns (x, y) into (y, -x), so (1, 0) becomes (0, -1).
   */
  public Vec2 perpendicular()
  {
    scratchB.set(this.yComponent, -this.xComponent);
    return scratchB;
  }
}
