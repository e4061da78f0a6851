/**
 * One collision found by CollisionManager: the hit fraction of the step, the body it belongs to
 * and the other body, the hit point in first's local frame and the push that separates them.
 */
public class Contact
{
	public long time;
	public VerletQuad first, second;
	public Vec2 position = new Vec2();
	public Vec2 push = new Vec2();
	public boolean valid;

	/**
	 * Keeps this contact's own position and push objects and fills them from o; first and second
	 * are shared, not copied.
	 */
	public void copyFrom(Contact o) { time = o.time; first = o.first; second = o.second; position.copyFrom(o.position); push.copyFrom(o.push); valid = o.valid; }
}
