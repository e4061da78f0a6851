/**
 * A vector (position) split along an axis: velocity holds its part along the axis and
 * acceleration the part across it.
 */
public class Integrator {

	
	// Position, velocity and acceleration.
	public Vec2 position = new Vec2();
	public Vec2 velocity = new Vec2();
	public Vec2 acceleration = new Vec2();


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
		position.set(0, 0);
		velocity.set(0, 0);
		acceleration.set(0, 0);
	}
	

	/**
	 * Splits position along the direction of newPos.
	 */
	public void update(Vec2 newPos) {
		
		// Velocity and acceleration calculated here.
		Vec2 deltaPos = position.project(newPos);
		velocity.copyFrom(deltaPos);
		// Acceleration is position minus the new velocity, taken before position changes.
		acceleration.copyFrom(position);
		acceleration.subtract(velocity);
	}
	
	
	/**
	 * Puts position back together from its two parts.
	 */
	public void integrate() {
		// The old position is discarded, not added to.
		position.copyFrom(velocity);
		position.add(acceleration);		
	}
}
