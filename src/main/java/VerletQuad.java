/**
 * Four-cornered shape tracked at a previous and a current position.
 */
public class VerletQuad {

	// Corner scheme, positions and angles.
	public int state = 0;
	public int managerSlot = -1;
	public Vec2 currPos = new Vec2();
	public Vec2 prevPos = new Vec2();
	public long currAngle;
	public long prevAngle;
	
	// Shape dimensions.
	public long width, height, depth;
	
	// Scratch vectors and corner sets.
	private static Vec2 scratchA = new Vec2();
	private static Vec2 scratchB = new Vec2();
	private static Vec2 scratchC = new Vec2();
	public Vec2[] corners = null;
	public Vec2[] prevCorners = null;
	public Vec2[] currCorners = null;
	public Vec2[] outCorners = null;
	private static Vec2 scratchD = new Vec2();
	private static Vec2 scratchE = new Vec2();
	
	// Bounds cache, recomputed by getBounds() while dirty.
	private boolean dirty = true;
	private int[] bounds = new int[4];
	
	// Corner layout scheme.
	public static final int SCHEME_AABB = 1;
	
	
	/**
	 * Constructor.
	 */
	public VerletQuad(long width, long height, long depth) {
		
		// Allocate rectangular points.
		state = SCHEME_AABB;
		// state must be set before this call, because allocate creates arrays only for SCHEME_AABB
		// and leaves them null for any other scheme.
		allocate(4);
		this.width = width;
		this.height = height;
		this.depth = depth;
		
		placeCorners();
	}
	
	
	/**
	 * Allocate rectangular points.
	 */
	public void allocate(int count) {
		// Each corner set gets its own Vec2 objects so that copyFrom into one set never changes
		// another.
		switch(state) {
			case SCHEME_AABB:
				corners = new Vec2[count];
				prevCorners = new Vec2[count];
				currCorners = new Vec2[count];
				outCorners = new Vec2[count];
				for(int i = 0; i < count; i ++) {
					corners[i] = new Vec2();
					prevCorners[i] = new Vec2();
					currCorners[i] = new Vec2();
					outCorners[i] = new Vec2();
				}
				break;
		}
	}
	
	
	/**
	 * Place the rectangular points from the dimensions.
	 */
	private void placeCorners() {
		switch(state) {
			case SCHEME_AABB:
				// Corners are offsets from the pivot: x spans plus or minus width / 2, y runs from
				// -height up to depth, so a 4 by 6 by 2 shape gives x in -2..2 and y in -6..2.
				corners[0].set(width / 2, -height);
				corners[1].set(-width / 2, -height);
				corners[2].set(-width / 2, depth);
				corners[3].set(width / 2, depth);
				break;
		}
	}
	
	
	/**
	 * Compute the output corners from the given vectors and turn.
	 */
	public void placeRelativeTo(Vec2 otherPivot, Vec2 otherMove, long otherTurn) {
		
		// Offset from the previous position.
		scratchA.copyFrom(prevPos);
		scratchA.subtract(otherPivot);
		
		scratchB.copyFrom(scratchA);
		scratchB.rotate(-otherTurn);
		scratchB.subtract(scratchA);
		
		// Movement between the previous and current position.
		scratchC.copyFrom(currPos);
		scratchC.subtract(prevPos);
		scratchC.subtract(otherMove);
		scratchC.rotate(-otherTurn);
		
		// Transform every corner into outCorners.
		long angle = currAngle - otherTurn;
		int i;
		for (i = 0; i < corners.length; i ++) {
			outCorners[i].copyFrom(corners[i]);
			outCorners[i].rotate(angle);
			outCorners[i].add(prevPos);
			outCorners[i].add(scratchC);	
			outCorners[i].add(scratchB);		
		}
	}
	
	
	/**
	 * Undo all changes to the previous position.
	 */
	public void revert() {
		// Only the current position and angle go back; prevPos and prevAngle stay as they are, and
		// the bounds are marked for recomputation.
		currPos.copyFrom(prevPos);
		currAngle = prevAngle;
		markDirty();
	}
	
	
	/**
	 * Move the point to a new location.
	 */
	public void moveTo(Vec2 v, long angle) {
		// The old current position becomes the previous one, so bounds cover the path between the
		// last two moves.
		prevPos.copyFrom(currPos);
		currPos.copyFrom(v);
		prevAngle = currAngle;
		currAngle = angle;
		markDirty();
	}
	
	
	/**
	 * Place the corners at the previous and at the current position.
	 */
	private void updatePrevCorners() {
		int i;
		if (corners != null) {
			for(i = 0; i < corners.length; i ++)
				prevCorners[i].copyFrom(offsetPoint(corners[i], prevPos, prevAngle));
		}
	}
	private void updateCurrCorners() {
		int i;
		if (corners != null) {
			for(i = 0; i < corners.length; i ++)
				currCorners[i].copyFrom(offsetPoint(corners[i], currPos, currAngle));
		}
	}

	
	/**
	 * Copy current corners out.
	 */
	public void commitCorners() {
		int i;
		for(i = 0; i < outCorners.length; i ++)
			outCorners[i].copyFrom(currCorners[i]);
	}

	
	/**
	 * Rotate a corner and move it to a position. Returns a shared vector.
	 */
	public static Vec2 offsetPoint(Vec2 cornerPivotPoint, Vec2 position, long angle) {
		// scratchD is static and shared by every instance; callers must copy the result before
		// calling again.
		scratchD.copyFrom(cornerPivotPoint);
		scratchD.rotate(angle);
		scratchD.add(position);
		return scratchD;
	}
	
	
	/**
	 * Subtract a vector from a point and rotate the result back. Returns a shared vector.
	 */
	public static Vec2 subtractOffset(Vec2 cornerPivotPoint, Vec2 offset, long angle) {
		// Like offsetPoint, the result lives in one static vector and is overwritten by the next
		// call.
		scratchE.copyFrom(cornerPivotPoint);
		scratchE.subtract(offset);
		scratchE.rotate(-angle);
		return scratchE;
	}
	
	
	/**
	 * Mark the bounds for recomputation.
	 */
	public void markDirty() {
		dirty = true;
	}
	
	
	/**
	 * Return road coordinates occupied by the rectangle.
	 */
	public int[] getBounds() {
		if (dirty) {
			int i;
			// The flag is cleared first; any later moveTo or revert sets it again.
			dirty = false;
			updatePrevCorners();
			updateCurrCorners();
			
			// Grow the bounds over the previous and current corners.
			Vec2[] arr = prevCorners;
			Vec2[] arr2 = currCorners;
			int x, y;
			int x_, y_;
			// Positions carry 20 fractional bits, so a shift by 20 gives the whole cell, padded by
			// one cell on each side. For example, x = 3.5 in fixed point gives cells 2 to 4. The
			// seed reads element 0, so at least one corner is required.
			bounds[0] = (int)(arr[0].xComponent >> 20) - 1;
			bounds[1] = (int)(arr[0].yComponent >> 20) - 1;
			bounds[2] = (int)(arr[0].xComponent >> 20) + 1;
			bounds[3] = (int)(arr[0].yComponent >> 20) + 1;
			for(i = 0; i < arr.length; i ++) {
				x = (int)(arr[i].xComponent >> 20) - 1;
				y = (int)(arr[i].yComponent >> 20) - 1;
				x_ = (int)(arr[i].xComponent >> 20) + 1;
				y_ = (int)(arr[i].yComponent >> 20) + 1;
				
				if (bounds[0] > x)
					bounds[0] = x;
				if (bounds[1] > y)
					bounds[1] = y;
				if (bounds[2] < x_)
					bounds[2] = x_;
				if (bounds[3] < y_)
					bounds[3] = y_;
			}
			// The box spans both the previous and the current corners, so it covers the whole
			// sweep of one move.
			if (arr2 != null) {
				for(i = 0; i < arr2.length; i ++) {
					x = (int)(arr2[i].xComponent >> 20) - 1;
					y = (int)(arr2[i].yComponent >> 20) - 1;
					x_ = (int)(arr2[i].xComponent >> 20) + 1;
					y_ = (int)(arr2[i].yComponent >> 20) + 1;
					
					if (bounds[0] > x)
						bounds[0] = x;
					if (bounds[1] > y)
						bounds[1] = y;
					if (bounds[2] < x_)
						bounds[2] = x_;
					if (bounds[3] < y_)
						bounds[3] = y_;
				}	
			}
		}
		return bounds;
	}
}
