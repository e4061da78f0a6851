/**
 * 3x4 affine transform in fixed point with 20 fractional bits.
 */
public class Transform
{
	/**
	 * 1048576 is 1 << 20, or 1.0, so a new instance starts as the identity; m03, m13 and m23 form
	 * the translation column, which transformVector adds unshifted, so it is in the vectors' own
	 * units.
	 */
	public long m00 = 1048576L;
	public long m01;
	public long m02;
	public long m03;
	public long m10;
	public long m11 = 1048576L;
	public long m12;
	public long m13;
	public long m20;
	public long m21;
	public long m22 = 1048576L;
	public long m23;

	private static Vec3 tmpVector = new Vec3();
	private static Transform IDENTITY = new Transform();

	/**
	 * Takes the twelve entries in row-major order, values[0] to values[3] being row 0; an array
	 * shorter than twelve throws ArrayIndexOutOfBoundsException.
	 */
	public void setValues(long[] values)
	{
		this.m00 = values[0];
		this.m01 = values[1];
		this.m02 = values[2];
		this.m03 = values[3];
		this.m10 = values[4];
		this.m11 = values[5];
		this.m12 = values[6];
		this.m13 = values[7];
		this.m20 = values[8];
		this.m21 = values[9];
		this.m22 = values[10];
		this.m23 = values[11];
	}

	public void copyFrom(Transform other)
	{
		this.m00 = other.m00;
		this.m01 = other.m01;
		this.m02 = other.m02;
		this.m03 = other.m03;
		this.m10 = other.m10;
		this.m11 = other.m11;
		this.m12 = other.m12;
		this.m13 = other.m13;
		this.m20 = other.m20;
		this.m21 = other.m21;
		this.m22 = other.m22;
		this.m23 = other.m23;
	}

	/**
	 * Applies a rotation about the x axis after the current transform: only rows 1 and 2,
	 * translations included, are mixed. MathUtil.cos and sin must return 20-bit fixed-point values
	 * for the >> 20 to keep the scale, and the angle is negated before use.
	 */
	public void rotateX(long angle)
	{
		long cos = MathUtil.cos(-angle);
		long sin = MathUtil.sin(-angle);
		// All new entries go to locals first because each new row reads both old rows; writing m10
		// before computing n20 would feed the updated value into row 2.
		long n10 = this.m10 * cos + this.m20 * sin >> 20;
		long n11 = this.m11 * cos + this.m21 * sin >> 20;
		long n12 = this.m12 * cos + this.m22 * sin >> 20;
		long n13 = this.m13 * cos + this.m23 * sin >> 20;
		long n20 = this.m20 * cos - this.m10 * sin >> 20;
		long n21 = this.m21 * cos - this.m11 * sin >> 20;
		long n22 = this.m22 * cos - this.m12 * sin >> 20;
		long n23 = this.m23 * cos - this.m13 * sin >> 20;
		this.m10 = n10;
		this.m11 = n11;
		this.m12 = n12;
		this.m13 = n13;
		this.m20 = n20;
		this.m21 = n21;
		this.m22 = n22;
		this.m23 = n23;
	}

	/**
	 * Same scheme as rotateX, but it mixes rows 0 and 2; with the negated angle, row 0 gains sin
	 * times row 2 while row 2 loses sin times row 0.
	 */
	public void rotateY(long angle)
	{
		long cos = MathUtil.cos(-angle);
		long sin = MathUtil.sin(-angle);
		long n00 = this.m00 * cos + this.m20 * sin >> 20;
		long n01 = this.m01 * cos + this.m21 * sin >> 20;
		long n02 = this.m02 * cos + this.m22 * sin >> 20;
		long n03 = this.m03 * cos + this.m23 * sin >> 20;
		long n20 = this.m20 * cos - this.m00 * sin >> 20;
		long n21 = this.m21 * cos - this.m01 * sin >> 20;
		long n22 = this.m22 * cos - this.m02 * sin >> 20;
		long n23 = this.m23 * cos - this.m03 * sin >> 20;
		this.m00 = n00;
		this.m01 = n01;
		this.m02 = n02;
		this.m03 = n03;
		this.m20 = n20;
		this.m21 = n21;
		this.m22 = n22;
		this.m23 = n23;
	}

	/**
	 * Negates rows 0 and 2 with their translations and keeps row 1, which equals rotateY by a half
	 * turn: cos is -1 and sin is 0, so n00 = -m00 and n20 = -m20.
	 */
	public void flip()
	{
		this.m00 *= -1;
		this.m01 *= -1;
		this.m02 *= -1;
		this.m03 *= -1;
		this.m20 *= -1;
		this.m21 *= -1;
		this.m22 *= -1;
		this.m23 *= -1;
	}

	/**
	 * Mixes rows 0 and 1; unlike rotateX, the sin term is subtracted from row 0 and added to row
	 * 1.
	 */
	public void rotateZ(long angle)
	{
		long cos = MathUtil.cos(-angle);
		long sin = MathUtil.sin(-angle);
		long n00 = this.m00 * cos - this.m10 * sin >> 20;
		long n01 = this.m01 * cos - this.m11 * sin >> 20;
		long n02 = this.m02 * cos - this.m12 * sin >> 20;
		long n03 = this.m03 * cos - this.m13 * sin >> 20;
		long n10 = this.m10 * cos + this.m00 * sin >> 20;
		long n11 = this.m11 * cos + this.m01 * sin >> 20;
		long n12 = this.m12 * cos + this.m02 * sin >> 20;
		long n13 = this.m13 * cos + this.m03 * sin >> 20;
		this.m00 = n00;
		this.m01 = n01;
		this.m02 = n02;
		this.m03 = n03;
		this.m10 = n10;
		this.m11 = n11;
		this.m12 = n12;
		this.m13 = n13;
	}

	/**
	 * Replaces the whole transform with a projection along the light direction onto the plane y =
	 * height: a point maps to x - (lightX / lightY) * (y - height), y = height and z - (lightZ /
	 * lightY) * (y - height). With lightX = 2, lightY = 4 and a point 10 above the plane, x moves
	 * by -5.
	 */
	public void setShadowProjection(long lightX, long lightY, long lightZ, long height)
	{

		long slopeX;
		long slopeZ;
		// A zero lightY would divide by zero, so the transform is then left as it was.
		if (lightY != 0)
		{

			// Shifting before dividing keeps 20 fractional bits in the ratio; for example lightX = 2
			// and lightY = 4 give 524288, which is 0.5.
			slopeX = lightX << 20;
			slopeX /= lightY;

			slopeZ = lightZ << 20;

			slopeZ /= lightY;
			this.m00 = 1048576;
			this.m01 = -slopeX;
			this.m02 = 0;
			// This translation cancels the slope term at y = height, so points already on the
			// plane keep their x.
			this.m03 = slopeX * height >> 20;
			this.m10 = 0;
			// Row 1 keeps only its translation height, so every transformed vector gets y = height.
			this.m11 = 0;
			this.m12 = 0;
			this.m13 = height;
			this.m20 = 0;
			this.m21 = -slopeZ;
			this.m22 = 1048576;
			this.m23 = (slopeZ * height) >> 20;
		}
	}

	/**
	 * Builds the axis-angle rotation matrix for (ax, ay, az) with the negated angle and applies it
	 * after the current transform, translations included. The axis must be unit length in 20-bit
	 * fixed point; otherwise the diagonal terms xx + (1 - xx) cos do not give a rotation.
	 */
	public void rotateAxis(long angle, long ax, long ay, long az)
	{

		long cos = MathUtil.cos(-angle);
		long sin = MathUtil.sin(-angle);

		// Each product of two fixed-point values is shifted right by 20 to return to 20 fractional
		// bits; ax = 1048576, or 1.0, gives xx = 1048576.
		long xx = ax * ax >> 20;
		long yy = ay * ay >> 20;
		long zz = az * az >> 20;
		long xy = ax * ay >> 20;
		long xz = ax * az >> 20;
		long yz = ay * az >> 20;
		// Each off-diagonal sum is shifted once because both of its terms are products of two
		// 20-bit values. At angle 0, cos is 1.0 and sin is 0, so r00 = xx + (1.0 - xx) = 1.0 and
		// every off-diagonal entry is 0.
		long r00 = xx + ((1048576L - xx) * cos >> 20);
		long r01 = xy * (1048576L - cos) - (az * sin) >> 20;
		long r02 = xz * (1048576L - cos) + (ay * sin) >> 20;
		long r10 = xy * (1048576L - cos) + (az * sin) >> 20;
		long r11 = yy + ((1048576L - yy) * cos >> 20);
		long r12 = yz * (1048576L - cos) - (ax * sin) >> 20;
		long r20 = xz * (1048576L - cos) - (ay * sin) >> 20;
		long r21 = yz * (1048576L - cos) + (ax * sin) >> 20;
		long r22 = zz + ((1048576L - zz) * cos >> 20);

		// Rotation times the current matrix, so the translation column is rotated as well and the
		// rotation turns about the origin of the transformed space.
		long n00 = r00 * this.m00 + r01 * this.m10 + r02 * this.m20 >> 20;
		long n01 = r00 * this.m01 + r01 * this.m11 + r02 * this.m21 >> 20;
		long n02 = r00 * this.m02 + r01 * this.m12 + r02 * this.m22 >> 20;
		long n03 = r00 * this.m03 + r01 * this.m13 + r02 * this.m23 >> 20;

		long n10 = r10 * this.m00 + r11 * this.m10 + r12 * this.m20 >> 20;
		long n11 = r10 * this.m01 + r11 * this.m11 + r12 * this.m21 >> 20;
		long n12 = r10 * this.m02 + r11 * this.m12 + r12 * this.m22 >> 20;
		long n13 = r10 * this.m03 + r11 * this.m13 + r12 * this.m23 >> 20;

		long n20 = r20 * this.m00 + r21 * this.m10 + r22 * this.m20 >> 20;
		long n21 = r20 * this.m01 + r21 * this.m11 + r22 * this.m21 >> 20;
		long n22 = r20 * this.m02 + r21 * this.m12 + r22 * this.m22 >> 20;
		long n23 = r20 * this.m03 + r21 * this.m13 + r22 * this.m23 >> 20;

		this.m00 = n00;
		this.m01 = n01;
		this.m02 = n02;
		this.m03 = n03;

		this.m10 = n10;
		this.m11 = n11;
		this.m12 = n12;
		this.m13 = n13;

		this.m20 = n20;
		this.m21 = n21;
		this.m22 = n22;
		this.m23 = n23;
	}

	/**
	 * Because all twelve results sit in locals before any field is written, a.multiply(a) squares
	 * a correctly.
	 */
	public void multiply(Transform other)
	{
		// Computes other times this: each result row combines this's rows with other's
		// coefficients, then other's translation is added unshifted.
		long n00 = other.m00 * this.m00 + other.m01 * this.m10 + other.m02 * this.m20 >> 20;
		long n01 = other.m00 * this.m01 + other.m01 * this.m11 + other.m02 * this.m21 >> 20;
		long n02 = other.m00 * this.m02 + other.m01 * this.m12 + other.m02 * this.m22 >> 20;
		long n03 = (other.m00 * this.m03 + other.m01 * this.m13 + other.m02 * this.m23 >> 20) + other.m03;
		long n10 = other.m10 * this.m00 + other.m11 * this.m10 + other.m12 * this.m20 >> 20;
		long n11 = other.m10 * this.m01 + other.m11 * this.m11 + other.m12 * this.m21 >> 20;
		long n12 = other.m10 * this.m02 + other.m11 * this.m12 + other.m12 * this.m22 >> 20;
		long n13 = (other.m10 * this.m03 + other.m11 * this.m13 + other.m12 * this.m23 >> 20) + other.m13;
		long n20 = other.m20 * this.m00 + other.m21 * this.m10 + other.m22 * this.m20 >> 20;
		long n21 = other.m20 * this.m01 + other.m21 * this.m11 + other.m22 * this.m21 >> 20;
		long n22 = other.m20 * this.m02 + other.m21 * this.m12 + other.m22 * this.m22 >> 20;
		long n23 = (other.m20 * this.m03 + other.m21 * this.m13 + other.m22 * this.m23 >> 20) + other.m23;
		this.m00 = n00;
		this.m01 = n01;
		this.m02 = n02;
		this.m03 = n03;
		this.m10 = n10;
		this.m11 = n11;
		this.m12 = n12;
		this.m13 = n13;
		this.m20 = n20;
		this.m21 = n21;
		this.m22 = n22;
		this.m23 = n23;
	}

	/**
	 * Same values that a new instance starts with.
	 */
	public void setIdentity()
	{
		this.m00 = 1048576;
		this.m01 = 0;
		this.m02 = 0;
		this.m03 = 0;
		this.m10 = 0;
		this.m11 = 1048576;
		this.m12 = 0;
		this.m13 = 0;
		this.m20 = 0;
		this.m21 = 0;
		this.m22 = 1048576;
		this.m23 = 0;
	}

	/**
	 * Works in place: the 3x3 part is multiplied and shifted by 20, then the translation is added.
	 * With the identity and m03 = 5, (1, 2, 3) becomes (6, 2, 3). Components must stay small
	 * enough that their products with the entries fit in a long.
	 */
	public void transformVector(Vec3 vector3)
	{
		long x = vector3.x;
		long y = vector3.y;
		long z = vector3.z;
		vector3.x = ((x * this.m00 + y * this.m01 + z * this.m02) >> 20) + this.m03;
		vector3.y = ((x * this.m10 + y * this.m11 + z * this.m12) >> 20) + this.m13;
		vector3.z = ((x * this.m20 + y * this.m21 + z * this.m22) >> 20) + this.m23;
	}

	/**
	 * Rows are separated by semicolons and entries are raw fixed-point longs, so the identity
	 * prints [1048576,0,0,0;0,1048576,0,0;0,0,1048576,0].
	 */
	public String toString()
	{
		return "[" + this.m00 + "," + this.m01 + "," + this.m02 + "," + this.m03 + ";" + this.m10 + "," + this.m11 + "," + this.m12 + "," + this.m13 + ";" + this.m20 + "," + this.m21 + "," + this.m22 + "," + this.m23 + "]";
	}
}
