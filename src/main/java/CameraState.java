/**
 * Positions a camera body from two tracked physics bodies: slot 1 (targetNode) gives the point to
 * aim at and slot 0 (baseNode) the point to sit at. fetchPosition finds each point by rotating the
 * slot's stored offset into the node's facing, up and leftDir axes and adding the node position.
 * tick runs the motion chosen by mode, then projects the new position onto
 * RaceScreen.instance.track to refresh trackPosition, segment and lateralOffset, which clampToRoad
 * reads later. followCar stores a slot's previous node before assigning a new one, and every
 * instance shares the static scratch vectors and matrix buffer.
 */
public class CameraState extends PhysicsBody {
    /**
     * Selects the motion in tick: 0 runs followBase, 1 holdView, 2 orbit followed by snapView, and
     * 3 snapView. Any other value skips the motion step, but tick still updates the track fields.
     */
    public int mode = 0;
    public PhysicsBody targetNode;
    public long targetOffsetX;
    public long targetOffsetY;
    public long targetOffsetZ;
    public PhysicsBody baseNode;
    public long baseOffsetX;
    public long baseOffsetY;
    public long baseOffsetZ;
    /**
     * The saved* fields hold one earlier assignment per slot, written by saveState; a second save
     * of the same slot overwrites it.
     */
    public PhysicsBody savedTargetNode;
    public long savedTargetOffsetX;
    public long savedTargetOffsetY;
    public long savedTargetOffsetZ;
    public PhysicsBody savedBaseNode;
    public long savedBaseOffsetX;
    public long savedBaseOffsetY;
    public long savedBaseOffsetZ;
    private Transform tempTransform = new Transform();
    public Vec3 targetPoint = new Vec3();
    public Vec3 basePoint = new Vec3();
    private static Vec3 offsetVec = new Vec3();
    private long orbitAngle = 0L;
    /**
     * Added to orbitAngle per whole unit of delta, in the same 20-bit fixed point as the rest of
     * the camera math.
     */
    private long orbitSpeed = 823549L;
    private static Vec3 orbitVec = new Vec3();
    /**
     * trackPosition, segment and lateralOffset are rewritten at the end of every tick, and segment
     * is also the search hint for the next projection.
     */
    public long trackPosition;
    public int segment;
    private long lateralOffset;
    private static Vec3 correctionVec = new Vec3();
    public Vec3 relativePoint = new Vec3();
    public Vec3 projectedForward = new Vec3();
    public Vec3 projectedSide = new Vec3();
    private static long[] matrixValues = new long[12];

    public CameraState() {
        this.position.set(0L, 0L, 0L);
    }

    public CameraState(long x, long y, long z) {
        this.position.set(x, y, z);
    }

    /**
     * Takes effect on the next tick, and the value is not checked.
     */
    public void setView(int newMode) {
        this.mode = newMode;
    }

    /**
     * Uses the target node's facing and leftDir as the axes for placeBetween, so the move toward
     * the base point is split along the target's forward and side directions. It then aims at the
     * target point and resets the camera's distance from the base node.
     */
    private void followBase(long delta) {
        fetchPosition(targetPoint, 1);

        fetchPosition(basePoint, 0);

        // Each rate is delta times a RaceScreen tuning constant, shifted down 20 bits and capped
        // at 1048576, the full step. A constant of 524288 with delta 1048576 gives 524288, half a
        // step. The forward rate also drives steerToward, while the side rate only affects the
        // leftDir part.
        long forwardRate = Math.min(1048576L, delta * RaceScreen.instance.camForwardK >> 20);

        placeBetween(basePoint.x, basePoint.y, basePoint.z, targetNode.facing, targetNode.leftDir, forwardRate, Math.min(1048576L, delta * RaceScreen.instance.camSideK >> 20));

        steerToward(targetPoint.x, targetPoint.y, targetPoint.z, forwardRate);

        // keep the camera at the configured distance from the base node
        offsetVec.set(this.baseOffsetX, this.baseOffsetY, this.baseOffsetZ);
        long distance = offsetVec.length();

        // The wanted distance was taken from the stored base offset just before this, so offsetVec
        // can now be reused for the camera-minus-base vector; swapping these two steps would
        // measure the wrong vector.
        offsetVec.set(this.position.x - this.baseNode.position.x, this.position.y - this.baseNode.position.y, this.position.z - this.baseNode.position.z);

        offsetVec.scale(distance);

        // The result is added to the live base node position, not to the cached basePoint.
        this.position.x = (this.baseNode.position.x + offsetVec.x);
        this.position.y = (this.baseNode.position.y + offsetVec.y);
        this.position.z = (this.baseNode.position.z + offsetVec.z);
    }

    public void orbit(long delta) {
        // With delta 1048576 the angle grows by exactly orbitSpeed, 823549.
        this.orbitAngle += this.orbitSpeed * delta >> 20;

        orbitVec.set(this.baseOffsetX, 0L, this.baseOffsetZ);

        // Only the horizontal part of the base offset forms the radius, so baseOffsetY is kept
        // while X and Z are placed on a circle of that radius at the new angle.
        long radius = orbitVec.length();

        this.baseOffsetX = (radius * MathUtil.cos(this.orbitAngle) >> 20);
        this.baseOffsetZ = (radius * MathUtil.sin(this.orbitAngle) >> 20);

        fetchPosition(targetPoint, 1);

        fetchPosition(basePoint, 0);

        // 1048576 is the full fixed-point factor, passed to both snapTo and steerToward.
        long full = 1048576L;

        snapTo(basePoint.x, basePoint.y, basePoint.z, full);

        steerToward(targetPoint.x, targetPoint.y, targetPoint.z, full);
    }

    private void snapView() {
        fetchPosition(targetPoint, 1);

        fetchPosition(basePoint, 0);

        long full = 1048576L;

        snapTo(basePoint.x, basePoint.y, basePoint.z, full);

        steerToward(targetPoint.x, targetPoint.y, targetPoint.z, full);
    }

    private void holdView() {
        fetchPosition(targetPoint, 1);

        fetchPosition(basePoint, 0);

        long full = 1048576L;

        snapTo(basePoint.x, basePoint.y, basePoint.z, full);

        steerToward(targetPoint.x, targetPoint.y, targetPoint.z, full);
    }

    public void tick(long delta) {
        switch (this.mode) {
            case 0:
                followBase(delta);

                break;
            case 2:
                orbit(delta);
                // falls through to the snap of mode 3
            case 3:
                snapView();

                break;
            case 1:
                holdView();

                break;
        }

        // The segment from the previous tick, or 0 on the first tick, is the hint for both the
        // projection and the segment lookup.
        this.trackPosition = RaceScreen.instance.track.projectOnTrack(this.position.x, this.position.z, this.segment);

        this.segment = RaceScreen.instance.track.findSegment(this.trackPosition, this.segment);

        // Signed distance from the segment, kept for clampToRoad, whose sign test picks which side
        // to clamp to.
        this.lateralOffset = RaceScreen.instance.track.segmentDistance(this.position.x, this.position.z, this.segment);
    }

    /**
     * Reads the lateralOffset stored by the latest tick. With roadWidth 100 and sideWidth 40 the
     * limit is (50 + 20) * 20 = 1400. An offset of 1600 is cut to 1400, and the camera moves to
     * the track point at -1400 / 20 = -70.
     */
    public void clampToRoad() {
        long limit = (RaceScreen.instance.track.roadWidth / 2L + RaceScreen.instance.track.sideWidth / 2L) * 20L;

        if (Math.abs(this.lateralOffset) > limit) {
            if (this.lateralOffset > 0L)
                this.lateralOffset = limit;
            else {
                this.lateralOffset = (-limit);
            }

            Vec3 trackPoint = RaceScreen.instance.track.offsetPointInSegment(this.trackPosition, -this.lateralOffset / 20L, this.segment);

            correctionVec.set(trackPoint.x - this.position.x, 0L, trackPoint.z - this.position.z);

            // The lift equals the horizontal distance moved. It is taken before x and z are
            // overwritten, because it is measured from the old position.
            this.position.y += correctionVec.length();

            this.position.x = trackPoint.x;
            this.position.z = trackPoint.z;

            // targetPoint here is the value fetched during the last tick, not a fresh one.
            advance(this.targetPoint, 1048576L);
        }
    }

    /**
     * Splits the offset from the camera to the target point into parts along forwardAxis and
     * sideAxis, and moves by each part at its own rate. Both moves use targetY as the height.
     */
    private void placeBetween(long targetX, long targetY, long targetZ, Vec3 forwardAxis, Vec3 sideAxis, long forwardFactor, long sideFactor) {
        relativePoint.set(targetX, targetY, targetZ);

        relativePoint.subtract(this.position);

        long limit = 419430400L;

        // If any offset component exceeds 419430400, a single snapTo toward the point with the
        // forward factor replaces the split move and skips the axis normalization.
        if ((Math.abs(relativePoint.x) > limit) || (Math.abs(relativePoint.y) > limit) || (Math.abs(relativePoint.z) > limit)) {
            snapTo(targetX, targetY, targetZ, forwardFactor);

            return;
        }

        this.projectedForward.copyFrom(forwardAxis);

        this.projectedSide.copyFrom(sideAxis);

        this.projectedForward.normalize();
        this.projectedSide.normalize();

        // Each projection is the part of the offset along that normalized axis. The forward step is
        // applied first and the side step builds on it.
        this.projectedForward.multiplyBy(this.relativePoint.dot(this.projectedForward));

        this.projectedSide.multiplyBy(this.relativePoint.dot(this.projectedSide));

        this.projectedForward.add(this.position);

        this.projectedSide.add(this.projectedForward);

        // The first snap aims at the forward-only point and the second at forward plus side, so
        // the side rate acts on top of the forward move.
        snapTo(this.projectedForward.x, targetY, this.projectedForward.z, forwardFactor);

        snapTo(this.projectedSide.x, targetY, this.projectedSide.z, sideFactor);
    }

    /**
     * Saving first puts the node being replaced into the saved fields; assignNode alone leaves
     * them as they were.
     */
    public void followCar(PhysicsBody node, long offsetX, long offsetY, long offsetZ, int slot) {
        saveState(slot);

        assignNode(node, offsetX, offsetY, offsetZ, slot);
    }

    /**
     * Slot 0 is the base node and slot 1 the target node. Other values change nothing.
     */
    public void saveState(int slot) {
        if (slot == 0) {
            this.savedBaseOffsetX = this.baseOffsetX;
            this.savedBaseOffsetY = this.baseOffsetY;
            this.savedBaseOffsetZ = this.baseOffsetZ;
            this.savedBaseNode = this.baseNode;
        }

        if (slot == 1) {
            this.savedTargetOffsetX = this.targetOffsetX;
            this.savedTargetOffsetY = this.targetOffsetY;
            this.savedTargetOffsetZ = this.targetOffsetZ;
            this.savedTargetNode = this.targetNode;
        }
    }

    /**
     * Uses the same slot numbers as saveState, and any other slot value changes nothing.
     */
    public void assignNode(PhysicsBody node, long offsetX, long offsetY, long offsetZ, int slot) {
        if (slot == 1) {
            this.targetOffsetX = offsetX;
            this.targetOffsetY = offsetY;
            this.targetOffsetZ = offsetZ;
            this.targetNode = node;
        }

        if (slot == 0) {
            this.baseOffsetX = offsetX;
            this.baseOffsetY = offsetY;
            this.baseOffsetZ = offsetZ;
            this.baseNode = node;
        }
    }

    /**
     * The result is the slot's offset rotated by the matrix from buildNodeTransform, then shifted
     * by the node position. A slot other than 0 or 1, or an unassigned node, leaves node null, and
     * buildNodeTransform's first dereference throws NullPointerException.
     */
    public void fetchPosition(Vec3 out, int slot) {
        long offsetX = 0L;
        long offsetY = 0L;
        long offsetZ = 0L;

        PhysicsBody node = null;

        if (slot == 1) {
            offsetX = this.targetOffsetX;
            offsetY = this.targetOffsetY;
            offsetZ = this.targetOffsetZ;
            node = this.targetNode;
        }

        if (slot == 0) {
            offsetX = this.baseOffsetX;
            offsetY = this.baseOffsetY;
            offsetZ = this.baseOffsetZ;
            node = this.baseNode;
        }

        out.set(offsetX, offsetY, offsetZ);

        // tempTransform is rebuilt for each slot, so this must run after the offset is loaded and
        // before transformVector.
        buildNodeTransform(slot);

        this.tempTransform.transformVector(out);

        out.add(node.position);
    }

    private void buildNodeTransform(int slot) {
        PhysicsBody node = null;

        if (slot == 1) {
            node = this.targetNode;
        }

        if (slot == 0) {
            node = this.baseNode;
        }

        // The columns are the node's facing, PhysicsBody.UP and leftDir. The existing translation
        // entries are carried over unchanged.
        matrixValues[0] = node.facing.x;
        matrixValues[1] = PhysicsBody.UP.x;
        matrixValues[2] = node.leftDir.x;
        matrixValues[3] = this.tempTransform.m03;

        matrixValues[4] = node.facing.y;
        matrixValues[5] = PhysicsBody.UP.y;
        matrixValues[6] = node.leftDir.y;
        matrixValues[7] = this.tempTransform.m13;

        matrixValues[8] = node.facing.z;
        matrixValues[9] = PhysicsBody.UP.z;
        matrixValues[10] = node.leftDir.z;
        matrixValues[11] = this.tempTransform.m23;

        // matrixValues is static, so it is filled and handed to setValues within one call.
        this.tempTransform.setValues(matrixValues);
    }
}
