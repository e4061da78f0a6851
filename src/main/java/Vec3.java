/**
 * Mutable 3D vector with long components in fixed point, with 20 fraction bits, so 1 << 20 is 1.0.
 * Most operations change this vector in place; distance, the length queries, dot and cross return
 * results instead. cross returns a single static vector that the next cross call overwrites, and
 * distance and distanceSq share another static temporary. normalize scales to length 1 << 20 and
 * scale to any requested length, both through length.
 */
public class Vec3 {
    public long x;
    public long y;
    public long z;
    private static Vec2 planarTmp = new Vec2();
    private static Vec3 diffTmp = new Vec3();
    private static Vec3 crossTmp = new Vec3();

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(Vec3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public void copyFrom(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Rotates the x and z components together through the planar helper; y is unchanged.
     */
    public void rotateXZ(long angle) {
        planarTmp.set(this.x, this.z);
        planarTmp.rotate(angle);
        this.x = planarTmp.xComponent;
        this.z = planarTmp.yComponent;
    }

    public void normalize() {
        long len = this.length();
        if (len != 0) {
            // Components above 2^43 would overflow a long when shifted left by 20, so that branch
            // divides the raw components by the length in whole units instead.
            long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
            long bigComp = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);
            if (bigComp > 0x80000000000L) {
                long x = this.x, z = this.z, y = this.y;
                this.x = x / (len >> 20);
                this.z = z / (len >> 20);
                this.y = y / (len >> 20);
            }
            else {
                // For example, x = 3 << 20 with length 5 << 20 gives (3 << 40) / (5 << 20) =
                // 629145, about 0.6.
                long x = this.x << 20, z = this.z << 20, y = this.y << 20;
                this.x = x / len;
                this.z = z / len;
                this.y = y / len;
            }
        }
    }

    public long length() {
        long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long maxAbs = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);
        if (maxAbs > Integer.MIN_VALUE) {
            // Dividing by divisor keeps each component below 30 bits so the sum of three squares fits in
            // a long; the root is then scaled back.
            long divisor = (maxAbs >> 30) + 1;
            // A largest component of 2^31 gives divisor 3; components below 2^30 give divisor 1
            // and are not rescaled.
            long x = this.x / divisor, z = this.z / divisor, y = this.y / divisor;
            return (MathUtil.sqrt(x * x + z * z + y * y)) * divisor;
        }
        return MathUtil.sqrt(this.x * this.x + this.z * this.z + this.y * this.y);
    }

    /**
     * Returns the squared length with 20 fraction bits, so (2 << 20, 0, 0) gives 4 << 20.
     */
    public long lengthSq() {
        long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long maxAbs = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);
        if (maxAbs > Integer.MIN_VALUE) {
            long divisor = (maxAbs >> 30) + 1;
            long x = this.x / divisor, z = this.z / divisor, y = this.y / divisor;
            // The squared sum is scaled back by divisor twice, since squaring squares the divisor.
            return (x * x + z * z + y * y >> 20) * divisor * divisor;
        }
        return (this.x * this.x + this.z * this.z + this.y * this.y) >> 20;
    }

    public long distance(Vec3 other) {
        // Works on a shared temporary, so neither vector changes and only the returned number
        // matters.
        diffTmp.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return diffTmp.length();
    } 

    public long distanceSq(Vec3 other) {
        diffTmp.set(other.x - this.x, other.y - this.y, other.z - this.z);
        return diffTmp.lengthSq();
    }

    /**
     * Rescales to length scale while keeping the direction: length 2 << 20 with scale 1 << 20
     * gives a factor of 524288, which halves each component; a zero vector is left as is.
     */
    public void scale(long scale) {
        long len = this.length();
        if (len != 0) {
            long factor = (scale << 20) / len;
            this.x = this.x * factor >> 20;
            this.y = this.y * factor >> 20;
            this.z = this.z * factor >> 20;
        }
    }

    /**
     * rhs is a fixed-point factor with 20 fraction bits, as the shift branch shows, so 0x80000
     * halves the vector.
     */
    public void multiplyBy(long rhs) {
        long maxXZ = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long maxAbs = maxXZ > Math.abs(this.y) ? maxXZ : Math.abs(this.y);
        long factorAbs = Math.abs(rhs);
        if ((maxAbs > factorAbs ? maxAbs : factorAbs) > Integer.MIN_VALUE) {
            this.x = MathUtil.mulFixed(this.x, rhs);
            this.y = MathUtil.mulFixed(this.y, rhs);
            this.z = MathUtil.mulFixed(this.z, rhs);
        }
        else {
            this.x *= rhs;
            this.y *= rhs;
            this.z *= rhs;
            this.x >>= 20;
            this.y >>= 20;
            this.z >>= 20;
        }
    }

    /**
     * Returns the product with 20 fraction bits: perpendicular unit vectors give 0, and equal unit
     * vectors give 1 << 20.
     */
    public long dot(Vec3 rhs) {
        long maxXZA = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long thisMax = maxXZA > Math.abs(this.y) ? maxXZA : Math.abs(this.y);
        long maxXZB = Math.abs(rhs.x) > Math.abs(rhs.z) ? Math.abs(rhs.x) : Math.abs(rhs.z);
        long otherMax = maxXZB > Math.abs(rhs.y) ? maxXZB : Math.abs(rhs.y);
        if ((thisMax > otherMax ? thisMax : otherMax) > Integer.MIN_VALUE) {
            return MathUtil.mulFixed(this.x, rhs.x) + MathUtil.mulFixed(this.y, rhs.y) + MathUtil.mulFixed(this.z, rhs.z);
        }
        else {
            return this.x * rhs.x + this.y * rhs.y + this.z * rhs.z >> 20;
        }
    }

    public void add(Vec3 v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public void subtract(Vec3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    /**
     * Returns the shared crossTmp, which a later call overwrites; for example, facing (1, 0, 0)
     * crossed with UP (0, 1, 0) gives (0, 0, 1) in units.
     */
    public Vec3 cross(Vec3 rhs) {
        long maxXZA = Math.abs(this.x) > Math.abs(this.z) ? Math.abs(this.x) : Math.abs(this.z);
        long thisMax = maxXZA > Math.abs(this.y) ? maxXZA : Math.abs(this.y);
        long maxXZB = Math.abs(rhs.x) > Math.abs(rhs.z) ? Math.abs(rhs.x) : Math.abs(rhs.z);
        long otherMax = maxXZB > Math.abs(rhs.y) ? maxXZB : Math.abs(rhs.y);
        if ((thisMax > otherMax ? thisMax : otherMax) > Integer.MIN_VALUE) {
            long crossX = MathUtil.mulFixed(this.y, rhs.z) - MathUtil.mulFixed(this.z, rhs.y);
            long crossY = MathUtil.mulFixed(this.z, rhs.x) - MathUtil.mulFixed(this.x, rhs.z);
            long crossZ = MathUtil.mulFixed(this.x, rhs.y) - MathUtil.mulFixed(this.y, rhs.x);
            crossTmp.set(crossX, crossY, crossZ);
            return crossTmp;
        }
        else {
            long crossX = (this.y * rhs.z - this.z * rhs.y) >> 20;
            long crossY = (this.z * rhs.x - this.x * rhs.z) >> 20;
            long crossZ = (this.x * rhs.y - this.y * rhs.x) >> 20;
            crossTmp.set(crossX, crossY, crossZ);
            return crossTmp;
        }
    }
}
