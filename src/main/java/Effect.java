/**
 * Animated sprite effects cut as frames from a sprite sheet and tracked in a fixed pool of 64
 * slots. The constructor registers each new effect in the first free slot; it stops the effect
 * instead when animation is off or the pool is full. render advances the effect's time by the
 * scene frame time and picks the frame in proportion to time over duration. Past the end it loops
 * or stops, and otherwise it emits the frame with a size that grows with time. stop frees the
 * slot, and updateAll moves effects in the separate activePool by their velocities.
 */
public class Effect {
    public static Effect[] pool = new Effect[64];
    private NamedCache sheet;
    private int poolIndex = -1;
    public int frameWidth;
    public int frameHeight;
    private short[] frames; // x, y pairs, one per frame
    public long time;
    public long duration;
    public Vec3 position = new Vec3();
    private long size;
    private long growth;
    private boolean looping;
    public boolean finished = false;
    public boolean flipX = false;
    public boolean flipY = false;
    public boolean centered = true;

    /**
     * Walked by updateAll, which clears finished entries rather than compacting the array.
     */
    private static Effect[] activePool = new Effect[64];
    /**
     * Per-unit-time velocity; updateAll adds vel * dt >> 20 to each axis.
     */
    private long velX;
    private long velY;
    private long velZ;

    private static final short[] lowFrames = {128, 0, 160, 0, 192, 0};
    private static final short[] midFrames = {128, 32, 160, 32, 192, 32};
    private static final short[] highFrames = {128, 64, 160, 64, 192, 64};

    private Effect(NamedCache sheet, short[] frames, int frameWidth, int frameHeight, long duration, Vec3 position, long size, long growth, boolean looping) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.sheet = sheet;
        this.frames = frames;
        this.position.copyFrom(position);
        this.duration = duration;
        this.size = size;
        this.growth = growth;
        this.looping = looping;
        register(this);
    }

    public static void register(Effect eff) {
        if (Scene2.animateEnabled) {
            // An effect that already holds a slot is not registered twice.
            if (eff.poolIndex >= 0) return;
            eff.poolIndex = 0;
            // Scans from slot 0 for the first null; when all 64 are taken, poolIndex ends equal to
            // pool.length, and the i < length test stops the loop before an out-of-range read.
            for (int i = 0; i < Effect.pool.length && Effect.pool[eff.poolIndex] != null; ++i, ++eff.poolIndex);
            if (eff.poolIndex < Effect.pool.length) {
                Effect.pool[eff.poolIndex] = eff;
            } else {
                // A full pool marks the new effect finished at once.
                eff.stop();
            }
        } else {
            eff.stop();
        }
    }

    public static Effect create(NamedCache sheet, short[] frames, int frameWidth, int frameHeight, long duration, Vec3 position, long size, long growth, boolean looping) {
        return new Effect(sheet, frames, frameWidth, frameHeight, duration, position, size, growth, looping);
    }

    public void render(Renderer r) {
        if (!Scene2.animateEnabled) return;
        int fw = this.frameWidth;
        int fh = this.frameHeight;
        this.time += Scene2.frameTime;

        // The frame index is time scaled to the frame count: with 3 frames, duration 0x80000 and
        // time 0x40000 it gives 1.5, truncated to frame 1.
        int i = (int)(this.time * (this.frames.length / 2) / this.duration);

        int count = this.frames.length >> 1;
        // Past the last frame, a looping effect rewinds by one duration and a non-looping one
        // stops; either way nothing is drawn this call.
        if (i < 0 || i >= count) {
            if (this.looping) {
                this.time -= this.duration;
            } else {
                this.stop();
            }
            return;
        }

        int x = this.frames[i << 1];
        // Flipping moves the source origin to the far edge and passes a negative width or height
        // to the renderer.
        if (this.flipX) {
            x += fw;
            fw = -fw;
        }
        int y = this.frames[(i << 1) + 1];
        if (this.flipY) {
            y += fh;
            fh = -fh;
        }

        // Fixed point with 20 fraction bits: the sprite size grows linearly with time; growth 0x100000
        // doubles it after one unit of time.
        long spriteSize = this.size * (0x100000L + (this.time * this.growth >> 20)) >> 20;

        // With the preset values, size 0xA00000 and growth 0x100000 at time 0x80000 give 0xA00000
        // times 1.5, which is 0xF00000.
        r.emit(this.sheet, x, y, fw, fh, this.position, spriteSize, this.centered);
    }

    public void stop() {
        this.finished = true;
        // The range test covers the unregistered value -1 as well as the pool.length value left by
        // a register call that found no slot.
        if (this.poolIndex >= 0 && this.poolIndex < Effect.pool.length) {
            Effect.pool[this.poolIndex] = null;
        }
        // Resetting to -1 lets register place the effect again later.
        this.poolIndex = -1;
    }

    public static void updateAll(long dt) {
        for (int i = 0; i < Effect.activePool.length; ++i) {
            Effect eff = Effect.activePool[i];
            if (eff == null) continue;
            if (eff.finished) {
                Effect.activePool[i] = null;
                continue;
            }
            // Fixed-point step: velocity times dt, with 20 fraction bits dropped.
            eff.position.x += eff.velX * dt >> 20;
            eff.position.y += eff.velY * dt >> 20;
            eff.position.z += eff.velZ * dt >> 20;
        }
    }

    /**
     * The duration 0x80000 is half of growth's one-unit scale, so each preset ends at 1.5 times
     * its starting size.
     */
    public static Effect createLow(Vec3 position) {
        // All three presets share sheet, frame size, duration and sprite size and differ only in the row
        // of frames.
        return Effect.create(NamedCache.getOrCreate("/effects"), lowFrames, 32, 32, 0x80000L, position, 0xA00000L, 0x100000L, false);
    }

    public static Effect createMid(Vec3 position) {
        return Effect.create(NamedCache.getOrCreate("/effects"), midFrames, 32, 32, 0x80000L, position, 0xA00000L, 0x100000L, false);
    }

    public static Effect createHigh(Vec3 position) {
        return Effect.create(NamedCache.getOrCreate("/effects"), highFrames, 32, 32, 0x80000L, position, 0xA00000L, 0x100000L, false);
    }
}
