/*
 * Builds a fixed-point model of a looped road from sampled centreline points and answers position
 * queries along it. Samples are stored as shorts and read back shifted left 20 bits. distances
 * holds cumulative path length, and totalLength, the modulus for every wrap, excludes the closing
 * chord. A full load runs findBreakpoints, buildKeyPoints, computeKeyPoints, buildMilestones,
 * computeTips, pruneMilestones and exportArrays in that order, each step reading the Vectors the
 * step before it left, and then toTileCoords builds edge coordinates. Query methods return shared
 * scratch vectors, many of them static, so a result must be copied before the next query if it is
 * to be kept.
 */
import java.util.Vector;

public class RoadCurve extends TileMap {

    public long roadWidth;
    public long sideWidth;
    public long shoulderAngle;
    public long sideAtt;
    public long sideAttMin;

    /**
     * Centreline samples as consecutive x, y, z short triples; getPoint and the single-axis
     * getters shift each value left by 20 bits into fixed point.
     */
    public short[] linePoints;
    /**
     * Cumulative path length up to each sample. Index 0 stays 0, and each later entry adds the 3D
     * distance from the previous sample.
     */
    public long[] distances;
    /**
     * Static, so every instance shares it; getPoint overwrites and returns it on each call.
     */
    private static Vec3 scratchVec = new Vec3();
    /**
     * Sum of all segment lengths minus the straight distance from the last sample back to the
     * first, so it never exceeds the final entry of distances.
     */
    public long totalLength;
    public long halfLength;
    /**
     * The full segment sum, before the closing chord is subtracted.
     */
    public long loopLength;

    public static boolean debugOutput = false;
    public static boolean verbose = false;

    /**
     * Curve start and end sample indices from findBreakpoints, kept in pairs, with breakRadii
     * holding one mean radius per pair; buildKeyPoints consumes both and clears them.
     */
    private int[] breakIndices;
    private long[] breakRadii;
    private Vector keyPoints;
    /**
     * milestones and the Vectors below it are parallel: entry i of each describes the same
     * milestone, so every insert or removal must touch all of them together.
     */
    private Vector milestones;
    private Vector milestoneRadii;
    private Vector milestoneDistances;
    private Vector milestoneTypes;
    private Vector milestoneFlags;
    private Vector tipOffsets;

    /**
     * Array copies of the final milestone radii, distances, types (0 start, 1 middle, 2 end) and
     * tip offsets, filled by exportArrays.
     */
    public long[] exportRadii;
    public long[] exportDistances;
    public byte[] exportTypes;
    public long[] exportOffsets;
    public long[] reserveLongs = null;
    public byte[] reserveBytes = null;
    public long[] reserveDistances = null;
    public byte[] reserveFlags = null;
    public long[] reserveOffsets = null;
    public byte[] reserveTypes = null;
    /**
     * Four values per segment: z/20 and -x/20 of the point offset to one side of the segment
     * start, then the same pair for the opposite side.
     */
    public long[] edgeCoords;

    private Vec3 spareVec = new Vec3();
    private Vec3 tmpVec = new Vec3();
    private Vec3 tmpVec2 = new Vec3();
    /**
     * Segment last used by positionAt or positionInSegment.
     */
    private int currentIndex = 0;

    /**
     * Static scratch vectors are shared by every instance, and results returned through them are
     * overwritten by the next call that uses them.
     */
    private static Vec2 tmpDelta = new Vec2();
    private Vec2 tmpNormal = new Vec2();
    private static Vec2 tmpCenter = new Vec2();
    private static Vec3 tmpPoint = new Vec3();
    private static Vec2 tmpSeg = new Vec2();
    private static Vec2 tmpRel = new Vec2();

    /**
     * Reads the parameters and the track geometry. Only a full load also passes trackCfg on to the
     * single-argument load.
     */
    public void load(ConfigFile trackCfg, Scene2 scene, ConfigFile params, boolean partial) {
        loadParams(trackCfg, scene, params, partial);
        if (!partial) {
            load(trackCfg);
        }
    }

    private void loadParams(ConfigFile trackCfg, Scene2 scene, ConfigFile params, boolean partial) {
        // A partial load skips the sky and width settings, so loadTrack receives whatever
        // roadWidth and sideWidth already hold.
        if (!partial) {
            int skyNum = params.getInt("skynum");
            int loc;
            int moveSpd;
            int frame;
            // With one layer, the settings are single ints wrapped into one-element arrays; with
            // more layers, they are read as arrays. Any other count leaves skyLayers as it was.
            if (skyNum == 1) {
                loc = params.getInt("loc");
                moveSpd = params.getInt("moveSpd");
                frame = params.getInt("frame");
                scene.skyLoc = new int[]{loc};
                scene.skySpeed = new int[]{moveSpd};
                scene.skyFrame = new int[]{frame};
                scene.skyLayers = new Banner[skyNum];
            } else if (skyNum > 1) {
                scene.skyLoc = params.getIntArray("loc");
                scene.skySpeed = params.getIntArray("moveSpd");
                scene.skyFrame = params.getIntArray("frame");
                scene.skyLayers = new Banner[skyNum];
            }

            String skyFnPrefix = "skyfn";
            String skyFn;
            // Layer files are read from skyfn1, skyfn2 and onward, by 1-based position. With no
            // layers, the first two skybox entries go to loadModel instead.
            if (scene.skyLayers != null) {
                for (int i = 0; i < scene.skyLayers.length; ++i) {
                    skyFn = params.getString(skyFnPrefix + (i + 1));
                    scene.loadSkyLayer(skyFn, i);
                }
            } else {
                String[] skyBoxes = trackCfg.getStringArray("skybox");
                if (skyBoxes != null) {
                    scene.loadModel(skyBoxes[0], skyBoxes[1]);
                }
            }

            scene.skyRepeat = params.getInt("skyrep");
            if (scene.skyRepeat == -911) {
                scene.skyRepeat = 1;
            }

            scene.bgColor = trackCfg.getInt("bgcolor");
            // Integer division happens before doubling: a roadwidth of 419 gives 419 / 20 = 20,
            // then 40.
            roadWidth = params.getLong("roadwidth") / 20L * 2L;
            sideWidth = params.getLong("sidewidth") / 20L;
            shoulderAngle = params.getLong("sideangle");
            sideAtt = params.getLong("sideatt");
            sideAttMin = params.getLong("sideattmin");
        }

        Runtime.getRuntime().gc();
        loadTrack(trackCfg, params, roadWidth, sideWidth, partial);
    }

    /**
     * Callers that keep a point, or need two at once, must copy it first, as loadTrack does with
     * new Vec3. A stored short of 3 becomes 3 << 20 = 3145728.
     */
    public Vec3 getPoint(int i) {
        scratchVec.set((long) this.linePoints[i * 3 + 0] << 20, (long) this.linePoints[i * 3 + 1] << 20, (long) this.linePoints[i * 3 + 2] << 20);
        return scratchVec;
    }

    public long getX(int i) {
        return (long) this.linePoints[i * 3 + 0] << 20;
    }

    public long getY(int i) {
        return (long) this.linePoints[i * 3 + 1] << 20;
    }

    public long getZ(int i) {
        return (long) this.linePoints[i * 3 + 2] << 20;
    }

    /**
     * Copies the samples and builds distances and the lengths. A full load then runs the curve
     * pipeline and toTileCoords, and the pipeline order cannot change because some steps clear
     * what earlier steps built.
     */
    public void loadTrack(ConfigFile lineCfg, ConfigFile metaCfg, long roadWidth, long sideWidth, boolean partial) {
        short[] lines = lineCfg.getShortArray("lines");
        this.linePoints = new short[lines.length];
        this.distances = new long[lines.length / 3];

        int i;
        int i2 = 0;

        for (i = 0; i < lines.length; i += 3) {
            this.linePoints[i2 * 3 + 0] = lines[i + 0];
            this.linePoints[i2 * 3 + 1] = lines[i + 1];
            this.linePoints[i2 * 3 + 2] = lines[i + 2];
            if (i2 >= 1) {
                // Both points are copied because getPoint returns the same object on every call.
                this.totalLength += new Vec3(this.getPoint(i2 - 1)).distance(new Vec3(this.getPoint(i2)));
                this.distances[i2] = this.totalLength;
            }

            ++i2;
        }

        this.loopLength = this.totalLength;
        Vec3 sp = new Vec3(this.getPoint(0));
        Vec3 ep = new Vec3(this.getPoint(this.linePoints.length / 3 - 1));
        this.totalLength -= sp.distance(ep);
        this.halfLength = this.totalLength / 2L;
        if (!partial) {
            // The curve stages run only when at least one breakpoint exists; otherwise the export
            // arrays stay unset. toTileCoords runs either way.
            if (this.findBreakpoints() > 0) {
                this.buildKeyPoints();
                this.computeKeyPoints(roadWidth);
                this.buildMilestones();
                this.computeTips(roadWidth);
                this.pruneMilestones();
                this.exportArrays();
            }

            this.toTileCoords(roadWidth, sideWidth);
        }
    }

    /**
     * offsetPointInSegment multiplies the offset by 20, so halfRoad is in the divided-by-20 width
     * units, and dividing the result by 20 stores coordinates at that scale. Each sample is
     * evaluated at its own segment start, so the ratio is 0 unless distances[i] reaches
     * totalLength and wraps.
     */
    private void toTileCoords(long roadWidth, long sideWidth) {
        int count = this.linePoints.length / 3 - 1;
        this.edgeCoords = new long[count * 4];
        long halfRoad = roadWidth / 2L + sideWidth;

        for (int i = 0; i < count; ++i) {
            Vec3 p = this.offsetPointInSegment(this.distances[i], halfRoad, i);
            this.edgeCoords[i * 4 + 0] = p.z / 20L;
            this.edgeCoords[i * 4 + 1] = -p.x / 20L;
            p = this.offsetPointInSegment(this.distances[i], -halfRoad, i);
            this.edgeCoords[i * 4 + 2] = p.z / 20L;
            this.edgeCoords[i * 4 + 3] = -p.x / 20L;
        }
    }

    private int findBreakpoints() {
        int pointCount = this.linePoints.length / 3;
        // Each step adds at most two indices, hence pointCount * 2. previous starts at the
        // straight threshold of 2000 << 20, so the first point is treated as following a straight.
        int[] indices = new int[pointCount * 2];
        long[] meanRadii = new long[pointCount];
        int counter = 0;
        int cycleCounter = 0;
        long previous = 2097152000L;
        long straightRadius = 2097152000L;
        int sampleCount = 0;
        long radiusSum = 0L;

        // A radius is measured for every interior point from it and its two neighbours.
        // Breakpoints come in pairs: one index where a curve starts and one where it ends.
        // breakRadii keeps the mean radius of each closed curve.
        for (int i = 1; i < pointCount - 1; ++i) {
            // All three need copies because each getPoint call returns the same scratchVec.
            Vec3 last = new Vec3(this.getPoint(i - 1));
            Vec3 point = new Vec3(this.getPoint(i));
            Vec3 post = new Vec3(this.getPoint(i + 1));
            // Collinear points give 20000 << 20, which is above straightRadius and so counts as
            // straight.
            long radius = this.signedRadius(last, point, post);
            boolean preturbance = false;
            // The state goes from curved to straight, which closes the running curve at i. sampleCount
            // counts the samples accumulated, so radiusSum / sampleCount is the mean radius.
            if (Math.abs(radius) >= straightRadius) {
                if (Math.abs(previous) < straightRadius) {
                    indices[counter++] = i;
                    meanRadii[cycleCounter++] = radiusSum / sampleCount;
                }
            } else if (Math.abs(previous) >= straightRadius) {
                indices[counter++] = i - 1;
                sampleCount = 1;
                radiusSum = radius;
            } else if (previous * radius < 0L) {
                indices[counter++] = i;
                indices[counter++] = i - 1;
                meanRadii[cycleCounter++] = radiusSum / sampleCount;
                sampleCount = 1;
                radiusSum = radius;
            } else {
                // Same-sign continuation: the sample is added first, then its deviation from the
                // running mean is taken as a 20-bit fraction. Past 314572, about 0.3, the curve
                // splits like a sign flip, and the closed mean includes the new sample. Example:
                // two samples of 100 plus 160 give a mean of 120 and (40 << 20) / 120 = 349525,
                // which splits.
                ++sampleCount;
                radiusSum += radius;
                long a = radiusSum / sampleCount;
                long b = (radius - a << 20) / a;
                if (Math.abs(b) > 314572L) {
                    preturbance = true;
                }

                if (preturbance) {
                    indices[counter++] = i;
                    indices[counter++] = i - 1;
                    meanRadii[cycleCounter++] = radiusSum / sampleCount;
                    sampleCount = 1;
                    radiusSum = radius;
                }
            }

            previous = radius;
        }

        // A curve still open at the last point is closed there, so every breakpoint has its pair.
        if (Math.abs(previous) < straightRadius) {
            indices[counter++] = pointCount - 1;
            meanRadii[cycleCounter++] = radiusSum / sampleCount;
        }

        this.breakIndices = new int[counter];

        int i;
        for (i = 0; i < counter; ++i) {
            this.breakIndices[i] = indices[i];
        }

        this.breakRadii = new long[cycleCounter];

        for (i = 0; i < cycleCounter; ++i) {
            this.breakRadii[i] = meanRadii[i];
        }

        indices = null;
        meanRadii = null;
        Runtime.getRuntime().gc();

        // 9.536743E-7 is 2^-20, which undoes the fixed-point shift for printing.
        if (debugOutput) {
            System.out.println("<<<<\tsample point number: " + (float) this.linePoints.length / 3.0F);
            System.out.print("<<<<\tsample point: {");

            for (i = 0; i < this.linePoints.length / 3; ++i) {
                System.out.print(this.getX(i) * 9.536743E-7F + "," + this.getZ(i) * 9.536743E-7F + ",");
            }

            System.out.print("}\n");
        }

        // The count is even, two indices per curve, since every curve that opens is closed in the
        // loop or just after it.
        return counter;
    }

    // Signed radius of the circle through three points in the x/z plane, found by
    // intersecting the perpendicular bisectors of both chords.
    private long signedRadius(Vec3 prev, Vec3 cur, Vec3 next) {
        // Only x and z are used, so elevation does not affect the radius.
        Vec2 pa = new Vec2(prev.x, prev.z);
        Vec2 pb = new Vec2(cur.x, cur.z);
        Vec2 pc = new Vec2(next.x, next.z);
        Vec2 ab = new Vec2(pb);
        ab.subtract(pa);
        Vec2 center = new Vec2(pa);
        center.add(pb);
        // 524288 is one half in 20-bit fixed point, so each sum becomes a chord midpoint.
        long scale = 524288L;
        center.scale(scale);
        Vec2 mid1 = new Vec2(center);
        Vec2 bisector1 = new Vec2(center);
        // bisector1 is a second point on the first bisector, one perpendicular of ab away from its
        // midpoint.
        Vec2 ab90 = ab.perpendicular();
        bisector1.add(ab90);
        Vec2 bc = new Vec2(pc);
        bc.subtract(pb);
        Vec2 center2 = new Vec2(pb);
        center2.add(pc);
        center2.scale(scale);
        Vec2 mid2 = new Vec2(center2);
        Vec2 bc90 = bc.perpendicular();
        new Vec2(center2).add(bc90);
        // v is the direction of the first bisector. Every point on the second bisector projects
        // onto the unit bc direction exactly as mid2 does, so the step h along v with (mid1 + h
        // v)·dir equal to mid2·dir marks where the bisectors meet. That gives h = f2 / f1, kept in
        // fixed point.
        Vec2 v = new Vec2(bisector1);
        v.subtract(mid1);
        Vec2 midDelta = new Vec2(mid2);
        midDelta.subtract(mid1);
        Vec2 dir = bc;
        dir.normalize();
        long f1 = v.dot(dir);
        long f2 = midDelta.dot(dir);
        // f1 is zero when ab is parallel to bc, meaning the points are collinear.
        if (f1 == 0L) {
            return 20971520000L;
        }

        long h = (f2 << 20) / f1;
        Vec2 dis = new Vec2(v);
        dis.scale(h);
        dis.add(mid1);
        dis.subtract(pa);
        // The radius is the distance from that centre back to the first point. Its sign depends on
        // which way along v the centre lies: negative when h > 0.
        long len = dis.length();
        long distance = h > 0L ? -len : len;
        return distance;
    }

    /**
     * Turns each breakpoint pair into a long[22] record. Slots 12 and 14 hold the start and end
     * sample indices, and 18 to 20 hold the start, middle and end radii, all equal to the mean
     * here. computeKeyPoints fills 0-2 (middle point), 3-5 (start), 6-8 (end), 9-11 (centre),
     * 15-17 (distances) and the flag in 21.
     */
    private void buildKeyPoints() {
        this.keyPoints = new Vector();
        int length = this.breakIndices.length;

        for (int i = 0; i < length - 1; i += 2) {
            int i1 = this.breakIndices[i];
            int i2 = this.breakIndices[i + 1];
            long l = this.breakRadii[i / 2];
            // A pair whose end is one sample after its start spans a single segment and gets no
            // record.
            if (i2 - i1 != 1) {
                long[] kp = new long[22];
                kp[12] = i1;
                kp[14] = i2;
                kp[20] = l;
                kp[19] = l;
                kp[18] = l;
                this.keyPoints.addElement(kp);
            }
        }

        this.breakIndices = null;
        this.breakRadii = null;
        Runtime.getRuntime().gc();
        if (debugOutput) {
            System.out.println("<<<<\tcurve point number: " + this.keyPoints.size());
            System.out.print("<<<<\tcurve point: {");

            for (int i = 0; i < this.keyPoints.size(); ++i) {
                long[] kp = (long[]) this.keyPoints.elementAt(i);
                Vec3 p0 = new Vec3(this.getPoint((int) kp[12]));
                Vec3 p1 = new Vec3(this.getPoint((int) kp[14]));
                System.out.print(p0.x * 9.536743E-7F + "," + p0.z * 9.536743E-7F + ",");
                System.out.print(p1.x * 9.536743E-7F + "," + p1.z * 9.536743E-7F + ",");
            }

            System.out.print("}\n");
        }
    }

    private void computeKeyPoints(long roadWidth) {
        // rw multiplies the stored width by 20 again, the scale offsetPointInSegment also uses.
        long rw = roadWidth * 20L;
        int size = this.keyPoints.size();

        for (int i = 0; i < size; ++i) {
            long unit = 1048576L;
            long[] kp = (long[]) this.keyPoints.elementAt(i);
            long radius = kp[19];
            long d0 = this.distances[(int) kp[12]];
            long d1 = this.distances[(int) kp[14]];
            // mid is halfway along the path, and its search hint is the middle sample index.
            long mid = (d0 + d1) / 2L;
            Vec3 p0 = new Vec3(this.getPoint((int) kp[12]));
            Vec3 p1 = new Vec3(this.getPoint((int) kp[14]));
            Vec3 pm = new Vec3(this.positionAt(mid, ((int) kp[12] + (int) kp[14]) / 2));
            // The chord from end to start is turned a quarter to point sideways; a negative radius
            // flips it by scaling with minus one in fixed point. The centre lies beyond the middle
            // point by the radius plus half the width.
            Vec2 dis = new Vec2(p0.x, p0.z);
            dis.subtract(new Vec2(p1.x, p1.z));
            dis.copyFrom(dis.perpendicular());
            if (radius < 0L) {
                dis.scale(-unit);
            }

            Vec2 center = new Vec2(dis);
            center.scale(Math.abs(radius) + rw / 2L);
            center.add(new Vec2(pm.x, pm.z));
            kp[9] = center.xComponent;
            kp[10] = 0L;
            kp[11] = center.yComponent;
            kp[21] = 1L;
            if (kp[21] == 1L) {
                // rate is width over radius in 20-bit fixed point. The start moves back by rate
                // times its gap to mid. The end moves forward by the same rule, then by another
                // 1.5 times its new gap. Example: d0 = 100, d1 = 200, mid 150 and rate one half
                // give d0 = 75, k = 225 and d1 = 225 + 75 * 3 / 2 = 337.
                long rate = (rw << 20) / Math.abs(radius);
                d0 += (d0 - mid) * rate >> 20;
                long k = d1 + ((d1 - mid) * rate >> 20);

                d1 = k + (k - mid) * 3L / 2L;
                // The start radius grows by 1 + rate, the end radius by the same factor and then
                // by 1.5, and the middle radius is left unchanged.
                kp[18] = kp[18] * (unit + rate) >> 20;
                kp[19] *= 1L;
                kp[20] = kp[20] * (unit + rate) >> 20;
                kp[20] = kp[20] * 3L / 2L;
                // The moved ends are resampled. Their distances may leave [0, totalLength) and
                // rely on the wrapping in findSegment and positionInSegment.
                p0 = new Vec3(this.positionAt(d0, (int) kp[12]));
                p1 = new Vec3(this.positionAt(d1, (int) kp[14]));
            }

            kp[15] = d0;
            kp[17] = d1;
            kp[16] = mid;
            kp[3] = p0.x;
            kp[4] = p0.y;
            kp[5] = p0.z;
            kp[6] = p1.x;
            kp[7] = p1.y;
            kp[8] = p1.z;
            kp[0] = pm.x;
            kp[1] = pm.y;
            kp[2] = pm.z;
        }

        Runtime.getRuntime().gc();
        if (debugOutput) {
            System.out.println("<<<<\tkey point number: " + this.keyPoints.size());
            System.out.print("<<<<\tkey point: {");

            for (int i = 0; i < this.keyPoints.size(); ++i) {
                long[] kp = (long[]) this.keyPoints.elementAt(i);
                System.out.print(kp[9] * 9.536743E-7F + "," + kp[11] * 9.536743E-7F + ",");
                System.out.print(kp[3] * 9.536743E-7F + "," + kp[5] * 9.536743E-7F + ",");
                System.out.print(kp[0] * 9.536743E-7F + "," + kp[2] * 9.536743E-7F + ",");
                System.out.print(kp[6] * 9.536743E-7F + "," + kp[8] * 9.536743E-7F + ",");
            }

            System.out.print("}\n");
        }
    }

    private void buildMilestones() {
        this.milestones = new Vector();
        this.milestoneRadii = new Vector();
        this.milestoneDistances = new Vector();
        this.milestoneTypes = new Vector();
        this.milestoneFlags = new Vector();
        // Each key point yields a start, middle and end milestone (types 0, 1, 2), each carrying
        // the matching point, radius, distance and flag. The first key point is added without any
        // check.
        long[] prev = (long[]) this.keyPoints.elementAt(0);
        this.milestoneFlags.addElement(new Boolean(prev[21] == 1L));
        this.milestoneTypes.addElement(new Integer(0));
        this.milestoneRadii.addElement(new Long(prev[18]));
        this.milestoneDistances.addElement(new Long(prev[15]));
        this.milestones.addElement(new Vec3(prev[3], prev[4], prev[5]));
        this.milestoneFlags.addElement(new Boolean(prev[21] == 1L));
        this.milestoneTypes.addElement(new Integer(1));
        this.milestoneRadii.addElement(new Long(prev[19]));
        this.milestoneDistances.addElement(new Long(prev[16]));
        this.milestones.addElement(new Vec3(prev[0], prev[1], prev[2]));
        this.milestoneFlags.addElement(new Boolean(prev[21] == 1L));
        this.milestoneTypes.addElement(new Integer(2));
        this.milestoneRadii.addElement(new Long(prev[20]));
        this.milestoneDistances.addElement(new Long(prev[17]));
        this.milestones.addElement(new Vec3(prev[6], prev[7], prev[8]));

        for (int i = 1; i < this.keyPoints.size(); ++i) {
            long[] cur = (long[]) this.keyPoints.elementAt(i);
            boolean planar = false;
            // When a curve starts at or before the previous one ends, the previous end milestone
            // is dropped and this start is not added, so the list runs middle to middle across the
            // overlap.
            if (cur[15] <= prev[17]) {
                planar = true;
            }

            if (planar) {
                this.milestoneFlags.removeElementAt(this.milestoneFlags.size() - 1);
                this.milestoneTypes.removeElementAt(this.milestoneTypes.size() - 1);
                this.milestoneRadii.removeElementAt(this.milestoneRadii.size() - 1);
                this.milestoneDistances.removeElementAt(this.milestoneDistances.size() - 1);
                this.milestones.removeElementAt(this.milestones.size() - 1);
            } else {
                this.milestoneFlags.addElement(new Boolean(cur[21] == 1L));
                this.milestoneTypes.addElement(new Integer(0));
                this.milestoneRadii.addElement(new Long(cur[18]));
                this.milestoneDistances.addElement(new Long(cur[15]));
                this.milestones.addElement(new Vec3(cur[3], cur[4], cur[5]));
            }

            this.milestoneFlags.addElement(new Boolean(cur[21] == 1L));
            this.milestoneTypes.addElement(new Integer(1));
            this.milestoneRadii.addElement(new Long(cur[19]));
            this.milestoneDistances.addElement(new Long(cur[16]));
            this.milestones.addElement(new Vec3(cur[0], cur[1], cur[2]));
            this.milestoneFlags.addElement(new Boolean(cur[21] == 1L));
            this.milestoneTypes.addElement(new Integer(2));
            this.milestoneRadii.addElement(new Long(cur[20]));
            this.milestoneDistances.addElement(new Long(cur[17]));
            this.milestones.addElement(new Vec3(cur[6], cur[7], cur[8]));
            prev = cur;
        }

        this.keyPoints = null;
        Runtime.getRuntime().gc();
        if (debugOutput) {
            System.out.println("<<<<\tmile stone number: " + this.milestones.size());
            System.out.print("<<<<\tmile stone: {");

            for (int i = 0; i < this.milestones.size(); ++i) {
                Vec3 m = (Vec3) this.milestones.elementAt(i);
                System.out.print(m.x * 9.536743E-7F + "," + m.z * 9.536743E-7F + ",");
                Integer j = (Integer) this.milestoneTypes.elementAt(i);
                System.out.print(j.intValue() + ",");
            }

            System.out.print("}\n");
        }
    }

    private void computeTips(float tipWidth) {
        // The roadWidth passed in is widened to float here, and tip is it times 20.
        long tip = (long)(tipWidth * 20.0F);
        this.tipOffsets = new Vector();
        int idx = 0;

        int j;
        long m;
        Vec3 pt;
        for (j = 0; j < this.milestones.size(); ++j) {
            pt = (Vec3) this.milestones.elementAt(j);
            long side = 41943040L;
            boolean flag = (Boolean) this.milestoneFlags.elementAt(j);
            long dist = (Long) this.milestoneDistances.elementAt(j);
            int type = (Integer) this.milestoneTypes.elementAt(j);
            long radius = (Long) this.milestoneRadii.elementAt(j);
            // (radius << 20) / |radius| is plus or minus 1 << 20, so m has the opposite sign of
            // the radius and the size of tip / 2 - side, where side is 40 << 20. A positive radius
            // gives m = side - tip / 2.
            m = -(radius << 20) / Math.abs(radius) * (tip / 2L - side) >> 20;
            // idx carries the last segment found forward as the search hint for the next
            // milestone.
            idx = this.findSegment(dist, idx);
            Vec3 tangent = this.tangentAt(idx);
            // side2 is the segment direction turned a quarter in x/z, normalized and scaled by -m.
            // Points are shifted in place, so the Vec3 objects held in milestones change.
            Vec3 side2 = new Vec3(tangent.z, 0L, -tangent.x);
            side2.normalize();
            side2.multiplyBy(-m);
            // computeKeyPoints sets the flag on every key point. With it set, start and end move
            // by side2 with offset m, and the middle moves the other way with -m. Without it, the
            // middle stays put with offset 2m/3, and the end moves opposite.
            if (flag) {
                if (type == 0) {
                    this.tipOffsets.addElement(new Long(m));
                    pt.add(side2);
                }

                if (type == 1) {
                    this.tipOffsets.addElement(new Long(-m));
                    pt.subtract(side2);
                }

                if (type == 2) {
                    this.tipOffsets.addElement(new Long(m));
                    pt.add(side2);
                }
            } else {
                if (type == 0) {
                    this.tipOffsets.addElement(new Long(m));
                    pt.add(side2);
                }

                if (type == 1) {
                    this.tipOffsets.addElement(new Long(m * 2L / 3L));
                    side2.multiplyBy(0L);
                    pt.add(side2);
                }

                if (type == 2) {
                    this.tipOffsets.addElement(new Long(-m));
                    pt.subtract(side2);
                }
            }
        }

        if (debugOutput) {
            System.out.println("<<<<\ttip point number: " + this.milestones.size());
            System.out.print("<<<<\ttip point: {");

            for (j = 0; j < this.milestones.size(); ++j) {
                pt = (Vec3) this.milestones.elementAt(j);
                System.out.print(pt.x * 9.536743E-7F + "," + pt.z * 9.536743E-7F + ",");
                Integer type = (Integer) this.milestoneTypes.elementAt(j);
                System.out.print(type.intValue() + ",");
            }

            System.out.print("}\n");
        }

    }

    /**
     * Treats the list as a ring. For each milestone, it compares the circle through that milestone
     * and its two neighbours, after the tip shifts, with the mean magnitude of their three stored
     * radii. A tighter circle removes the milestone from all six Vectors, and i steps back so the
     * element moved into slot i is checked against its new neighbours.
     */
    private void pruneMilestones() {
        int i;
        for (i = 0; i < this.milestones.size(); ++i) {
            Integer type = (Integer) this.milestoneTypes.elementAt(i);
            int last = (i - 1 + this.milestones.size()) % this.milestones.size();
            int next = (i + 1 + this.milestones.size()) % this.milestones.size();
            Vec3 prePoint = (Vec3) this.milestones.elementAt(last);
            Vec3 cnPoint = (Vec3) this.milestones.elementAt(i);
            Vec3 postPoint = (Vec3) this.milestones.elementAt(next);
            long preRadius = (Long) this.milestoneRadii.elementAt(last);
            long cnRadius = (Long) this.milestoneRadii.elementAt(i);
            long postRadius = (Long) this.milestoneRadii.elementAt(next);
            long mean = (Math.abs(preRadius) + Math.abs(cnRadius) + Math.abs(postRadius)) / 3L;
            long radius = this.signedRadius(prePoint, cnPoint, postPoint);
            if (Math.abs(radius) < mean) {
                this.milestones.removeElementAt(i);
                this.milestoneRadii.removeElementAt(i);
                this.milestoneDistances.removeElementAt(i);
                this.milestoneTypes.removeElementAt(i);
                this.milestoneFlags.removeElementAt(i);
                this.tipOffsets.removeElementAt(i);
                --i;
            }
        }

    }

    /**
     * Copies each Vector into an array in the same order, unboxing values and narrowing types to
     * bytes, then drops all the milestone Vectors.
     */
    private void exportArrays() {
        this.exportRadii = new long[this.milestoneRadii.size()];

        int i;
        for (i = 0; i < this.exportRadii.length; ++i) {
            this.exportRadii[i] = (Long) this.milestoneRadii.elementAt(i);
        }

        this.exportDistances = new long[this.milestoneDistances.size()];

        for (i = 0; i < this.exportDistances.length; ++i) {
            this.exportDistances[i] = (Long) this.milestoneDistances.elementAt(i);
        }

        this.exportTypes = new byte[this.milestoneTypes.size()];

        for (i = 0; i < this.exportTypes.length; ++i) {
            this.exportTypes[i] = (byte) ((Integer) this.milestoneTypes.elementAt(i)).intValue();
        }

        this.exportOffsets = new long[this.tipOffsets.size()];

        for (i = 0; i < this.exportOffsets.length; ++i) {
            this.exportOffsets[i] = (Long) this.tipOffsets.elementAt(i);
        }

        if (debugOutput) {
            System.out.println("<<<<\tfinal point number: " + this.milestones.size());
            System.out.print("<<<<\tfinal point: {");

            for (i = 0; i < this.milestones.size(); ++i) {
                Vec3 m = (Vec3) this.milestones.elementAt(i);
                System.out.print(m.x * 9.536743E-7F + "," + m.z * 9.536743E-7F + ",");
                System.out.print(this.exportTypes[i] + ",");
            }

            System.out.print("}\n");
        }

        this.milestones = null;
        this.milestoneRadii = null;
        this.milestoneDistances = null;
        this.milestoneTypes = null;
        this.milestoneFlags = null;
        this.tipOffsets = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Writes (-z, 0, x), a horizontal quarter turn of dir, into tmpVec and returns its cross
     * product with dir. tmpVec is reused by every call.
     */
    public Vec3 perpendicular(Vec3 dir) {
        this.tmpVec.x = -dir.z;
        this.tmpVec.y = 0L;
        this.tmpVec.z = dir.x;
        return this.tmpVec.cross(dir);
    }

    public Vec3 tangentAtDistance(long dist, int hint) {
        int i1 = this.findSegment(dist, hint);
        return tangentAt(i1);
    }

    /**
     * Returns the unnormalized vector from sample i1 to the next sample, wrapping to sample 0
     * after the last.
     */
    public Vec3 tangentAt(int i1) {
        int linePointCount = this.linePoints.length / 3;
        int i2 = (i1 + 1) % linePointCount;
        // The copy must happen before the second getPoint call, because both calls return the same
        // scratchVec.
        tmpVec2.copyFrom(this.getPoint(i2));
        tmpVec2.subtract(this.getPoint(i1));
        return tmpVec2;
    }

    /**
     * Returns the chord from l/2 before the distance to l/2 after it. positionAt returns the
     * shared tmpPoint, so the first position is saved in locals before the second call. The result
     * is tmpVec2, which tangentAt also overwrites.
     */
    public Vec3 secantAt(long distance, int i, long l) {
        long k = l / 2L;
        Vec3 lak = this.positionAt(distance - k, i);
        long x0 = lak.x;
        long y0 = lak.y;
        long z0 = lak.z;
        lak = this.positionAt(distance + k, i);
        long x1 = lak.x;
        long y1 = lak.y;
        long z1 = lak.z;
        tmpVec2.x = x1 - x0;
        tmpVec2.y = y1 - y0;
        tmpVec2.z = z1 - z0;
        return tmpVec2;
    }

    public int findSegment(long distance, int i) {
        // Wrapping brings distances from -totalLength upward into [0, totalLength); anything lower
        // stays negative, because Java's % keeps the sign of the dividend.
        distance += this.totalLength;
        distance %= this.totalLength;

        int i2;
        // The hint is clamped to the last segment, and any value of zero or less becomes 1.
        for (i2 = (this.linePoints.length / 3 - 1 <= i) ? this.linePoints.length / 3 - 2 : i; i2 <= 0; ++i2) {
            ;
        }

        long d = this.distances[i2];
        long d2;
        // The forward walk stays in bounds because a wrapped distance is below totalLength, which
        // never exceeds the last cumulative distance. Example: distances {0, 10, 25, 40}, distance
        // 30 and hint 1 step past 25 and stop at segment 2.
        if (d <= distance) {
            do {
                d2 = this.distances[i2 + 1] - this.distances[i2 + 0];
                if (distance <= d + d2) {
                    break;
                }

                d += d2;
                ++i2;
            } while(true);
        } else {
            // The backward walk allows one unit (1 << 20) of slack before stepping back.
            while (d - 1048576L > distance) {
                --i2;
                d2 = this.distances[i2 + 1] - this.distances[i2 + 0];
                d -= d2;
            }
        }

        return i2;
    }

    public Vec3 positionAt(long distance, int hint) {
        this.currentIndex = this.findSegment(distance, hint);
        return this.positionInSegment(distance, this.currentIndex);
    }

    public Vec3 positionInSegment(long distance, int segment) {
        this.currentIndex = segment;
        distance += this.totalLength;
        distance %= this.totalLength;
        long len = this.distances[this.currentIndex + 1] - this.distances[this.currentIndex + 0];
        // ratio is the fraction of the segment covered, in 20-bit fixed point: 0 at its start and
        // 1 << 20 at its end. It is not clamped, and a zero-length segment makes the division
        // throw.
        long ratio = (distance - this.distances[this.currentIndex] << 20) / len;
        return this.interpolate(this.currentIndex, ratio);
    }

    /**
     * Returns the signed perpendicular distance of the point from the line through samples index
     * and index + 1.
     */
    public long segmentDistance(long x1, long z1, int index) {
        return this.signedSegmentSide(x1, z1, this.getX(index), this.getZ(index), this.getX(index + 1), this.getZ(index + 1));
    }

    public long projectOnTrack(long x1, long z1, int i) {
        i = this.nearestSegment(x1, z1, i);
        long x2 = this.getX(i + 1) - this.getX(i);
        long z2 = this.getZ(i + 1) - this.getZ(i);
        tmpDelta.set(x1 - this.getX(i), z1 - this.getZ(i));
        long len = this.distances[i + 1] - this.distances[i];
        // A zero-length segment returns its end distance. A point exactly on the segment start
        // returns the start distance.
        if (len == 0L) {
            return this.distances[i + 1];
        } else {
            // 2^40 / len is 1 / len in 20-bit fixed point, so t1 and t2 are unit components of the
            // segment and of the offset. Their dot product is the cosine between them, and
            // multiplying by the offset length gives how far along the segment the point projects.
            long invLen = 1099511627776L / len;
            len = tmpDelta.length();
            if (len == 0L) {
                return this.distances[i];
            } else {
                long invLen2 = 1099511627776L / len;
                long t1 = x2 * invLen >> 20;
                long t2 = tmpDelta.xComponent * invLen2 >> 20;
                long offset = t1 * t2 >> 20;
                t1 = z2 * invLen >> 20;
                t2 = tmpDelta.yComponent * invLen2 >> 20;
                offset = (offset + (t1 * t2 >> 20)) * len >> 20;
                // A point behind the first sample gives a negative sum, and adding totalLength
                // wraps it back into range.
                long dist = this.distances[i] + offset;
                dist += this.totalLength;
                return dist % this.totalLength;
            }
        }
    }

    /**
     * Returns the unit normal from segmentDirection, not the segment's own direction.
     */
    public Vec2 tangent2DAt(long distance, int hint) {
        return segmentDirection(findSegment(distance, hint));
    }

    public Vec3 offsetPointAtDistance(long d, long offset, int i)
    {
        // Moves the centreline point along the unit normal by 20 * offset, in x and z only. The
        // result is the shared tmpPoint, changed in place.
        Vec2 tan = tangent2DAt(d, i);
        Vec3 p = positionAt(d, i);
        tan.scale(20L * offset);
        p.x += tan.xComponent;
        p.z += tan.yComponent;
        return p;
    }

    public Vec3 offsetPointInSegment(long d, long offset, int i)
    {
        // Same as offsetPointAtDistance, but on a known segment, without calling findSegment.
        Vec2 tan = segmentDirection(i);
        Vec3 p = positionInSegment(d, i);
        tan.scale(20L * offset);
        p.x += tan.xComponent;
        p.z += tan.yComponent;
        return p;
    }

    /**
     * Takes the segment from i1 to the next sample, wrapping to 0 after the last, turns it a
     * quarter and normalizes it. Returns the shared tmpNormal.
     */
    public Vec2 segmentDirection(int i1)
    {
        int i2 = i1 + 1;
        if(i2 >= linePoints.length / 3)
            i2 = 0;
        tmpNormal.set(getX(i2) - getX(i1), getZ(i2) - getZ(i1));
        tmpNormal.copyFrom(tmpNormal.perpendicular());
        tmpNormal.normalize();
        return tmpNormal;
    }

    private int nearestSegment(long px, long py, int i) {
        long l = (this.distances[i + 1] - this.distances[i]) / 2L;
        tmpCenter.set((this.getX(i + 1) + this.getX(i)) / 2L - px, (this.getZ(i + 1) + this.getZ(i)) / 2L - py);
        // A point farther from segment i's midpoint than half that segment plus 2000 << 20 is
        // searched for over the whole track instead of near the hint.
        if (tmpCenter.length() > l + 2097152000L) {
            return this.nearestSegmentFallback(px, py);
        } else {
            int start = i;
            long distance = this.pointSegmentDistance(px, py, this.getX(start), this.getZ(start), this.getX(start + 1), this.getZ(start + 1));
            boolean closer;

            // Hill-climbs forward from the hint while each next segment is closer, wrapping to
            // segment 0. It then climbs backward, wrapping to the last segment, against the best
            // distance found so far. The result is only a local minimum.
            try {
                int i2 = start + 1;

                do {
                    if (i2 >= this.linePoints.length / 3 - 1) {
                        i2 = 0;
                    }

                    long distance2 = this.pointSegmentDistance(px, py, this.getX(i2), this.getZ(i2), this.getX(i2 + 1), this.getZ(i2 + 1));
                    closer = distance2 < distance;
                    if (closer) {
                        distance = distance2;
                        i = i2;
                        ++i2;
                    }
                } while(closer);

                i2 = start - 1;

                do {
                    if (i2 < 0) {
                        i2 = this.linePoints.length / 3 - 2;
                    }

                    long distance2 = this.pointSegmentDistance(px, py, this.getX(i2), this.getZ(i2), this.getX(i2 + 1), this.getZ(i2 + 1));
                    closer = distance2 < distance;
                    if (closer) {
                        distance = distance2;
                        i = i2;
                        --i2;
                    }
                } while(closer);
            } catch (Exception e) {
                // keep the closest segment found so far
            }

            return i;
        }
    }

    private int nearestSegmentFallback(long px, long py) {
        // Returns -1 if no segment comes closer than the starting bound, including when there are
        // no segments.
        int i = -1;
        long distance = 214748364800L;

        for(int i2 = 0; i2 < this.linePoints.length / 3 - 1; ++i2) {
            long distance2 = this.pointSegmentDistance(px, py, this.getX(i2), this.getZ(i2), this.getX(i2 + 1), this.getZ(i2 + 1));
            if (distance2 < distance) {
                distance = distance2;
                i = i2;
            }
        }

        return i;
    }

    private Vec3 interpolate(int i1, long r)
    {
        // r is a 20-bit fraction applied to each axis: r = 524288 gives the segment midpoint.
        tmpPoint.x = getX(i1) + (((getX(i1 + 1) - getX(i1)) * r) >> 20);
        tmpPoint.y = getY(i1) + (((getY(i1 + 1) - getY(i1)) * r) >> 20);
        tmpPoint.z = getZ(i1) + (((getZ(i1 + 1) - getZ(i1)) * r) >> 20);
        return tmpPoint;
    }

    /**
     * Returns the distance to the start when the point projects before the segment, the distance
     * to the end when it projects past it, and otherwise the perpendicular distance.
     */
    public long pointSegmentDistance(long px, long py, long sx0, long sy0, long sx1, long sy1)
    {
        tmpSeg.set(sx1 - sx0, sy1 - sy0);
        tmpRel.set(px - sx0, py - sy0);
        // The length is taken before normalize changes tmpSeg.
        long len = tmpSeg.length();
        tmpSeg.normalize();
        long d = tmpSeg.dot(tmpRel);
        if(d < 0L)
            return tmpRel.length();
        if(d > len)
        {
            tmpRel.set(px - sx1, py - sy1);
            return tmpRel.length();
        } else
        {
            // signedSegmentSide resets tmpSeg and tmpRel itself, so it does not depend on their
            // state here.
            return Math.abs(signedSegmentSide(px, py, sx0, sy0, sx1, sy1));
        }
    }

    /**
     * Returns the negated 2D cross product of the unit segment direction with the point's offset
     * from the segment start. This is the perpendicular distance, with a sign that gives the side.
     */
    public long signedSegmentSide(long px, long py, long sx0, long sy0, long sx1, long sy1)
    {
        tmpSeg.set(sx1 - sx0, sy1 - sy0);
        tmpRel.set(px - sx0, py - sy0);
        tmpSeg.normalize();
        return -tmpSeg.cross(tmpRel);
    }
}
