/**
 * A body with position and orientation in fixed point, where 1048576 (1 << 20) is one unit.
 * Orientation is held both as pitch, yaw and roll angles and as the facing and leftDir vectors.
 * setOrientation derives facing from yaw alone, while setTarget and steerToward change facing and
 * then recompute the angles through updateAngles. The static scratch vectors are shared by all
 * instances. tick, lateTick and settle are empty hooks.
 */
public class PhysicsBody {
    public Vec3 leftDir = new Vec3(1048576, 0, 0);
    public Vec3 facing = new Vec3(0, 0, -1048576);
    public static final Vec3 UP = new Vec3(0, 1048576, 0);
    public Transform transform;
    public Vec3 position = new Vec3();
    public long pitch;
    public long yaw;
    public long roll;
    public int kind = -1;
    public int spriteSlot = -1;
    public int subType = -1;
    public Scene2 world = null;
    public boolean near = true;
    private static Vec2 scratchXZ = new Vec2();
    private static Vec3 scratchA = new Vec3();
    private static Vec3 scratchB = new Vec3();
    private static Vec3 scratchC = new Vec3();
    private static Vec2 scratchPlane = new Vec2();

    public void tick(long dt) {}
    public void lateTick(long dt) {}
    public void settle(long dt, boolean b) {}

    public void checkNear(CameraState cam, long range) {
        scratchXZ.set(cam.position.x - this.position.x, cam.position.z - this.position.z);
        long sl = scratchXZ.lengthSq() >> 20;
        // range is cut to whole units, so a range of 10 << 20 gives dist 10 and near needs the
        // shifted squared length to be under 100.
        long dist = range >> 20;
        // Compares squared distances to avoid a square root; range serves as the radius here.
        this.near = sl < dist * dist;
    }

    public void setOrientation(long pitch, long yaw, long roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;

        // Facing derives from the yaw angle in the horizontal plane, and leftDir is its cross
        // with world up.
        this.facing.x = MathUtil.cos(yaw);
        this.facing.y = 0L;
        this.facing.z = MathUtil.sin(yaw);
        // cross returns a shared temporary, so it is copied at once, before another cross call can
        // overwrite it.
        this.leftDir.copyFrom(this.facing.cross(UP));
    }

    public void setPosition(long x, long y, long z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
    }

    public void snapTo(long x, long y, long z, long weight) {
        scratchA.set(x, y, z);
        scratchA.subtract(this.position);
        scratchA.multiplyBy(weight);
        scratchA.add(this.position);

        // Interpolates toward (x, y, z) by weight, then keeps only the whole-unit part of the
        // remaining gap; for x = 5.5 units, position 0 and weight 0.5, the gap of 2.75 floors to 2
        // and x becomes 3.5.
        this.position.x = x - ((x - scratchA.x >> 20) << 20);
        this.position.y = y - ((y - scratchA.y >> 20) << 20);
        this.position.z = z - ((z - scratchA.z >> 20) << 20);
    }

    public void advance(Vec3 target, long speed) {
        this.steerToward(target.x, target.y, target.z, speed);
    }

    public void setTarget(long x, long y, long z) {
        // Facing becomes the unit direction from position to the target; a target equal to
        // position leaves a zero vector, since normalize skips zero length.
        this.facing.set(x,y,z);
        this.facing.subtract(this.position);
        this.facing.normalize();
        this.updateAngles();
    }

    public void steerToward(long tx, long ty, long tz, long blend) {
        // Moves facing toward the unit direction to the target by blend and renormalizes; blend 1
        // << 20 turns it fully, and 0 leaves it unchanged.
        scratchC.set(tx,ty,tz);
        scratchC.subtract(this.position);
        scratchC.normalize();
        scratchC.subtract(this.facing);
        scratchC.multiplyBy(blend);
        this.facing.add(scratchC);
        this.facing.normalize();
        this.updateAngles();
    }

    private void updateAngles() {
        this.leftDir.copyFrom(this.facing.cross(UP));
        this.leftDir.normalize();
        // atan2(z, x) matches setOrientation, where facing.x is cos(yaw) and facing.z is sin(yaw);
        // pitch is measured against the length in the horizontal plane.
        this.yaw = MathUtil.atan2(this.facing.z, this.facing.x);
        scratchPlane.set(this.facing.x, this.facing.z);
        long planar = scratchPlane.length();
        this.pitch = MathUtil.atan2(this.facing.y, planar);
    }
}
