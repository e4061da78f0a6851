/**
 * Holds up to 64 quad bodies in a slot array. Each detectCollisions pass finds pairs whose integer
 * bounds overlap, then runs a swept corner-against-edge test in 20-bit fixed point to find the
 * earliest hit fraction. solvePair picks the test from the OR of the two bodies' state bits. Each
 * hit is copied into a reusable Contact pool that resetContacts empties at the start of every
 * pass, and findContact later searches that pool. Static scratch vectors, shared by all instances,
 * hold intermediate values.
 */
public class CollisionManager
{
	public static boolean enabled = false;
	private VerletQuad[] bodies = new VerletQuad[64];
	private int bodyCount = 0;
	/**
	 * Pool of Contact objects reused from pass to pass, with one slot per body slot; once every
	 * slot is in use, further contacts are dropped.
	 */
	private Contact[] contacts = new Contact[bodies.length];
	/**
	 * recordContact always takes the lowest free slot, so the used slots stay a prefix, which
	 * findContact relies on when it stops at the first unused one.
	 */
	private boolean[] contactUsed = new boolean[contacts.length];
	private int contactCount = 0;
	
	private static Vec2 scratchA = new Vec2();
	private static Vec2 scratchB = new Vec2();
	private static Vec2 scratchC = new Vec2();
	private static Vec2 scratchD = new Vec2();
	private static Vec2 scratchE = new Vec2();
	private static Vec2 scratchF = new Vec2();
	private static Vec2 scratchG = new Vec2();
	private static Vec2 scratchH = new Vec2();
	private static Vec2 scratchI = new Vec2();
	private static Vec2 scratchJ = new Vec2();
	private static Vec2 scratchK = new Vec2();
	private static Vec2 scratchL = new Vec2();
	private static Vec2 scratchM = new Vec2();
	private static Vec2 scratchN = new Vec2();
	private static Vec2 scratchO = new Vec2();
	private static Vec2 scratchP = new Vec2();
	private static Vec2 scratchQ = new Vec2();
	
	public void addBody(VerletQuad body)
	{
		// A body whose managerSlot is already set is taken to be registered, so adding it twice
		// does nothing.
		if (body.managerSlot >= 0) return;
		
		// The search starts at bodyCount, not 0, so slots below it are not reused; on an empty
		// manager the first body takes slot 0 and bodyCount becomes 1. With all slots full, the
		// body is not stored and its managerSlot is unchanged.
		for (int i = bodyCount; i < bodies.length; ++i)
		{
			if (bodies[i] != null) continue;
			
			bodies[i] = body;
			body.managerSlot = i;
			bodyCount = i + 1;
			
			return;
		}
	}
	
	public void clear()
	{
		for (int i = 0; i < bodies.length; ++i)
		{
			if (bodies[i] != null)
			{
				// Resetting managerSlot lets the same body be added again after a clear.
				bodies[i].managerSlot = -1;
				bodies[i] = null;
			}
		}
		bodyCount = 0;
	}
	
	/**
	 * The pooled Contact is created lazily on the first use of a slot and overwritten by copyFrom,
	 * so the caller's object is not kept.
	 */
	private void recordContact(Contact contact)
	{
		if (contact == null) return;
		
		int length = contacts.length;
		
		for (int i = 0; i < length; ++i)
		{
			Contact candidate = contacts[i];
			
			if (contactUsed[i]) continue;
			
			contactUsed[i] = true;
			++contactCount;
			
			if (candidate == null)
			{
				candidate = contacts[i] = new Contact();
			}
			candidate.copyFrom(contact);
			
			return;
		}
	}

	private void resetContacts()
	{
		int length = contacts.length;
		
		for (int i = 0; i < length; ++i)
		{
			contactUsed[i] = false;
		}
		
		contactCount = 0;
	}
	
	/**
	 * Among used slots whose first body matches, keeps the smallest time; on ties the
	 * earlier-recorded contact wins, and null comes back when nothing matches.
	 */
	public Contact findContact(VerletQuad body)
	{
		Contact best = null;
		int length = contacts.length;
		
		for (int i = 0; i < length; ++i)
		{
			if (!contactUsed[i]) break;
			Contact candidate = contacts[i];
			
			if (candidate.first != body) continue;
			if ((best == null) || (best.time > candidate.time)) best = candidate;
		}
		
		return best;
	}
	
	public void detectCollisions()
	{
		resetContacts();
		int length = bodies.length;
		
		for (int i = 0; i < length - 1; ++i)
		{
			VerletQuad bodyI = bodies[i];
			
			if (bodyI == null) return;
			
			int[] boxA = bodyI.getBounds();
			for (int j = i + 1; j < length; ++j)
			{
				VerletQuad bodyJ = bodies[j];
				if (bodyJ == null) break;
				int[] boxB = bodyJ.getBounds();
				
				// Bounds are read as min x, min y, max x, max y; the strict comparisons let boxes
				// that only touch along an edge reach the solvers.
				if ((boxA[0] > boxB[2]) || (boxA[2] < boxB[0])) continue;
				if ((boxA[1] > boxB[3]) || (boxA[3] < boxB[1])) continue;
				
				solvePair(bodyI, bodyJ);
				solvePair(bodyJ, bodyI);
			}
		}
	}

	public boolean hasContacts()
	{
		return contactCount > 0;
	}
	
	public void solvePair(VerletQuad first, VerletQuad second)
	{
		int mask = first.state | second.state;
		
		// States 1 and 2 give mask 3; mask 1 needs both states to be 0 or 1 with at least one set.
		// Other combinations, such as two states of 0, record nothing.
		if (mask == 3)
		{
			solveOneSided(first, second);
		}
		else if (mask == 1)
		{
			solveBounce(first, second);
		}
	}
	
	private void solveBounce(VerletQuad first, VerletQuad second)
	{
		VerletQuad bodyA = first;
		VerletQuad bodyB = second;
		
		scratchA.copyFrom(bodyB.currPos);
		scratchA.subtract(bodyB.prevPos);
		long turn = bodyB.currAngle - bodyB.prevAngle;
		
		bodyA.placeRelativeTo(bodyB.prevPos, scratchA, turn);
		
		Vec2[] outCorners = bodyA.outCorners;
		Vec2[] currCorners = bodyA.currCorners;
		Vec2[] prevCorners = bodyA.prevCorners;
		Vec2[] corners = bodyA.corners;
		Vec2[] otherPrevCorners = bodyB.prevCorners;
		// 2^40 is above the largest accepted fraction 2^20, so the first valid hit replaces it,
		// and the check after the loops can tell when nothing hit.
		long bestTime = 1L<<40;
		Contact contactB = new Contact();
		Contact contactA = new Contact();
		int length = outCorners.length;
		
		// Each corner of A is swept from its prevCorners point to its outCorners point against B's
		// previous outline.
		for (int ia = 0; ia < length; ++ia)
		{
			// test against every edge of the other body, wrapping back to the first corner
			for (int ib = 0; ib < length; ++ib)
			{
				// With four corners the edges are 0-1, 1-2, 2-3 and 3-0.
				int next = ib;
				int cur = next++;
				
				if (next >= length) next = 0;
				
				long t = intersectEdge(otherPrevCorners[cur], otherPrevCorners[next], outCorners[ia], prevCorners[ia], scratchB, scratchC);
				
				if ((t < 0L) || (t > 1L<<20L)) continue;
				if (t >= bestTime) continue;
				bestTime = t;
				
				contactB.time = t;
				contactB.first = bodyB;
				contactB.second = bodyA;
				// B's contact point is the hit position passed through subtractOffset with B's
				// previous position and angle; A's is the corner that hit.
				contactB.position.copyFrom(VerletQuad.subtractOffset(scratchB, bodyB.prevPos, bodyB.prevAngle));
				contactB.valid = false;
				
				contactA.time = t;
				contactA.first = bodyA;
				contactA.second = bodyB;
				
				contactA.position.copyFrom(corners[ia]);
				contactA.valid = true;
				computePush(ia, t, bodyA, scratchC, contactA.push, turn);
				
				contactB.push.copyFrom(contactA.push);
				contactB.push.negate();
			}
		}
		
		// The contact for B is recorded before the one for A; B's is stored with valid false and
		// the opposite push.
		if ((bestTime < 0L) || (bestTime > 1L<<20L)) return;
		
		recordContact(contactB);
		recordContact(contactA);
	}
	
	private void solveOneSided(VerletQuad first, VerletQuad second)
	{
		VerletQuad bodyA, bodyB;
		
		// bodyA is the body with bit 2 set, whose edge is tested; bodyB's corners are swept.
		if ((first.state & 2) != 0)
		{
			bodyA = first;
			bodyB = second;
		}
		else
		{
			bodyB = first;
			bodyA = second;
		}
		
		bodyB.commitCorners();
		Vec2[] outCorners = bodyB.outCorners;
		Vec2[] currCorners = bodyB.currCorners;
		Vec2[] prevCorners = bodyB.prevCorners;
		Vec2[] corners = bodyB.corners;
		Vec2[] otherPrevCorners = bodyA.prevCorners;
		long bestTime = 1L<<40;
		Contact contactA = new Contact();
		int length = outCorners.length;
		
		for (int ia = 0; ia < length; ++ia)
		{
			// Only the edge from corner 0 to corner 1 of bodyA is tested.
			long t = intersectEdge(otherPrevCorners[0], otherPrevCorners[1], outCorners[ia], prevCorners[ia], scratchG, scratchH);
			
			if ((t < 0L) || (t > 1L<<20L)) continue;
			if (t >= bestTime) continue;
			bestTime = t;
			
			contactA.time = t;
			contactA.first = bodyB;
			contactA.second = bodyA;
			contactA.position.copyFrom(corners[ia]);
			contactA.valid = true;
			// turn is 0, so the impulse term in computePush drops out.
			computePush(ia, t, bodyB, scratchH, contactA.push, 0L);
		}
		
		if ((bestTime < 0L) || (bestTime > 1L<<20L)) return;

		recordContact(contactA);
	}
	
	// Intersects the path posB -> posA with the edge start -> end (20-bit fixed point).
	// Returns the fraction along the path, or -1.0 when there is no hit.
	private long intersectEdge(Vec2 start, Vec2 end, Vec2 posA, Vec2 posB, Vec2 outPos, Vec2 outNormal)
	{
		scratchK.copyFrom(end);
		scratchK.subtract(start);
		// The length is taken before normalizing; it later turns the distance along the edge into
		// a fraction of the edge.
		long len = scratchK.length();
		scratchK.normalize();
		outNormal.copyFrom(scratchK.perpendicular());
		
		scratchL.copyFrom(posA);
		scratchL.subtract(start);
		// A posA on the positive cross-product side of the edge gives an immediate miss, so only
		// crossings toward one side count; outNormal is already written even then.
		if (scratchL.cross(scratchK) > 0L) return -(1L<<20L);
		
		scratchM.copyFrom(posA);
		scratchM.subtract(posB);
		scratchN.copyFrom(start);
		scratchN.subtract(posB);
		long dotM = scratchM.dot(outNormal);
		long dotN = scratchN.dot(outNormal);
		// ratio is where the path meets the edge's line, as a fixed-point fraction of the path;
		// dotN 1 and dotM 4 give 262144, a quarter, and dotM 0 (path parallel to the edge) is a
		// miss.
		long ratio = dotM != 0 ? ((dotN<<20L) / dotM) : (-1L<<20L);
		
		if ((ratio < 0L) || (ratio > 1L<<20L)) return -(1L<<20L);
		
		scratchO.copyFrom(scratchM);
		scratchO.scale(ratio);
		scratchO.add(posB);
		scratchP.copyFrom(scratchO);
		scratchP.subtract(start);
		long dotP = scratchP.dot(scratchK);
		// ratio2 is the hit point's distance along the edge over the edge length; outside 0 to
		// 1.0, the path passes beyond an end of the edge.
		long ratio2 = len != 0 ? (dotP<<20L) / len : (-1L<<20L);
		
		if ((ratio2 < 0L) || (ratio2 > 1L<<20L)) return -(1L<<20L);
		
		outPos.copyFrom(scratchO);
		return ratio;
	}
	
	private void computePush(int index, long t, VerletQuad body, Vec2 edgeNormal, Vec2 push, long turn)
	{
		push.copyFrom(body.outCorners[index]);
		push.subtract(body.prevCorners[index]);
		
		scratchQ.copyFrom(edgeNormal);
		// turn*t is shifted right by 20 to bring the result back to fixed-point scale.
		scratchQ.rotate((turn * t)>>20L);
		// Keeps only the corner's motion along the rotated normal, scaled by the negated remaining
		// fraction 1.0 minus t; a hit at t 262144 keeps three quarters of it, reversed.
		push.copyFrom(push.project(scratchQ));
		push.scale(-((1L<<20L) - t));
	}
}
