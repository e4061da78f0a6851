/*
 * Steps one car per frame in three phases that share per-car state and static scratch objects. The
 * phases are tick, then lateTick, then settle. tick reads player input or runs the AI, advances
 * CarPhysics, projects the car onto the RoadCurve and publishes its collision quad. lateTick finds
 * a contact for that quad, pushes the pose out of overlap and queues an impulse. settle turns the
 * queue into a physics impulse and recomputes slope, bank and track angle. It then poses the body,
 * wheels, tail lights and shadow meshes. Position is kept twice: physicsPosition at 1/20 scale
 * with x and z swapped, and the inherited world position.
 */
import java.util.Vector;

// A race car: physics stepping, track following, AI steering, wall and car
// collision response, and the body, wheel, light and shadow models.
// Values are fixed point with 20 fractional bits (1048576L == 1.0).
public class CarSimulation extends PhysicsBody {

    /**
     * Static, so one flag gates every car. The first constructor clears it. While it is false,
     * applyControlInput ignores input, updatePhysics applies no drive force and updateStuckTimer
     * keeps re-basing.
     */
    public static boolean raceActive = false;
    public RoadCurve track;
    public DriverInput driverInput = null;
    private LevelMap levelMap;
    private static final Vec3 unitOffset = new Vec3(0L, 1048576L, 0L);
    /**
     * Taken from RaceScreen.instance when the object is built. It supplies the world, collision
     * manager, surface maps, car list and player car that the methods below read.
     */
    public RaceScreen simContext = RaceScreen.instance;
    /**
     * Compared with the player car's value in getMaxSpeed to pick the speed handicap.
     */
    public int racePosition;
    public int lapTime;
    public int bestLapTime;
    public int currentLap;
    public boolean pastStartLine;
    public boolean hasFinished = false;
    /**
     * 0 runs tickPlayer and 1 runs tickAi; any other value makes tick do nothing. Mode 0 also
     * spawns surface particles, and any nonzero mode enables constrainToTrack.
     */
    public int simMode = 0;
    /**
     * Physics scale (world / 20) with the horizontal axes swapped. updateDynamics writes world x
     * from this z and world z from this x. CarPhysics sees the point as (x, -z).
     */
    public Vec3 physicsPosition = new Vec3();
    public Vec3 prevPhysicsPosition = new Vec3();
    /**
     * Radians in Q20; syncBounds and syncPhysicsFromPose convert it to degrees with 180 / 3294198.
     */
    public long heading;
    public long prevHeading;
    public Transform bodyTransform = new Transform();
    public VerletQuad bounds;
    /**
     * Search hint for RoadCurve lookups; refreshed from trackDistance in updateTrackState.
     */
    public int trackIndex = 0;
    /**
     * Distance along the track at world scale, because projectOnTrack is fed coordinates
     * multiplied by 20.
     */
    public long trackDistance = 0L;
    public long prevTrackDistance = 0L;
    /**
     * Signed distance from the track centre at world scale; divide by 20 to compare with roadWidth
     * and sideWidth.
     */
    public long lateralOffset = 0L;
    public long forwardSpeed = 0L;
    public int throttleInput = 0;
    public int brakeInput = 0;
    /**
     * Surface indexes into simContext.surfaceMap. Only 0..9 change grip, and values 1 to 3 select
     * a body skin and particle type.
     */
    public int leftSurface = 0;
    public int rightSurface = 0;
    public int prevLeftSurface = 0;
    public int prevRightSurface = 0;
    /**
     * Grip percentages (100 means unchanged) derived from the surface indexes each
     * updateTrackState.
     */
    public int leftGrip = 100;
    public int leftGrip1 = 100;
    public int rightGrip = 100;
    public int rightGrip1 = 100;
    public int downshiftTimer = 0;
    /**
     * A positive value selects body frame 1 and suppresses the shadow; zero or negative keeps
     * frame 0.
     */
    public int upshiftTimer = 0;
    /**
     * Index into the track's exported line arrays. It is kept separate from trackIndex and
     * maintained by this class's own findSegment.
     */
    public int lineSegment = 0;
    public long lineSpeedLimit = 0L;
    public long rawTraction = 0L;
    public long rollResistance = -1L;
    public long lineSegmentStart = 0L;
    public long clutchSlip = 0L;
    public long oversteerLimit = -1L;
    public long lineRadius = 0L;
    public int lineType = 0;
    public long lineOffset = 0L;
    /**
     * Static, so all cars share the same eight puffs. A slot keeps the effect type of whichever
     * surface first created it.
     */
    private static final Effect[] particlePool = new Effect[8];
    /**
     * Spread angle per pool slot, re-rolled whenever that slot's puff time is zero.
     */
    private static final long[] particleAngles = new long[8];
    /**
     * Static scratch shared by every instance; contents are only meaningful inside the method that
     * just wrote them.
     */
    private static Vec3 scratchVector1 = new Vec3();
    private static Vec3 scratchVector2 = new Vec3();
    private static Vec2 tmpPointA = new Vec2();
    public long slopeAngle = 0L;
    public long bankAngle = 0L;
    public long wallRise = 0L;
    private long airYaw = 0L;
    private long airPitch = 0L;
    public long groundHeight = 0L;
    public long signedSlope = 0L;
    // angle between the car's forward vector and the track direction, degrees (Q20)
    public long trackAngle = 0L;
    public long verticalSpeed = 0L;
    /**
     * Unit track vectors refreshed in updateDynamics; updateGroundTilt builds the pitch axis from
     * their cross product.
     */
    public Vec3 trackNormal = new Vec3(0L, 1048576L, 0L);
    public Vec3 trackDirection = new Vec3(0L, 0L, -1048576L);
    private static Vec2 scratchPoint2 = new Vec2();
    private static Vec2 scratchPoint3 = new Vec2();
    private static Transform airTransform = new Transform();
    /**
     * Seconds (Q20) the steer input has been held. Multiplied by 10 it indexes steerTable, so each
     * table entry covers 0.1 s.
     */
    private long steerHoldTime = 0L;
    public CarPhysics physicsInstance;
    /**
     * Steering command in degrees (Q20). It comes from steerTable for the player or from the AI,
     * is passed to CarPhysics drive or brake, and also turns the front wheel meshes.
     */
    public long steerTarget = 0L;
    /**
     * Per-second rate from "tretk". It controls how fast steerHoldTime and steerTarget fall back
     * to zero when no steer input is given.
     */
    private long steerReturnRate;
    public boolean brakePressed = false;
    public boolean reverseMode = false;
    public boolean steering = false;
    public boolean onGround = true;
    /**
     * Value of onGround from the previous updateDynamics; updatePhysics only computes drive force
     * while it is true.
     */
    private boolean wasOnGround = true;
    private long tak;
    public long maxSpeed;
    public long mass;
    public long acceleration;
    public long wheelbase;
    public long bodyWidth;
    public long bodyRear;
    public long bodyFront;
    public long treadWidth;
    public long wheelSpeedK;
    public long wheelSpeedK1;
    public long cgBalance;
    public int driveMode = 2;
    /**
     * Steering angles from "td", indexed by steerHoldTime at ten entries per second; must hold at
     * least one entry.
     */
    private long[] steerTable = null;
    private VerletQuad[] quadPool = new VerletQuad[40];
    private static Vec2 tmpPointD = new Vec2();
    private static Vec2 tmpPointE = new Vec2();
    private static Vec2 tmpPointF = new Vec2();
    private static Vec2 tmpPointG = new Vec2();
    private static Vec2 tmpPointH = new Vec2();
    private static Vec2 tmpPointI = new Vec2();
    private static Vec2 tmpPointJ = new Vec2();
    private static Vec2 tmpPointK = new Vec2();
    private static Vec2 tmpPointL = new Vec2();
    /**
     * Sum of this tick's collision push vectors, in the physics plane. settle converts it into an
     * impulse and clears it.
     */
    private Vec2 pendingImpulse = new Vec2();
    /**
     * Heading change to undo as rotation; settle folds it into physics inertia and clears it.
     */
    private long pendingSpin;
    private static Vec2 tmpPointN = new Vec2();
    private static Vec2 tmpPointO = new Vec2();
    /**
     * Slot 0 is the body. Slots 1 to 4 are the wheels, loaded from whfl, whfr, whrl and whrr in
     * that order; particles use slots 3 and 4.
     */
    public Model3D[] meshes = new Model3D[5];
    /**
     * Matches meshes by index. Slot 0 stays at zero, and slots 1 to 4 are wheel offsets in body
     * space.
     */
    public Vec3[] wheelOffsets = new Vec3[5];
    /**
     * Vertical wheel and body bounce. It is restarted by updateVisuals when off road and stepped
     * in updateWheelsSpin.
     */
    private long wobbleTime;
    private long wobbleDuration;
    private long wobbleAmplitude;
    private long wobbleOffset;
    private long wobbleDirection = 1L;
    private int prevState = 0;
    /**
     * 0 on the ground, 1 in the air; updateVisuals also has a wheels-only branch for 2.
     */
    private int state = 0;
    private long wheelAngle = 0L;
    /**
     * Replaced by "whr" in loadVisuals; divides forwardSpeed to get the wheel spin rate.
     */
    private long wheelRadius = 6081740L;
    /**
     * Body-space positions of the two tail light meshes, from the six values of "lightp".
     */
    public Vec3[] lightOffsets = new Vec3[2];
    private Model3D tailLightMesh;
    private Model3D tailLightMesh2;
    public boolean touchingLeftWall = false;
    public boolean touchingRightWall = false;
    private long smokeTimer1 = 0L;
    private long smokeTimer2 = 0L;
    private boolean offRoad = false;
    /**
     * World position used for drawing; in state 0 it is raised by wallRise onto the road shoulder.
     */
    private Vec3 renderPosition = new Vec3();
    /**
     * Set once attachMeshes has added body and wheels to the world, so later frames do not add
     * them again.
     */
    private boolean added;
    private static Vec3 tmpOffset = new Vec3();
    private static Vec3 downOffset = new Vec3(0L, -2097152L, 0L);
    private static Vec3 tmpVector = new Vec3();
    private static Vec3 shadowPosition = new Vec3();
    private static Vec3 lightDirection = new Vec3();
    private static Vec3 wobbleVec = new Vec3();
    private static Vec2 aiDirection = new Vec2();
    private static Vec2 aiTarget = new Vec2();
    /**
     * Fixed at 0 and 1 by both constructors; updateAiMode switches on aiState with those same
     * literal values.
     */
    public final int stateDrive;
    public final int stateRecover;
    public int aiState;
    /**
     * Q20 factors: powerScale multiplies AI top speed and gripScale multiplies the racing-line
     * offset the AI follows.
     */
    public long powerScale;
    public long gripScale;
    /**
     * Percent of top speed for power levels 0 to 5.
     */
    private static final int[] speedSteps = { 60, 70, 80, 90, 100, 110 };
    /**
     * World-space point the AI steers at, rebuilt every drive tick by updateTrackTarget.
     */
    private Vec3 aiTargetPoint;
    private long aiTargetDistance;
    private long aiTargetLateral;
    /**
     * Sideways shift (world scale) for passing; persists between ticks and fades when no car is
     * close ahead.
     */
    private long lateralCorrection;
    private Vector listeners;
    /**
     * Seconds (Q20) since the last stuck check; stuckCheckPos is the target point recorded at that
     * check.
     */
    private long stuckTimer;
    private Vec3 stuckCheckPos;
    private Model3D shadowMesh;
    private static Transform shadowProjection = new Transform();
    private Vec3[][] skidPoints;
    private int[] skidCounts;
    private int[] skidHeads;
    private Model3D[] skidMeshes;
    public short[][] skidVertices;
    public short[][] skidIndices;
    private static long farDistance = 104857600L;
    private static long nearDistance = 20971520L;
    /**
     * The product of two Q20 values is Q40, so the >> 20 returns Q20. For example, 100.0 squared
     * gives 10000.0.
     */
    private static long farDistanceSq = CarSimulation.farDistance * CarSimulation.farDistance >> 20;
    private static long nearDistanceSq = CarSimulation.nearDistance * CarSimulation.nearDistance >> 20;
    private static Vec3 spareVector1 = new Vec3();
    private static Vec2 sparePoint = new Vec2();
    private static Vec3 spareVector2 = new Vec3();
    private static Vec3 spareVector3 = new Vec3();
    private static Vec3 spareVector4 = new Vec3();
    private static Vec3 spareVector5 = new Vec3();

    /**
     * Builds a race car. It clears the shared raceActive flag for all cars. world must be set
     * before init because loadVisuals adds tail light models to it.
     */
    public CarSimulation( RoadCurve track, LevelMap levelMap, String configPath, DriverInput input, String palette, int mode ) {
        this.stateDrive = 0;
        this.stateRecover = 1;
        this.aiState = this.stateDrive;
        this.powerScale = 1048576L;
        this.gripScale = 1048576L;
        this.aiTargetPoint = new Vec3();
        this.aiTargetDistance = 0L;
        this.aiTargetLateral = 0L;
        this.lateralCorrection = 0L;
        this.listeners = null;
        this.stuckTimer = 0L;
        this.stuckCheckPos = new Vec3();
        this.skidPoints = new Vec3[ 2 ][];
        this.skidCounts = new int[ 2 ];
        this.skidHeads = new int[ 2 ];
        this.skidMeshes = new Model3D[ 2 ];
        this.skidVertices = new short[ 2 ][];
        this.skidIndices = new short[ 2 ][];
        raceActive = false;
        this.simMode = mode;
        this.world = this.simContext.world;
        this.init( track, levelMap, configPath, input, palette );
    }

    /**
     * Builds a car that only loads meshes, without lights or shadow. It leaves track,
     * physicsInstance and bounds unset and does not touch raceActive.
     */
    public CarSimulation( String configPath ) {
        this.stateDrive = 0;
        this.stateRecover = 1;
        this.aiState = this.stateDrive;
        this.powerScale = 1048576L;
        this.gripScale = 1048576L;
        this.aiTargetPoint = new Vec3();
        this.aiTargetDistance = 0L;
        this.aiTargetLateral = 0L;
        this.lateralCorrection = 0L;
        this.listeners = null;
        this.stuckTimer = 0L;
        this.stuckCheckPos = new Vec3();
        this.skidPoints = new Vec3[ 2 ][];
        this.skidCounts = new int[ 2 ];
        this.skidHeads = new int[ 2 ];
        this.skidMeshes = new Model3D[ 2 ];
        this.skidVertices = new short[ 2 ][];
        this.skidIndices = new short[ 2 ][];
        this.world = this.simContext.world;
        this.loadFromFile( configPath );
    }

    private void loadFromFile( String configPath ) {
        this.loadVisuals( new ConfigFile( configPath ), null, false );
    }

    /**
     * Physics parameters are read before the CarPhysics instance is built, because its constructor
     * takes wheelbase, treadWidth, mass and cgBalance. The physics location here comes from a zero
     * physicsPosition; resetFrom places the car later.
     */
    private void init( RoadCurve track, LevelMap levelMap, String configPath, DriverInput input, String palette ) {
        this.track = track;
        this.levelMap = levelMap;
        this.driverInput = input;
        ConfigFile config = new ConfigFile( configPath );
        this.readPhysicsParams( config );
        this.readBounds( config );
        if ( palette != null ) {
            this.loadVisuals( config, palette, true );
        } else {
            this.loadVisuals( config, null, true );
        }

        // Only a fresh instance creates CarPhysics. The brake limits take both wheel speed
        // constants, and steering starts centred with the brake released.
        if ( this.physicsInstance == null ) {
            this.physicsInstance = new CarPhysics( wheelbase, treadWidth, mass, cgBalance );
            this.physicsInstance.setControlMode( 0 );
            this.physicsInstance.setLocation( physicsPosition.x, -physicsPosition.z );
            this.physicsInstance.setDirection( -1048576L, 0L );
            this.physicsInstance.setBrakeLimits( wheelSpeedK, wheelSpeedK1 );
            this.physicsInstance.setFrictionFactor( 10485L );
            this.physicsInstance.setRollFactor( 52428L / 20L );
            this.steerTarget = 0L;
            this.brakePressed = false;
        }
    }

    /**
     * Snapshot that settle restores when asked to drop a tick's movement.
     */
    public void savePositions() {
        this.prevPhysicsPosition.copyFrom( this.physicsPosition );
        this.prevHeading = this.heading;
    }

    public void restorePositions() {
        this.physicsPosition.copyFrom( this.prevPhysicsPosition );
        this.heading = this.prevHeading;
    }

    /**
     * Config dimensions are world scale; dividing by 20 gives the physics-scale quad used for
     * collisions. Rear and front extents are measured from the car origin.
     */
    private void readBounds( ConfigFile config ) {
        this.bodyWidth = config.getLong( "bw" );
        this.bodyRear = config.getLong( "bh" );
        this.bodyFront = config.getLong( "be" );
        this.bounds = new VerletQuad( this.bodyWidth / 20L, this.bodyRear / 20L, this.bodyFront / 20L );
    }

    /**
     * Each key maps straight onto a field. "wsk1" falls back to "wsk", and "td" becomes the
     * steering table.
     */
    private void readPhysicsParams( ConfigFile config ) {
        this.tak = config.getLong( "tak" );
        // km/h to m/s
        this.maxSpeed = config.getLong( "mv" ) * 10L / 36L;
        this.mass = config.getLong( "mass" );
        this.acceleration = config.getLong( "acc" );
        this.wheelbase = config.getLong( "wb" );
        this.steerReturnRate = config.getLong( "tretk" );
        this.wheelSpeedK = config.getLong( "wsk" );
        this.wheelSpeedK1 = config.getLong( "wsk1" );
        // -911 marks a missing value
        if ( this.wheelSpeedK1 == -911L ) {
            this.wheelSpeedK1 = this.wheelSpeedK;
        }
        this.driveMode = config.getInt( "mode" );
        this.treadWidth = config.getLong( "tread" );
        this.cgBalance = config.getLong( "khe" );
        // applyControlInput indexes this array, so it must not be empty.
        this.steerTable = config.getLongArray( "td" );
    }

    /**
     * Runs after every car has called updateBounds this tick, so findContact can see all quads. At
     * most one contact is resolved per call.
     */
    public void lateTick( long dt ) {
        Contact savedContact = simContext.collisions.findContact( bounds );
        if ( savedContact != null ) {
            applyCollisionImpulse( savedContact, dt );
        }
    }

    /**
     * Linear scan forward from the hint that returns the first index whose exported distance is
     * not below the given distance. A distance before the hint's entry restarts at 0, and one past
     * the last entry wraps to 0. Example: entries 0, 100, 250 and distance 120 give index 2.
     * approxIndex must be a valid index.
     */
    public int findSegment( long distance, int approxIndex ) {
        long segmentEdge = this.track.exportDistances[approxIndex];
        if ( distance < segmentEdge ) {
            approxIndex = 0;
            segmentEdge = this.track.exportDistances[approxIndex];
        }
        int count = this.track.exportDistances.length;
        while ( distance > segmentEdge ) {
            approxIndex++;
            if ( approxIndex >= count ) {
                return 0;
            }
            segmentEdge = this.track.exportDistances[approxIndex];
        }
        return approxIndex;
    }

    public long getSegmentRadius( int index ) {
        return this.track.exportRadii[index];
    }

    /**
     * The radius is taken without sign and brought to physics scale. 10276044 is 9.8 in Q20, the
     * same factor the gravity step uses, so the limit follows v = sqrt(grip * 9.8 * r). Q20 grip
     * times Q20 length is Q40, and the square root brings it back to Q20.
     */
    public long getSegmentSpeedLimit( int index ) {
        long length = Math.abs( getSegmentRadius( index ) ) / 20L;
        return MathUtil.sqrt( ( getTractionLimit() * 10276044L >> 20 ) * length );
    }

    public long getSegmentPosition( int index ) {
        return this.track.exportDistances[index];
    }

    public int getSegmentType( int index ) {
        return this.track.exportTypes[index];
    }

    public long getSegmentOffset( int index ) {
        return this.track.exportOffsets[index];
    }

    /**
     * surfaceMap holds percentage deltas. A delta of -30 gives 70, and indexes outside 0..9 give
     * 100.
     */
    public int getSurfaceGrip( int index ) {
        if ( index >= 0 && index < 10 ) {
            return 100 + this.simContext.surfaceMap[index];
        }
        return 100;
    }

    public int getSurfaceGrip1( int index ) {
        if ( index >= 0 && index < 10 ) {
            return 100 + this.simContext.surfaceMap1[index];
        }
        return 100;
    }

    public long getTractionLimit() {
        // The left side of the road (negative offset) uses leftGrip and the right side rightGrip,
        // both as percentages of the physics front grip.
        if ( this.lateralOffset < 0L ) {
            return this.physicsInstance.getGripFront() * this.leftGrip / 100L;
        }
        return this.physicsInstance.getGripFront() * this.rightGrip / 100L;
    }

    /**
     * projectOnTrack and segmentDistance take world coordinates, so the physics position is scaled
     * by 20 with z passed before x. trackIndex is updated before segmentDistance uses it. The
     * surface indexes are not changed here, only re-read into grips, and the racing-line fields
     * are refreshed for the new distance.
     */
    public void updateTrackState( long dt ) {
        prevTrackDistance = trackDistance;
        trackDistance = track.projectOnTrack( physicsPosition.z * 20L, physicsPosition.x * 20L, trackIndex );
        trackIndex = track.findSegment( trackDistance, trackIndex );
        lateralOffset = track.segmentDistance( physicsPosition.z * 20L, physicsPosition.x * 20L, trackIndex );
        forwardSpeed = this.physicsInstance.getSignedSpeed();
        prevLeftSurface = this.leftSurface;
        prevRightSurface = this.rightSurface;
        leftGrip = getSurfaceGrip( this.leftSurface );
        leftGrip1 = getSurfaceGrip1( this.leftSurface );
        rightGrip = getSurfaceGrip( this.rightSurface );
        rightGrip1 = getSurfaceGrip1( this.rightSurface );
        // Uses this class's findSegment over the exported arrays, which index differently from
        // trackIndex.
        lineSegment = findSegment( trackDistance, lineSegment );
        lineSegmentStart = getSegmentPosition( lineSegment );
        lineSpeedLimit = getSegmentSpeedLimit( lineSegment );
        lineRadius = this.getSegmentRadius( lineSegment );
        lineType = this.getSegmentType( lineSegment );
        lineOffset = this.getSegmentOffset( lineSegment );
    }

    // Pushes the car back inside the road edge when a body corner crosses it.
    private void pushInsideRoad() {
        Vec2 point1 = new Vec2();
        Vec2 point2 = new Vec2();
        // Picks the body edge facing the nearer road side. The right edge is used when the car is
        // on the positive side and faces within 90 degrees of the track (94371840 is 90.0), or on
        // the negative side facing backwards. Otherwise the left edge is used.
        if ( lateralOffset > 0L && Math.abs( trackAngle ) < 94371840L || lateralOffset < 0L && Math.abs( trackAngle ) > 94371840L ) {
            // Rear and front corners of that edge at physics scale, in body coordinates.
            point1.set( this.bodyWidth / 2L / 20L, -this.bodyRear / 20L );
            point2.set( this.bodyWidth / 2L / 20L, this.bodyFront / 20L );
        } else {
            point1.set( -this.bodyWidth / 2L / 20L, -this.bodyRear / 20L );
            point2.set( -this.bodyWidth / 2L / 20L, this.bodyFront / 20L );
        }
        // Rotating by minus trackAngle turns the corners into track coordinates, where the x
        // component is the sideways distance.
        point1.rotate( -this.trackAngle );
        point2.rotate( -this.trackAngle );

        long x1 = lateralOffset / 20L;
        long x2 = lateralOffset / 20L;
        x1 += point1.xComponent;
        x2 += point2.xComponent;
        // Road edge plus side strip; roadWidth is physics scale, the same as lateralOffset / 20.
        long edgeDistance = this.track.roadWidth / 2L + this.track.sideWidth;
        // A ratio below 1.0 means the corner is past the edge. Example: edge 10 and corner at 12
        // give ratio 0.833, so overflow = -12 * (1 - 0.833) = -2, the two units past the edge,
        // signed back toward the centre.
        long widthRatio1 = edgeDistance * 1048576L / Math.abs( x1 );
        long widthRatio2 = edgeDistance * 1048576L / Math.abs( x2 );
        long overflow = 0L;
        boolean side = false;
        // The corner with the smaller ratio, the one further out, sets the overflow. side is true
        // when it is the rear corner; equal ratios match neither test and leave overflow at 0.
        if ( widthRatio1 < widthRatio2 && widthRatio1 < 1048576L ) {
            overflow = -x1 * ( 1048576L - widthRatio1 ) >> 20;
            side = true;
        }
        if ( widthRatio2 < widthRatio1 && widthRatio2 < 1048576L ) {
            overflow = -x2 * ( 1048576L - widthRatio2 ) >> 20;
            side = false;
        }

        if ( overflow != 0L ) {
            tmpPointI.set( this.trackDirection.x, this.trackDirection.z );
            tmpPointI.setLength( overflow );
            // For a rear corner, heading turns by half the angle whose tangent is the sideways
            // part of the push divided by the wheelbase. The sign is negated on the positive side.
            if ( side ) {
                tmpPointJ.copyFrom( tmpPointI );
                tmpPointJ.subtract( tmpPointJ.project( this.physicsInstance.direction ) );
                long turn = MathUtil.atan( ( tmpPointJ.length() << 20 ) / this.physicsInstance.wheelbase ) / 2L;
                if ( lateralOffset > 0L ) {
                    turn = -turn;
                }
                this.heading += turn;
            }
            tmpPointI.scale( 1048576L + 54975581388L / x1 );
            this.physicsPosition.x += tmpPointI.xComponent;
            this.physicsPosition.z -= tmpPointI.yComponent;
            // Pushes the new pose and heading into CarPhysics so the next step starts from the
            // corrected place.
            syncPhysicsFromPose();
        }
    }

    /**
     * Fills empty pool slots with the effect type for this surface. Callers only pass 1, 2 or 3,
     * which fills every slot before effect is read below.
     */
    private void updateParticles( int surface ) {
        for ( int i = 0; i < particlePool.length; i++ ) {
            if ( particlePool[i] == null ) {
                if ( surface == 1 ) {
                    particlePool[i] = Effect.createLow( this.position );
                }
                if ( surface == 2 ) {
                    particlePool[i] = Effect.createMid( this.position );
                }
                if ( surface == 3 ) {
                    particlePool[i] = Effect.createHigh( this.position );
                }
            }
            Effect effect = particlePool[i];
            // A finished puff is registered again and restarted from time zero with a new
            // duration.
            if ( effect.finished ) {
                effect.finished = false;
                Effect.register( effect );
                effect.time = 0L;
                // Puffs last 0.25-0.5 s. A new random spread angle of -5..+5 degrees is chosen
                // each time a puff restarts.
                effect.duration = 524288L * ( 5 + MathUtil.randomUpTo( 5 ) ) / 10L;
            }
            // Time zero marks a restarted puff, so only restarted puffs get a new spread angle.
            if ( effect.time == 0L ) {
                particleAngles[i] = ( MathUtil.randomUpTo( 10 ) - 5 ) * 1048576L;
            }
            // Drift points backward from the car and slightly up (0.25). Its length grows from
            // 60.0 at time 0 to 140.0 at 0.5 s, from 62914560 + 83886080 * time / 524288.
            scratchVector1.set( -this.facing.x, 262144L, -this.facing.z );
            scratchVector1.scale( 62914560L + 83886080L * effect.time / 524288L );
            scratchVector1.rotateXZ( particleAngles[i] );
            // The first four slots follow wheel mesh 3 and the rest follow wheel mesh 4.
            if ( i < particlePool.length / 2 ) {
                effect.position.copyFrom( this.meshes[3].position );
            } else {
                effect.position.copyFrom( this.meshes[4].position );
            }
            effect.position.add( scratchVector1 );
        }
    }

    /**
     * Uses the surface on the side of the road the car is on. Surfaces 1, 2 and 3 set skins 2, 3
     * and 4. Other surfaces leave the current skin, and only the player car emits particles.
     */
    private void updateSurfaceEffects( long dt ) {
        int surface;
        if ( lateralOffset < 0L ) {
            surface = this.leftSurface;
        } else {
            surface = this.rightSurface;
        }

        if ( surface == 1 ) {
            this.meshes[0].setSkin( 2 );
            if ( this.simMode == 0 ) {
                this.updateParticles( surface );
            }
        }
        if ( surface == 2 ) {
            this.meshes[0].setSkin( 3 );
            if ( this.simMode == 0 ) {
                this.updateParticles( surface );
            }
        }
        if ( surface == 3 ) {
            this.meshes[0].setSkin( 4 );
            if ( this.simMode == 0 ) {
                this.updateParticles( surface );
            }
        }
    }

    private void updateBodyTilt() {
        if ( upshiftTimer < 0 ) {
            this.meshes[0].setFrame( 0 );
        } else if ( upshiftTimer != 0 ) {
            this.meshes[0].setFrame( 1 );
        } else {
            this.meshes[0].setFrame( 0 );
        }
    }

    /**
     * Saves the pose first so settle can restore it. Drive force is computed only when the
     * previous dynamics pass found the car on the ground; otherwise the car coasts with zero force
     * and zero steering.
     */
    public void updatePhysics( long dt ) {
        this.savePositions();
        long driveForce = 0L;
        long steerAngle = 0L;

        if ( this.wasOnGround ) {
            if ( this.reverseMode ) {
                if ( raceActive ) {
                    // When already reversing faster than 8.0, adjustSpeed is called with +2.0.
                    if ( this.forwardSpeed < -8388608L ) {
                        this.physicsInstance.adjustSpeed( 2097152L );
                    }
                    // Reverse force is half the speed gain from standstill, negated, turned into
                    // force as speed change times mass over dt. The >> 20 << 20 drops the
                    // fractional bits of the momentum before the division.
                    driveForce = ( -speedAfter( 0L, dt ) / 2L * mass >> 20 << 20 ) / dt;
                }
                steerAngle = steerTarget;
            } else if ( this.brakePressed ) {
                driveForce = 0L;
                steerAngle = steerTarget;
            } else {
                if ( raceActive ) {
                    long speed = this.forwardSpeed;
                    if ( speed < 0L ) {
                        speed = 0L;
                    }
                    // Negative speed is clamped to zero so the curve starts from standstill.
                    // Example: speed 20, speedAfter 21, mass 1000 and dt 0.1 give (1 * 1000) / 0.1
                    // = 10000.
                    driveForce = ( ( speedAfter( speed, dt ) - speed ) * mass >> 20 << 20 ) / dt;
                }
                steerAngle = steerTarget;
            }
        }

        // gravity
        this.verticalSpeed -= dt * 98L / 10L * this.simContext.flyScale >> 20;
        // updateDynamics later snaps y to the ground height, so this integration only carries over
        // through verticalSpeed.
        this.physicsPosition.y += this.verticalSpeed * dt >> 20;

        Vec2 move;
        // The branches differ only in drive versus brake and the flag passed to computeMovement.
        // The movement is in the physics plane (x, y) and is added as (x, -z). constrainToTrack
        // only runs for non-player cars; the player is held by pushInsideRoad in tickPlayer
        // instead.
        if ( this.reverseMode ) {
            this.physicsInstance.drive( driveForce, steerAngle, dt );
            move = this.physicsInstance.computeMovement( false );
            if ( this.simMode != 0 ) {
                constrainToTrack( move );
            }
            this.physicsPosition.x += move.xComponent;
            this.physicsPosition.z += -move.yComponent;
            syncHeadingFromPhysics();
        } else if ( this.brakePressed ) {
            this.physicsInstance.brake( steerAngle, dt );
            move = this.physicsInstance.computeMovement( true );
            if ( this.simMode != 0 ) {
                constrainToTrack( move );
            }
            this.physicsPosition.x += move.xComponent;
            this.physicsPosition.z += -move.yComponent;
            syncHeadingFromPhysics();
        } else {
            this.physicsInstance.drive( driveForce, steerAngle, dt );
            move = this.physicsInstance.computeMovement( false );
            if ( this.simMode != 0 ) {
                constrainToTrack( move );
            }
            this.physicsPosition.x += move.xComponent;
            this.physicsPosition.z += -move.yComponent;
            syncHeadingFromPhysics();
        }
    }

    /**
     * The quad takes the physics-plane point (x, -z) and the heading converted to degrees with its
     * sign flipped.
     */
    private void syncBounds() {
        tmpPointA.set( this.physicsPosition.x, -this.physicsPosition.z );
        // radians to degrees
        long angle = ( this.heading * 180L << 20 ) / 3294198L;
        this.bounds.moveTo( tmpPointA, -angle );
        if ( CollisionManager.enabled ) {}
    }

    /**
     * Registers the quad with the collision manager each tick; lateTick relies on it being there.
     */
    public void updateBounds( long dt ) {
        syncBounds();
        simContext.collisions.addBody( this.bounds );
    }

    /**
     * Direction is a secant over one wheelbase at world scale. trackAngle is the acos of the
     * facing and track dot product, signed by their cross product. A dot of 1.0 or more leaves the
     * angle at 0, which keeps acos in its domain.
     */
    public void updateDynamics( long dt ) {
        this.trackDirection.copyFrom( this.track.secantAt( this.trackDistance, this.trackIndex, this.physicsInstance.wheelbase * 20L ) );
        this.trackDirection.normalize();
        this.trackNormal.copyFrom( this.track.perpendicular( this.trackDirection ) );
        this.trackNormal.normalize();
        scratchPoint2.set( this.facing.x, this.facing.z );
        scratchPoint3.set( this.trackDirection.x, this.trackDirection.z );
        scratchPoint3.normalize();

        this.trackAngle = 0L;
        long dot = scratchPoint2.dot( scratchPoint3 );
        if ( dot < 1048576L ) {
            this.trackAngle = ( MathUtil.acos( dot ) * 180L << 20 ) / 3294198L;
        }
        if ( scratchPoint2.cross( scratchPoint3 ) < 0L ) {
            this.trackAngle = -this.trackAngle;
        }

        // Ground height is taken at world scale from the track and brought to physics scale.
        this.groundHeight = this.track.positionInSegment( this.trackDistance, this.trackIndex ).y / 20L;
        // 1647099 is half of 3294198, so this is 90 degrees minus acos(direction.y). That is the
        // track's climb angle in radians, positive uphill.
        this.slopeAngle = 1647099L - MathUtil.acos( this.trackDirection.y );
        // A car facing more than 90 degrees away from the track drives down what the track climbs,
        // so the slope sign flips.
        this.signedSlope = Math.abs( this.trackAngle ) > 94371840L ? -this.slopeAngle : this.slopeAngle;

        // onGround is set true unconditionally, so the ground branch always runs and wasOnGround
        // stays true.
        this.onGround = true;
        if ( this.onGround ) {
            // Vertical speed from following the slope. Example: speed 20 on a slope with tangent
            // 0.1 gives 2.
            long climb = forwardSpeed * MathUtil.tan( this.signedSlope ) >> 20;
            if ( this.wasOnGround ) {
                // Keeps a larger existing upward speed while staying on the ground; a landing
                // takes the slope value outright.
                this.verticalSpeed = Math.max( this.verticalSpeed, climb );
            } else {
                this.verticalSpeed = climb;
            }
            this.physicsPosition.y = this.groundHeight;
            // The height change over this tick is passed to CarPhysics as a speed adjustment.
            this.physicsInstance.adjustSpeed( this.physicsPosition.y - this.prevPhysicsPosition.y );
        }

        this.wasOnGround = this.onGround;
        // World position is the physics position scaled by 20 with x and z swapped back.
        position.x = physicsPosition.z * 20L;
        position.y = physicsPosition.y * 20L;
        position.z = physicsPosition.x * 20L;
        this.setOrientation( 0L, this.heading, -this.physicsInstance.getRoll() );
        this.offRoad = false;
        this.wallRise = 0L;
        this.bankAngle = 0L;
        this.touchingLeftWall = false;
        this.touchingRightWall = false;
        long side = this.lateralOffset / 20L;
        // Past the road half-width the car is off road. Above sideAttMin, sideAtt * dt is applied
        // as a speed change. wallRise is the excess times tan(shoulderAngle); for example, 2 units
        // over on a tangent of 0.5 gives 1.
        if ( Math.abs( side ) > this.track.roadWidth / 2L ) {
            if ( this.forwardSpeed > this.track.sideAttMin ) {
                this.physicsInstance.adjustSpeed( this.track.sideAtt * dt >> 20 );
            }
            this.offRoad = true;
            this.wallRise = ( Math.abs( side ) - this.track.roadWidth / 2L ) * MathUtil.tan( this.track.shoulderAngle ) >> 20;
            // The bank sign follows the side of the track. The wall flag follows the car's own
            // left and right, so it swaps when the car faces against the track direction.
            if ( this.facing.dot( this.trackDirection ) > 0L ) {
                if ( side < 0L ) {
                    this.bankAngle = -this.track.shoulderAngle;
                    this.touchingLeftWall = true;
                } else {
                    this.bankAngle = this.track.shoulderAngle;
                    this.touchingRightWall = true;
                }
            } else if ( side < 0L ) {
                this.bankAngle = -this.track.shoulderAngle;
                this.touchingRightWall = true;
            } else {
                this.bankAngle = this.track.shoulderAngle;
                this.touchingLeftWall = true;
            }
        }

        // The ground tilt is built before either body matrix, which multiplies it in; visuals then
        // read the finished transform.
        this.updateGroundTilt( dt );
        if ( this.onGround ) {
            this.updateBodyMatrix( dt );
            this.setState( 0 );
        } else {
            this.updateBodyTransform( dt );
            this.setState( 1 );
        }
        this.updateVisuals( dt );
    }

    /**
     * Pitches around the track's sideways axis (direction cross normal) and banks around the
     * direction. Angles within 18301, about one degree in radians, are skipped.
     */
    public void updateGroundTilt( long dt ) {
        this.bodyTransform.setIdentity();
        Vec3 axis = this.trackDirection.cross( this.trackNormal );
        if ( Math.abs( this.slopeAngle ) > 18301L ) {
            this.bodyTransform.rotateAxis( -this.slopeAngle, axis.x, axis.y, axis.z );
        }
        if ( Math.abs( this.bankAngle ) > 18301L ) {
            this.bodyTransform.rotateAxis( this.bankAngle, this.trackDirection.x, this.trackDirection.y, this.trackDirection.z );
        }
    }

    /**
     * Yaw is offset by 1647099 (half of 3294198) before the ground tilt is multiplied in.
     */
    public void updateBodyMatrix( long dt ) {
        this.transform.setIdentity();
        this.transform.rotateZ( this.roll );
        this.transform.rotateY( this.yaw + 1647099L );
        this.transform.multiply( this.bodyTransform );
    }

    /**
     * Applies the air yaw and pitch on top of the current transform, which is not reset first, so
     * repeated calls build on the previous result.
     */
    public void updateBodyTransform( long dt ) {
        airTransform.setIdentity();
        airTransform.rotateY( this.airYaw );
        airTransform.rotateX( this.airPitch );
        airTransform.multiply( this.transform );
        this.transform.copyFrom( airTransform );
    }

    /**
     * Copies a world-space body into physics scale with x and z swapped. Heading is derived from
     * its facing minus 1647099, negated. The pose is then snapshotted, pushed to CarPhysics and
     * the quad, and track state is refreshed with a zero step.
     */
    public void resetFrom( PhysicsBody car ) {
        physicsPosition.set( car.position.z / 20L, car.position.y / 20L, car.position.x / 20L );
        this.heading = -( MathUtil.atan2( car.facing.x, car.facing.z ) - 1647099L );
        this.savePositions();
        syncPhysicsFromPose();
        syncBounds();
        updateTrackState( 0L );
    }

    /**
     * Direction is rebuilt from (-1, 0) rotated by minus (heading in degrees + 90). Heading 0
     * therefore gives a rotation of -90.
     */
    private void syncPhysicsFromPose() {
        this.physicsInstance.setLocation( this.physicsPosition.x, -this.physicsPosition.z );
        this.physicsInstance.setDirection( -1048576L, 0L );
        this.physicsInstance.direction.rotate( -( ( this.heading * 180L << 20 ) / 3294198L + 94371840L ) );
    }

    private void syncHeadingFromPhysics() {
        // Inverse of syncPhysicsFromPose: the angle of the physics direction vector, offset by
        // atan2(1,0) == 90 degrees.
        this.heading = -( MathUtil.atan2( -this.physicsInstance.direction.yComponent, this.physicsInstance.direction.xComponent ) - MathUtil.atan2( 1L, 0L ) );
    }

    /**
     * Input is a bitmask: 0x1840 brakes, 0x804 steers with positive table values and 0x1020 with
     * negated ones. If both steer masks are set, the first wins. Reverse engages only once
     * forwardSpeed is at or below 10485 (about 0.01), and stays on until the brake mask is
     * released.
     */
    public void applyControlInput( int input, long dt ) {
        if ( !raceActive ) {
            return;
        }
        if ( this.hasFinished ) {
            this.brakePressed = true;
            this.reverseMode = false;
            return;
        }

        if ( ( input & 0x1840 ) != 0 ) {
            this.brakePressed = true;
            if ( this.forwardSpeed <= 10485L ) {
                this.reverseMode = true;
            }
        } else {
            this.brakePressed = false;
            this.reverseMode = false;
        }

        this.steering = false;
        if ( ( input & 0x804 ) != 0 ) {
            this.steering = true;
            this.steerHoldTime += dt;
            // The longest hold reaches the last table entry. Example: six entries give 0.5 s, and
            // a hold of 0.35 s reads entry 3.
            long maxHold = ( this.steerTable.length - 1 ) * 1048576L / 10L;
            if ( this.steerHoldTime > maxHold ) {
                this.steerHoldTime = maxHold;
            }
            int index = (int) ( this.steerHoldTime * 10L >> 20 );
            this.steerTarget = this.steerTable[index];
        } else if ( ( input & 0x1020 ) != 0 ) {
            this.steering = true;
            this.steerHoldTime += dt;
            long maxHold = ( this.steerTable.length - 1 ) * 1048576L / 10L;
            if ( this.steerHoldTime > maxHold ) {
                this.steerHoldTime = maxHold;
            }
            int index = (int) ( this.steerHoldTime * 10L >> 20 );
            this.steerTarget = -this.steerTable[index];
        }

        // let the steering return to centre
        if ( !this.steering ) {
            // Hold time falls at steerReturnRate per second. The target shrinks in proportion to
            // itself, for example 10 at rate 5 over 0.02 s loses 1, and is clamped so it never
            // crosses zero.
            this.steerHoldTime -= dt * this.steerReturnRate >> 20;
            if ( this.steerHoldTime < 0L ) {
                this.steerHoldTime = 0L;
            }
            if ( this.steerTarget > 0L ) {
                this.steerTarget += -( ( this.steerTarget * this.steerReturnRate >> 20 ) * dt ) >> 20;
                if ( this.steerTarget < 0L ) {
                    this.steerTarget = 0L;
                }
            } else if ( this.steerTarget < 0L ) {
                this.steerTarget += -( ( this.steerTarget * this.steerReturnRate >> 20 ) * dt ) >> 20;
                if ( this.steerTarget > 0L ) {
                    this.steerTarget = 0L;
                }
            }
        }
    }

    /**
     * The player car gets its configured top speed. AI cars are scaled by powerScale and then by
     * the position handicap.
     */
    public long getMaxSpeed() {
        if ( this.simMode == 0 ) {
            return this.maxSpeed;
        }
        long speed = this.powerScale * this.maxSpeed >> 20;
        int diff = this.racePosition - this.simContext.playerCar.racePosition;
        // Cars within one position of the player get 0.8x, 1.0x or 1.2x speed depending on racePosition
        // difference; others keep the scaled speed.
        if ( diff >= -1 && diff <= 1 ) {
            // Example: an AI car at position 3 with the player at 2 gives diff 1, so 12/10 of its
            // scaled speed.
            speed = speed * ( 10 + diff * 2 ) / 10L;
        }
        return speed;
    }

    /**
     * At speed 0 the tan term is zero, so curvePos is simply dt / omega. topSpeed and G2 must be
     * nonzero, since both divide.
     */
    public long speedAfter( long speed, long dt ) {
        long topSpeed = this.getMaxSpeed();
        // Fits an arctan speed curve: G2 sets the curvature from the top speed, and omega is the
        // time constant taken from the "acc" setting. speedAfter returns the speed reached
        // after dt starting from the given speed.
        long G2 = ( MathUtil.tan( 47442151015467L / topSpeed ) << 20 ) / 60072878L;
        long omega = ( this.acceleration << 20 ) / G2;
        long curvePos = ( MathUtil.tan( 1628797L * speed / topSpeed ) << 20 ) / 60072878L + ( dt << 20 ) / omega;
        if ( curvePos >= 1048576L ) {
            return topSpeed;
        }
        return topSpeed * MathUtil.atan( curvePos * 60072878L >> 20 ) / 1628797L;
    }

    // Removes the part of the movement that would push the car further past the road edge.
    private void constrainToTrack( Vec2 offset ) {
        // While the car is inside road edge plus side strip nothing changes.
        long limit = this.track.roadWidth / 2L + this.track.sideWidth;
        long margin = this.track.roadWidth / 2L + this.track.sideWidth - limit;
        if ( Math.abs( this.lateralOffset / 20L ) - limit < 0L ) {
            return;
        }

        // Track direction expressed in the physics plane: world (dx, dz) becomes (dz, -dx). across
        // is the movement along its perpendicular.
        tmpPointF.set( this.trackDirection.z, -this.trackDirection.x );
        long across = offset.dot( tmpPointF.perpendicular() );
        // Movement whose sideways part has the same sign as lateralOffset passes unchanged. Zero
        // sideways movement reaches the projection, which then changes nothing.
        if ( this.lateralOffset * across > 0L ) {
            return;
        }

        // The offset is replaced by its component along tmpPointF. The same change is applied to
        // the physics location so the blocked motion does not return next tick.
        tmpPointG.copyFrom( offset.project( tmpPointF ) );
        long dx = tmpPointG.xComponent - offset.xComponent;
        long dy = tmpPointG.yComponent - offset.yComponent;

        this.physicsInstance.location.xComponent += dx;
        this.physicsInstance.location.yComponent += dy;

        offset.xComponent += dx;
        offset.yComponent += dy;
    }

    /**
     * contact.push is the separation vector and depth its length; a zero push does nothing.
     */
    private void applyCollisionImpulse( Contact contact, long dt ) {
        tmpPointI.copyFrom( contact.push );
        long depth = tmpPointI.length();
        if ( depth != 0L ) {
            this.bounds.revert();
            // Contacts on the rear half (contact y < 0) or against bodies of state 1 also rotate the
            // car. The same angle is queued as opposite spin.
            if ( contact.position.yComponent < 0L || contact.second.state == VerletQuad.SCHEME_AABB ) {
                tmpPointJ.copyFrom( tmpPointI );
                tmpPointJ.subtract( tmpPointJ.project( this.physicsInstance.direction ) );
                long turn = MathUtil.atan( ( tmpPointJ.length() << 20 ) / this.physicsInstance.wheelbase );
                if ( tmpPointI.cross( this.physicsInstance.direction ) * contact.position.yComponent > 0L ) {
                    turn = -turn;
                }
                this.heading += turn;
                this.pendingSpin += -turn;
            }
            // Stretches the push so its length is depth plus 0.05 (54975581388 over depth is 0.05
            // / depth in Q20).
            tmpPointI.scale( 1048576L + 54975581388L / depth );
            this.physicsPosition.x += tmpPointI.xComponent;
            this.physicsPosition.z -= tmpPointI.yComponent;
            // Pushes accumulate over the tick; settle turns the total into an impulse. The pose
            // and quad are resynced so the next contact test sees the moved car.
            this.pendingImpulse.add( tmpPointI );
            syncPhysicsFromPose();
            syncBounds();
        }
    }

    /**
     * The queued displacement is scaled by mass / dt into an impulse. Example: 0.1 with mass 1000
     * over 0.05 s gives 2000. Spin changes inertia by pendingSpin * inertia / dt, and both queues
     * are cleared. Dynamics and visuals update only here, so settle must run every tick even
     * without contacts.
     */
    public void settle( long dt, boolean restore ) {
        if ( this.pendingImpulse.lengthSq() > 0L ) {
            this.pendingImpulse.scale( this.physicsInstance.mass * 1048576L / dt );
            this.physicsInstance.addImpulse( this.pendingImpulse );
            this.pendingImpulse.set( 0L, 0L );
            this.physicsInstance.inertia += this.pendingSpin * this.physicsInstance.inertia / dt;
            this.pendingSpin = 0L;
        }

        // When restore is set, the pose reverts to the snapshot from savePositions(), dropping this
        // tick's movement.
        if ( restore ) {
            restorePositions();
            syncPhysicsFromPose();
            syncBounds();
        }

        this.updateDynamics( dt );
        this.updateSurfaceEffects( dt );
        updateBodyTilt();
    }

    /**
     * The player car is hidden in camera mode 1. Otherwise the gap to the player wraps around the
     * loop. Example: length 1000 with cars at 950 and 50 gives 900, then 1000 - 900 = 100.
     */
    public void checkNear( CameraState camera, long range ) {
        if ( this.simMode == 0 && camera.mode == 1 ) {
            this.near = false;
            return;
        }

        long gap = Math.abs( this.trackDistance - this.simContext.playerCar.trackDistance );
        if ( gap > this.simContext.track.halfLength ) {
            gap = this.simContext.track.totalLength - gap;
        }
        this.near = gap < range;
    }

    public void setState( int newState ) {
        this.prevState = this.state;
        this.state = newState;
    }

    /**
     * Meshes are created here but added to the world later by attachMeshes. With importAll, the
     * tail lights are added immediately and the shadow is loaded. bodyTexture on the shared
     * context is overwritten by whichever car loads last.
     */
    private void loadVisuals( ConfigFile config, String palette, boolean importAll ) {
        this.wheelRadius = config.getLong( "whr" );

        if ( importAll ) {
            long[] lights = config.getLongArray( "lightp" );
            this.lightOffsets[0] = new Vec3( lights[0], lights[1], lights[2] );
            this.lightOffsets[1] = new Vec3( lights[3], lights[4], lights[5] );

            this.tailLightMesh = new Model3D( config.getString( "taillightmod" ), "/effects" );
            this.tailLightMesh.setBlendMode( 2 );
            this.tailLightMesh.layer = Scene2.layerTransparent;
            world.addModel( this.tailLightMesh );
            this.tailLightMesh2 = new Model3D( config.getString( "taillightmod" ), "/effects" );
            this.tailLightMesh2.setBlendMode( 2 );
            this.tailLightMesh2.layer = Scene2.layerTransparent;
            world.addModel( this.tailLightMesh2 );

            this.loadShadow( config.getString( "shadowmod" ), this.world );
        }

        this.simContext.bodyTexture = config.getString( "bodytxt" );

        // body
        this.meshes[0] = new Model3D( config.getString( "bodymod" ), config.getString( "bodytxt" ) );
        this.meshes[0].layer = Scene2.layerBase;

        // wheels
        for ( int index = 1; index <= 4; ++index ) {
            this.meshes[index] = new Model3D( config.getString( "wheelmod" ), config.getString( "wheeltxt" ) );
            this.meshes[index].layer = Scene2.layerBase;
        }

        // Each mesh needs its own root, because updateWheelsSpin writes wheel rotations into it.
        for ( int index = 0; index < 5; ++index ) {
            this.meshes[index].root = new Transform();
        }

        this.wheelOffsets[0] = new Vec3( 0L, 0L, 0L );
        long[] whfl = config.getLongArray( "whfl" );
        long[] whfr = config.getLongArray( "whfr" );
        long[] whrl = config.getLongArray( "whrl" );
        long[] whrr = config.getLongArray( "whrr" );
        this.wheelOffsets[1] = new Vec3( whfl[0], whfl[1], whfl[2] );
        this.wheelOffsets[2] = new Vec3( whfr[0], whfr[1], whfr[2] );
        this.wheelOffsets[3] = new Vec3( whrl[0], whrl[1], whrl[2] );
        this.wheelOffsets[4] = new Vec3( whrr[0], whrr[1], whrr[2] );
    }

    /**
     * Adds the wheels and then the body once per instance, only when a world is present.
     */
    private void attachMeshes() {
        if ( this.world != null && !this.added ) {
            for ( int i = 1; i <= 4; ++i ) {
                this.world.addModel( this.meshes[i] );
            }
            this.world.addModel( this.meshes[0] );
            this.added = true;
        }
    }

    /**
     * Every mesh is disabled and the shadow detached first; they are re-enabled or re-attached
     * only if the car is near and drawn this frame. Tail lights show when physics stepMode is 2 or
     * the car moves backward. The shadow appears only when shadows are enabled and upshiftTimer is
     * not positive.
     */
    public void updateVisuals( long dt ) {
        this.attachMeshes();

        for ( int i = 0; i < this.meshes.length; ++i ) {
            this.meshes[i].enabled = near;
        }
        if ( this.tailLightMesh != null ) {
            this.tailLightMesh.enabled = false;
        }
        if ( this.tailLightMesh2 != null ) {
            this.tailLightMesh2.enabled = false;
        }

        this.detachShadow();

        if ( !this.near ) {
            return;
        }

        this.renderPosition.copyFrom( this.position );
        if ( this.state == 0 ) {
            // wallRise is physics scale, so it is multiplied by 20 for the world.
            this.renderPosition.y += this.wallRise * 20L;
        }

        switch ( this.state ) {
            case 0:
            case 1: {
                this.updateWheelsSpin( dt );

                if ( this.offRoad && this.state == 0 ) {
                    this.wobbleTime = 0L;
                    // Restarts a 0.1 s bounce while off road.
                    this.wobbleDuration = 104857L;
                    this.wobbleAmplitude = 0L;
                }

                int mode = this.physicsInstance.stepMode;
                if ( mode == 2 || this.forwardSpeed < 0L ) {
                    if ( this.tailLightMesh != null ) {
                        tmpOffset.copyFrom( this.lightOffsets[0] );
                        this.transform.transformVector( tmpOffset );
                        this.tailLightMesh.position.copyFrom( this.renderPosition );
                        this.tailLightMesh.position.add( tmpOffset );
                        this.tailLightMesh.root = this.transform;
                        this.tailLightMesh.enabled = this.near;
                    }
                    if ( this.tailLightMesh2 != null ) {
                        tmpOffset.copyFrom( this.lightOffsets[1] );
                        this.transform.transformVector( tmpOffset );
                        this.tailLightMesh2.position.copyFrom( this.renderPosition );
                        this.tailLightMesh2.position.add( tmpOffset );
                        this.tailLightMesh2.root = this.transform;
                        this.tailLightMesh2.enabled = this.near;
                    }
                }

                if ( Scene2.carShadowEnabled && ( upshiftTimer == 0 || upshiftTimer < 0 ) ) {
                    this.attachShadow();
                    // The shadow height is ground plus shoulder rise, scaled to the world.
                    long height = this.physicsPosition.y + this.wallRise;
                    shadowPosition.set( this.position.x, height * 20L, this.position.z );
                    lightDirection.set( Scene2.sunX, Scene2.sunY, Scene2.sunZ );
                    this.updateShadow( shadowPosition, this.position, lightDirection, this.transform, this.bodyTransform );
                }
                break;
            }
            case 2:
                this.updateWheelsSpin( dt );
                break;
            default:
                break;
        }
    }

    /**
     * steerTarget degrees become radians (× 3294198 / 180), then are multiplied by 4 and negated,
     * clamped to ±823549, a quarter of 3294198. Example: 5 degrees gives about -0.349. Spin rate
     * is -speed / wheelRadius radians per second.
     */
    private void updateWheelsSpin( long dt ) {
        // front wheel steering angle, clamped
        long steerAngle = -( this.steerTarget / 180L * 3294198L >> 20 ) * 4L;
        if ( steerAngle > 823549L ) {
            steerAngle = 823549L;
        }
        if ( steerAngle < -823549L ) {
            steerAngle = -823549L;
        }

        long spinRate = -( this.forwardSpeed << 20 ) / this.wheelRadius;

        // During the bounce the offset steps by |speed| / 75 each call and reverses when it leaves
        // 0..wobbleAmplitude.
        if ( this.wobbleTime < this.wobbleDuration ) {
            this.wobbleTime += dt;
            long wobbleStep = Math.abs( this.forwardSpeed ) / 75L;
            this.wobbleOffset += this.wobbleDirection * wobbleStep;
            if ( this.wobbleOffset < 0L || this.wobbleOffset > this.wobbleAmplitude ) {
                this.wobbleDirection = -this.wobbleDirection;
            }
            wobbleVec.set( 0L, this.wobbleOffset, 0L );
        } else {
            wobbleVec.set( 0L, 0L, 0L );
        }
        this.meshes[0].root.copyFrom( this.transform );
        this.meshes[0].position.copyFrom( this.renderPosition );
        this.meshes[0].position.add( wobbleVec );

        this.wheelAngle += spinRate * dt >> 20;

        // Rear wheels only spin; the right-side one is flipped first. The front wheels copy the
        // rear rotations and then add the steering yaw.
        this.meshes[3].root.setIdentity();
        this.meshes[3].root.rotateX( -this.wheelAngle );

        this.meshes[4].root.setIdentity();
        this.meshes[4].root.flip();
        this.meshes[4].root.rotateX( -this.wheelAngle );

        this.meshes[1].root.copyFrom( this.meshes[3].root );
        this.meshes[1].root.rotateY( steerAngle );

        this.meshes[2].root.copyFrom( this.meshes[4].root );
        this.meshes[2].root.rotateY( steerAngle );

        // Each wheel is placed at the render position plus its offset rotated by the body, plus
        // the bounce. Its rotation is finished with the body transform.
        for ( int wheel = 1; wheel <= 4; ++wheel ) {
            tmpOffset.copyFrom( this.wheelOffsets[wheel] );
            this.transform.transformVector( tmpOffset );
            this.meshes[wheel].position.copyFrom( this.renderPosition );
            this.meshes[wheel].position.add( tmpOffset );
            this.meshes[wheel].position.add( wobbleVec );
            this.meshes[wheel].root.multiply( this.transform );
        }
    }

    public void tick( long dt ) {
        switch ( this.simMode ) {
            case 0:
                this.tickPlayer( dt );
                break;
            case 1:
                this.tickAi( dt );
                break;
            default:
                break;
        }
    }

    /**
     * Input comes before physics, and the track state is refreshed before pushInsideRoad uses
     * lateralOffset. trackAngle comes from the previous settle. Bounds are published last with the
     * corrected pose.
     */
    public void tickPlayer( long dt ) {
        this.applyControlInput( this.driverInput.value, dt );
        this.updatePhysics( dt );
        this.updateTrackState( dt );
        this.pushInsideRoad();
        this.updateBounds( dt );
    }

    /**
     * Same order as the player without pushInsideRoad; AI cars are held by constrainToTrack inside
     * updatePhysics.
     */
    public void tickAi( long dt ) {
        this.updateAiMode( dt );
        this.updatePhysics( dt );
        this.updateTrackState( dt );
        this.updateBounds( dt );
    }

    /**
     * acos(sqrt(1 - cross²)) equals asin(|cross|), so the angle is between 0 and 90 degrees
     * whether the target is ahead or behind. Example: cross 0.5 gives 30 degrees. A zero cross
     * leaves steerTarget unchanged.
     */
    public void updateSteerFromTrack( long dt ) {
        aiDirection.set( this.facing.x, this.facing.z );
        aiDirection.normalize();
        aiTarget.set( this.aiTargetPoint.x, this.aiTargetPoint.z );
        aiTarget.xComponent -= this.position.x;
        aiTarget.yComponent -= this.position.z;
        aiTarget.normalize();

        long cross = aiTarget.cross( aiDirection );
        // angle between heading and the target direction, degrees (Q20)
        long turnAngle = MathUtil.acos( MathUtil.sqrt( 1099511627776L - cross * cross ) ) * 188743680L / 3294198L;
        if ( cross < 0L ) {
            this.steerTarget = turnAngle;
        }
        if ( cross > 0L ) {
            this.steerTarget = -turnAngle;
        }
    }

    /**
     * In drive state the target is refreshed every tick. Steering and released pedals apply only
     * when the stuck check did not just switch to recovery; recovery takes over from the next
     * tick.
     */
    public void updateAiMode( long dt ) {
        if ( this.hasFinished ) {
            this.brakePressed = true;
            this.reverseMode = false;
            return;
        }

        switch ( this.aiState ) {
            case 0:
                updateTrackTarget( dt );
                if ( !this.updateStuckTimer( dt ) ) {
                    this.updateSteerFromTrack( dt );
                    this.brakePressed = false;
                    this.reverseMode = false;
                }
                break;
            case 1:
                this.updateRecovery();
                break;
            default:
                break;
        }
    }

    public void setPowerLevel( int level ) {
        this.powerScale = this.computePowerScale( level );
    }

    public void setGripLevel( int level ) {
        this.gripScale = this.computeGripScale( level );
    }

    /**
     * The level is clamped to 0..5; level 2 gives 80 percent, 838860 in Q20.
     */
    private long computePowerScale( int level ) {
        if ( level < 0 ) {
            level = 0;
        }
        if ( level > 5 ) {
            level = 5;
        }
        return 1048576L * speedSteps[level] / 100L;
    }

    /**
     * The result is level / 5: level 0 gives 0 and pulls the AI's lateral target to the centre
     * line, while level 5 follows the full line offset.
     */
    private long computeGripScale( int level ) {
        if ( level < 0 ) {
            level = 0;
        }
        if ( level > 5 ) {
            level = 5;
        }
        return 1048576L * ( level + 0 ) / 5L;
    }

    public void updateTrackTarget( long dt ) {
        // Looks 12.0 plus one step of travel ahead, at world scale. Example: speed 30 and dt 0.05
        // give 13.5, i.e. 270 ahead.
        this.aiTargetDistance = this.trackDistance + ( 12582912L + ( this.forwardSpeed * dt >> 20 ) ) * 20L;
        this.aiTargetLateral = this.getTrackLateralTarget( this.aiTargetDistance );
        this.aiTargetLateral = this.avoidCollisions( this.aiTargetDistance, this.aiTargetLateral, dt );
        // The lateral target is laid along the track's perpendicular with its sign flipped and
        // added to the centre point at the look-ahead distance.
        aiTarget.set( this.trackDirection.x, this.trackDirection.z );
        aiTarget.normalize();
        aiTarget.copyFrom( aiTarget.perpendicular() );
        aiTarget.setLength( -this.aiTargetLateral );
        this.aiTargetPoint.copyFrom( this.track.positionAt( this.aiTargetDistance, this.trackIndex ) );
        this.aiTargetPoint.x += aiTarget.xComponent;
        this.aiTargetPoint.z += aiTarget.yComponent;
    }

    private long getTrackLateralTarget( long distance ) {
        // Interpolates between the previous line entry and the one found. Index 0 wraps to the
        // last entry, and the offset is scaled by gripScale.
        int segment = this.findSegment( distance, this.lineSegment );
        long segmentPos = this.getSegmentPosition( segment );
        this.getSegmentSpeedLimit( segment );
        int type = this.getSegmentType( segment );
        long segmentOffset = this.getSegmentOffset( segment );
        int prevIdx = segment - 1;
        if ( prevIdx < 0 ) {
            prevIdx = this.track.exportRadii.length - 1;
        }
        return this.interpolateSegment( distance, this.getSegmentPosition( prevIdx ), this.getSegmentOffset( prevIdx ), segmentPos, segmentOffset, type ) * this.gripScale >> 20;
    }

    // Eases the lateral target between two segment offsets with a sine curve.
    private long interpolateSegment( long distance, long fromPos, long fromOffset, long toPos, long toOffset, int type ) {
        // Modular distances handle the start line. Example: length 1000, previous entry 950 and
        // distance 20 give covered 70.
        long covered = ( distance - fromPos + this.track.totalLength ) % this.track.totalLength;
        long span = ( toPos - fromPos + this.track.totalLength ) % this.track.totalLength;
        long fraction = ( covered << 20 ) / span;
        // For same-sign offsets over a span above 1600.0, the curve goes from fromOffset halfway
        // to zero and back. Example: fromOffset 4 is 2 at the midpoint and 4 again at the end.
        if ( fromOffset * toOffset > 0L && span > 1677721600L ) {
            return ( ( 0L - fromOffset ) * ( MathUtil.sin( ( fraction * 3294198L >> 20 ) * 2L + -1647099L ) + 1048576L >> 1 ) / 2L >> 20 ) + fromOffset;
        }
        // Half-cosine ease: sin runs from -90 to +90 degrees, so (sin+1)/2 goes 0 to 1 with zero
        // slope at both ends. At fraction 0.5 the result is halfway between fromOffset and toOffset.
        return ( ( toOffset - fromOffset ) * ( MathUtil.sin( ( fraction * 3294198L >> 20 ) + -1647099L ) + 1048576L >> 1 ) >> 20 ) + fromOffset;
    }

    /**
     * For each other car ahead, time to reach is the modular gap over the closing speed at world
     * scale. Cars behind or pulling away fall outside 0 to 3.0 s. Each accepted car must have
     * urgency no higher than the last, so the final correction comes from the in-range car with
     * the smallest urgency, the last one on ties.
     */
    private long avoidCollisions( long distance, long lateral, long dt ) {
        long lowestUrgency = 2251799812636672L;

        CarSimulation[] cars = this.simContext.cars;
        for ( int i = 0; i < cars.length; ++i ) {
            CarSimulation other = cars[i];
            if ( other != this ) {
                long gap = ( other.trackDistance - this.trackDistance + this.track.totalLength ) % this.track.totalLength;
                long closing = ( this.forwardSpeed - other.forwardSpeed ) * 20L;
                long timeToReach = 2251799812636672L;
                if ( closing != 0L ) {
                    timeToReach = ( gap << 20 ) / closing;
                }
                if ( timeToReach >= 0L && timeToReach <= 3145728L ) {
                    long urgency = 1048576L - ( timeToReach << 20 ) / 3145728L;
                    if ( urgency <= lowestUrgency ) {
                        // Sine ease from urgency 0 to 1 onto 0 to 1; clearance grows with it up to
                        // the two body widths.
                        long blend = MathUtil.sin( ( urgency * 3294198L >> 20 ) - 1647099L ) + 1048576L >> 1;
                        long clearance = ( this.bodyWidth + other.bodyWidth ) * blend >> 20;
                        long shift = 0L;
                        long lateral2 = lateral - other.lateralOffset;
                        // A car in the outer third on the positive side is passed on the negative
                        // side, and one on the negative side is passed on the positive side.
                        // Between them, the side is chosen by where the car sits relative to the
                        // racing line. Example: clearance 4, other at 10 and our target 8 give
                        // shift -2, so the target becomes 6.
                        if ( other.lateralOffset > this.track.roadWidth / 2L * 20L / 3L ) {
                            if ( lateral2 > -clearance ) {
                                shift = -clearance - lateral2;
                            }
                        } else if ( other.lateralOffset < -this.track.roadWidth / 2L * 20L / 3L ) {
                            if ( lateral2 < clearance ) {
                                shift = clearance - lateral2;
                            }
                        } else {
                            long targetLateral = this.getTrackLateralTarget( other.trackDistance );
                            if ( other.lateralOffset > targetLateral ) {
                                if ( lateral2 > -clearance ) {
                                    shift = -clearance - lateral2;
                                }
                            } else if ( lateral2 < clearance ) {
                                shift = clearance - lateral2;
                            }
                        }
                        long weighted = shift * urgency >> 20;
                        lowestUrgency = urgency;
                        this.lateralCorrection = weighted;
                    }
                }
            }
        }

        // no car ahead: let the correction fade out
        if ( lowestUrgency < 0L || lowestUrgency > 1048576L ) {
            this.lateralCorrection = this.lateralCorrection * Math.max( 0L, 1048576L - dt * 4L ) >> 20;
        }
        return lateral + this.lateralCorrection;
    }

    /**
     * Before the race the baseline follows the target, so the first check compares against the
     * start. Every 5.0 s the target must have moved at least 40 (squared distance 1600.0) or the
     * AI switches to recovery.
     */
    public boolean updateStuckTimer( long dt ) {
        if ( !raceActive ) {
            this.stuckCheckPos.copyFrom( this.aiTargetPoint );
            this.stuckTimer = 0L;
            return false;
        }
        boolean stuck = false;
        this.stuckTimer += dt;
        if ( this.stuckTimer >= 5242880L ) {
            if ( this.stuckCheckPos.distanceSq( this.aiTargetPoint ) < 1677721600L ) {
                this.aiState = this.stateRecover;
                stuck = true;
            }
            this.stuckCheckPos.copyFrom( this.aiTargetPoint );
            this.stuckTimer = 0L;
        }
        return stuck;
    }

    // Reverses while steering back towards the track direction.
    public void updateRecovery() {
        this.reverseMode = true;
        aiDirection.set( this.facing.x, this.facing.z );
        aiDirection.normalize();
        aiTarget.set( this.trackDirection.x, this.trackDirection.z );
        aiTarget.normalize();
        long cross = aiTarget.cross( aiDirection );
        long turnAngle = MathUtil.acos( MathUtil.sqrt( 1099511627776L - cross * cross ) ) * 188743680L / 3294198L;
        long steer = turnAngle * ( 1048576L - ( Math.abs( this.lateralOffset ) << 20 ) / ( this.track.roadWidth / 2L * 20L ) ) >> 20;

        if ( cross < 0L ) {
            this.steerTarget = -steer;
        }
        if ( cross > 0L ) {
            this.steerTarget = steer;
        }

        if ( Math.abs( this.lateralOffset ) < 20971520L || Math.abs( turnAngle ) < 104857L ) {
            this.aiState = this.stateDrive;
            this.reverseMode = false;
            this.stuckTimer = 0L;
        }
    }

    /**
     * Only loads the mesh when shadows are enabled at load time. It is not added to the world
     * here; attachShadow does that.
     */
    public void loadShadow( String filename, Scene2 scene ) {
        if ( Scene2.carShadowEnabled ) {
            this.shadowMesh = new Model3D( filename, "/effects" );
            this.shadowMesh.layer = Scene2.layerTransparent;
            this.shadowMesh.root = new Transform();
            this.shadowMesh.setBlendMode( 1 );
        }
    }

    /**
     * Flattens the body along the light direction by the height between car and ground. The
     * product is body transform, projection, then ground tilt, and the shadow is raised 0.5 to sit
     * above the surface.
     */
    public void updateShadow( Vec3 shadowPos, Vec3 groundPos, Vec3 lightDir, Transform xform, Transform bodyXform ) {
        if ( this.shadowMesh != null ) {
            shadowProjection.setShadowProjection( lightDir.x, lightDir.y, lightDir.z, groundPos.y - shadowPos.y );
            this.shadowMesh.root.copyFrom( xform );
            this.shadowMesh.root.multiply( shadowProjection );
            this.shadowMesh.root.multiply( bodyXform );
            this.shadowMesh.position.copyFrom( shadowPos );
            this.shadowMesh.position.y += 524288L;
        }
    }

    public void attachShadow() {
        if ( this.shadowMesh != null ) {
            this.world.addModel( this.shadowMesh );
        }
    }

    public void detachShadow() {
        if ( this.shadowMesh != null ) {
            this.world.removeModel( this.shadowMesh );
        }
    }

    /**
     * Removes every mesh from the world but leaves added set, so attachMeshes will not put them
     * back on this instance.
     */
    public void detachAllMeshes() {
        for ( int i = 0; i < this.meshes.length; ++i ) {
            this.world.removeModel( this.meshes[i] );
        }
        if ( this.shadowMesh != null ) {
            this.world.removeModel( this.shadowMesh );
        }
        if ( this.tailLightMesh != null ) {
            this.world.removeModel( this.tailLightMesh );
        }
        if ( this.tailLightMesh2 != null ) {
            this.world.removeModel( this.tailLightMesh2 );
        }
    }
}
