/**
 * 3x4 affine transform in fixed point with 20 fractional bits.
 */
public class Transform
{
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

	public void setValues(long[] aval)
	{
		this.m00 = aval[0];
		this.m01 = aval[1];
		this.m02 = aval[2];
		this.m03 = aval[3];
		this.m10 = aval[4];
		this.m11 = aval[5];
		this.m12 = aval[6];
		this.m13 = aval[7];
		this.m20 = aval[8];
		this.m21 = aval[9];
		this.m22 = aval[10];
		this.m23 = aval[11];
	}

	public void copyFrom(Transform transform1)
	{
		this.m00 = transform1.m00;
		this.m01 = transform1.m01;
		this.m02 = transform1.m02;
		this.m03 = transform1.m03;
		this.m10 = transform1.m10;
		this.m11 = transform1.m11;
		this.m12 = transform1.m12;
		this.m13 = transform1.m13;
		this.m20 = transform1.m20;
		this.m21 = transform1.m21;
		this.m22 = transform1.m22;
		this.m23 = transform1.m23;
	}

	public void rotateX(long l)
	{
		long l3 = MathUtil.cos(-l);
		long l4 = MathUtil.sin(-l);
		long l1 = this.m10 * l3 + this.m20 * l4 >> 20;
		long l2 = this.m11 * l3 + this.m21 * l4 >> 20;
		long l5 = this.m12 * l3 + this.m22 * l4 >> 20;
		long l6 = this.m13 * l3 + this.m23 * l4 >> 20;
		long l7 = this.m20 * l3 - this.m10 * l4 >> 20;
		long l8 = this.m21 * l3 - this.m11 * l4 >> 20;
		long l9 = this.m22 * l3 - this.m12 * l4 >> 20;
		long l10 = this.m23 * l3 - this.m13 * l4 >> 20;
		this.m10 = l1;
		this.m11 = l2;
		// Rows 1 and 2 are rotated about the x axis by the negated angle; every new value is
		// computed before any field is overwritten, so each product still reads the old row.
		this.m12 = l5;
		this.m13 = l6;
		this.m20 = l7;
		this.m21 = l8;
		this.m22 = l9;
		this.m23 = l10;
	}

	public void rotateY(long l)
	{
		long l3 = MathUtil.cos(-l);
		long l4 = MathUtil.sin(-l);
		// Rotates rows 0 and 2 by the negated angle; row 1 is unchanged. All eight results are
		// computed before the fields are written back.
		long l1 = this.m00 * l3 + this.m20 * l4 >> 20;
		long l2 = this.m01 * l3 + this.m21 * l4 >> 20;
		long l5 = this.m02 * l3 + this.m22 * l4 >> 20;
		long l6 = this.m03 * l3 + this.m23 * l4 >> 20;
		long l7 = this.m20 * l3 - this.m00 * l4 >> 20;
		long l8 = this.m21 * l3 - this.m01 * l4 >> 20;
		long l9 = this.m22 * l3 - this.m02 * l4 >> 20;
		long l10 = this.m23 * l3 - this.m03 * l4 >> 20;
		this.m00 = l1;
		this.m01 = l2;
		this.m02 = l5;
		this.m03 = l6;
		this.m20 = l7;
		this.m21 = l8;
		this.m22 = l9;
		this.m23 = l10;
	}

	public void flip()
	{
		// Flips the sign of rows 0 and 2 only; row 1, including its translation m13, keeps its
		// sign.
		this.m00 *= -1;
		this.m01 *= -1;
		this.m02 *= -1;
		this.m03 *= -1;
		this.m20 *= -1;
		this.m21 *= -1;
		this.m22 *= -1;
		this.m23 *= -1;
	}

	public void rotateZ(long l)
	{
		long l3 = MathUtil.cos(-l);
		long l4 = MathUtil.sin(-l);
		// Rotates rows 0 and 1 by the negated angle; row 2 is unchanged.
		long l1 = this.m00 * l3 - this.m10 * l4 >> 20;
		long l2 = this.m01 * l3 - this.m11 * l4 >> 20;
		long l5 = this.m02 * l3 - this.m12 * l4 >> 20;
		long l6 = this.m03 * l3 - this.m13 * l4 >> 20;
		long l7 = this.m10 * l3 + this.m00 * l4 >> 20;
		long l8 = this.m11 * l3 + this.m01 * l4 >> 20;
		long l9 = this.m12 * l3 + this.m02 * l4 >> 20;
		long l10 = this.m13 * l3 + this.m03 * l4 >> 20;
		this.m00 = l1;
		this.m01 = l2;
		this.m02 = l5;
		this.m03 = l6;
		this.m10 = l7;
		this.m11 = l8;
		this.m12 = l9;
		this.m13 = l10;
	}

	public void setPerspective(long l, long l1, long l2, long l3)
	{

		long l5;
		long l6;
		// A zero l1 would divide by zero, so the transform is then left as it was.
		if (l1 != 0)
		{

			// Shifting before dividing keeps 20 fractional bits in the ratio; for example l = 2
			// and l1 = 4 give 524288, which is 0.5.
			l5 = l << 20;
			l5 /= l1;

			l6 = l2 << 20;

			l6 /= l1;
			this.m00 = 1048576;
			this.m01 = -l5;
			this.m02 = 0;
			this.m03 = l5 * l3 >> 20;
			this.m10 = 0;
			// Row 1 keeps only its translation l3, so every transformed vector gets y = l3.
			this.m11 = 0;
			this.m12 = 0;
			this.m13 = l3;
			this.m20 = 0;
			this.m21 = -l6;
			this.m22 = 1048576;
			this.m23 = (l6 * l3) >> 20;
		}
	}

	public void rotateAxis(long l, long l1, long l2, long l3)
	{

		long l4 = MathUtil.cos(-l);
		long l5 = MathUtil.sin(-l);

		// Products of the axis components are taken in fixed point, so the axis is expected to be
		// unit length in 20-bit units.
		long l6 = l1 * l1 >> 20;
		long l7 = l2 * l2 >> 20;
		long l8 = l3 * l3 >> 20;
		long l9 = l1 * l2 >> 20;
		long l10 = l1 * l3 >> 20;
		long l11 = l2 * l3 >> 20;
		// The nine rotation matrix terms are built from cos, sin and (1 - cos), then applied to
		// the current rows from the left.
		long l12 = l6 + ((1048576L - l6) * l4 >> 20);
		long l13 = l9 * (1048576L - l4) - (l3 * l5) >> 20;
		long l14 = l10 * (1048576L - l4) + (l2 * l5) >> 20;
		long l15 = l9 * (1048576L - l4) + (l3 * l5) >> 20;
		long l16 = l7 + ((1048576L - l7) * l4 >> 20);
		long l17 = l11 * (1048576L - l4) - (l1 * l5) >> 20;
		long l18 = l10 * (1048576L - l4) - (l2 * l5) >> 20;
		long l19 = l11 * (1048576L - l4) + (l1 * l5) >> 20;
		long l20 = l8 + ((1048576L - l8) * l4 >> 20);

		long l21 = l12 * this.m00 + l13 * this.m10 + l14 * this.m20 >> 20;
		long l22 = l12 * this.m01 + l13 * this.m11 + l14 * this.m21 >> 20;
		long l23 = l12 * this.m02 + l13 * this.m12 + l14 * this.m22 >> 20;
		long l24 = l12 * this.m03 + l13 * this.m13 + l14 * this.m23 >> 20;

		long l25 = l15 * this.m00 + l16 * this.m10 + l17 * this.m20 >> 20;
		long l26 = l15 * this.m01 + l16 * this.m11 + l17 * this.m21 >> 20;
		long l27 = l15 * this.m02 + l16 * this.m12 + l17 * this.m22 >> 20;
		long l28 = l15 * this.m03 + l16 * this.m13 + l17 * this.m23 >> 20;

		long l29 = l18 * this.m00 + l19 * this.m10 + l20 * this.m20 >> 20;
		long l30 = l18 * this.m01 + l19 * this.m11 + l20 * this.m21 >> 20;
		long l31 = l18 * this.m02 + l19 * this.m12 + l20 * this.m22 >> 20;
		long l32 = l18 * this.m03 + l19 * this.m13 + l20 * this.m23 >> 20;

		this.m00 = l21;
		this.m01 = l22;
		this.m02 = l23;
		this.m03 = l24;

		this.m10 = l25;
		this.m11 = l26;
		this.m12 = l27;
		this.m13 = l28;

		this.m20 = l29;
		this.m21 = l30;
		this.m22 = l31;
		this.m23 = l32;
	}

	public void multiply(Transform transform1)
	{
		// Computes transform1 times this: each result row combines this's rows with transform1's
		// coefficients, then transform1's translation is added unshifted.
		long l = transform1.m00 * this.m00 + transform1.m01 * this.m10 + transform1.m02 * this.m20 >> 20;
		long l1 = transform1.m00 * this.m01 + transform1.m01 * this.m11 + transform1.m02 * this.m21 >> 20;
		long l2 = transform1.m00 * this.m02 + transform1.m01 * this.m12 + transform1.m02 * this.m22 >> 20;
		long l3 = (transform1.m00 * this.m03 + transform1.m01 * this.m13 + transform1.m02 * this.m23 >> 20) + transform1.m03;
		long l4 = transform1.m10 * this.m00 + transform1.m11 * this.m10 + transform1.m12 * this.m20 >> 20;
		long l5 = transform1.m10 * this.m01 + transform1.m11 * this.m11 + transform1.m12 * this.m21 >> 20;
		long l6 = transform1.m10 * this.m02 + transform1.m11 * this.m12 + transform1.m12 * this.m22 >> 20;
		long l7 = (transform1.m10 * this.m03 + transform1.m11 * this.m13 + transform1.m12 * this.m23 >> 20) + transform1.m13;
		long l8 = transform1.m20 * this.m00 + transform1.m21 * this.m10 + transform1.m22 * this.m20 >> 20;
		long l9 = transform1.m20 * this.m01 + transform1.m21 * this.m11 + transform1.m22 * this.m21 >> 20;
		long l10 = transform1.m20 * this.m02 + transform1.m21 * this.m12 + transform1.m22 * this.m22 >> 20;
		long l11 = (transform1.m20 * this.m03 + transform1.m21 * this.m13 + transform1.m22 * this.m23 >> 20) + transform1.m23;
		this.m00 = l;
		this.m01 = l1;
		this.m02 = l2;
		this.m03 = l3;
		this.m10 = l4;
		this.m11 = l5;
		this.m12 = l6;
		this.m13 = l7;
		this.m20 = l8;
		this.m21 = l9;
		this.m22 = l10;
		this.m23 = l11;
	}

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

	public void transformVector(Vec3 vector3)
	{
		long l = vector3.x;
		long l2 = vector3.y;
		long l4 = vector3.z;
		// Vector components are expected in the same fixed point scale as the translation, which
		// is added after the shift.
		vector3.x = ((l * this.m00 + l2 * this.m01 + l4 * this.m02) >> 20) + this.m03;
		vector3.y = ((l * this.m10 + l2 * this.m11 + l4 * this.m12) >> 20) + this.m13;
		vector3.z = ((l * this.m20 + l2 * this.m21 + l4 * this.m22) >> 20) + this.m23;
	}

	public String toString()
	{
		return "[" + this.m00 + "," + this.m01 + "," + this.m02 + "," + this.m03 + ";" + this.m10 + "," + this.m11 + "," + this.m12 + "," + this.m13 + ";" + this.m20 + "," + this.m21 + "," + this.m22 + "," + this.m23 + "]";
	}
}
