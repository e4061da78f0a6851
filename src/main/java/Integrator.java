/**
 * A vector split along an axis: along holds its part along the axis and
 * across the part across it.
 */
public class Integrator {

	
	// The vector and its two parts.
	public Vec2 vector = new Vec2();
	public Vec2 along = new Vec2();
	public Vec2 across = new Vec2();


	/**
	 * Constructor.
	 */
	public Integrator() {
		reset();
	}
	

	/**
	 * Set to neutral posture.
	 */
	public void reset() {
		vector.set(0, 0);
		along.set(0, 0);
		across.set(0, 0);
	}
	

	/**
	 * Splits vector along the direction of axis.
	 */
	public void split(Vec2 axis) {
		
		// The two parts are calculated here.
		along.copyFrom(vector.project(axis));
		// across is vector minus the new along, taken before vector changes.
		across.copyFrom(vector);
		across.subtract(along);
	}
	
	
	/**
	 * Puts vector back together from its two parts.
	 */
	public void join() {
		// The old vector is discarded, not added to.
		vector.copyFrom(along);
		vector.add(across);		
	}
}
