/**
 * Simulates a car as a two-axle rigid body in 20-bit fixed point, where 1048576 stands for 1.0.
 * The constructor splits the mass between front and rear from a balance value and derives the
 * offset and inertias. drive and brake cut the elapsed time into substeps; each substep builds
 * per-axle velocity states, clamps them against the brake limits, and rebuilds momentum and
 * angularVelocity in applyTireForces before the car is moved and turned. tempLocation and
 * tempDirection keep the state from the start of a call so computeMovement can report the change.
 * The scratch vectors are static and shared by all instances, so steps of different cars must not
 * interleave.
 */
public class CarPhysics {

	public long wheelbase;
	public long trackWidth;
	public long mass;
	public long rearMass;
	public long frontMass;
	public long inertia;
	public long rearInertia;
	public long frontInertia;
	public long cgOffset;
	public int stepMode = 0;
	public int controlMode = 0;
	public Vec2 direction = new Vec2();
	public Vec2 location = new Vec2();
	public Vec2 tempDirection = new Vec2();
	public Vec2 tempLocation = new Vec2();
	public Integrator momentum = new Integrator();
	public long angularVelocity;
	private long brakeLimitFront;
	private long brakeLimitRear;
	private long frictionFactor = 10485L;
	public long rollFactor;
	public long roll;
	private static Vec2 tmpSpeedVec = new Vec2();
	private static Vec2 tmpForceVec = new Vec2();
	private static Integrator tmpStateA = new Integrator();
	private static Vec2 tmpVecC = new Vec2();
	private static Vec2 tmpFrontForce = new Vec2();
	private static Vec2 tmpRearForce = new Vec2();
	private static Vec2 tmpCenterForce = new Vec2();
	private static Vec2 tmpVelLocal = new Vec2();
	private static Integrator tmpStateB = new Integrator();
	private static Integrator tmpStateC = new Integrator();
	private static Vec2 tmpBrakeVec = new Vec2();
	private static Vec2 tmpBrakeVecB = new Vec2();
	private static Integrator tmpStateD = new Integrator();
	private static Integrator tmpStateE = new Integrator();
	private static Integrator tmpStateF = new Integrator();
	private static Integrator tmpStateG = new Integrator();
	private static Vec2 tmpDelta = new Vec2();
	private static Vec2 tmpVecH = new Vec2();
	private static Vec2 outPosA = new Vec2();
	private static Vec2 outPosB = new Vec2();
	private static Vec2 outResult = new Vec2();
	private static Vec2 outOffsetA = new Vec2();
	private static Vec2 outOffsetB = new Vec2();
	private static Vec2 tmpVecU = new Vec2();
	private static Vec2 tmpAccel = new Vec2();
	private static Vec2 tmpAccelOut = new Vec2();

	public long getGripFront() {
		return brakeLimitFront;
	}

	public CarPhysics(long wheelbase, long trackWidth, long mass, long cgBalance) {

		this.wheelbase = wheelbase;
		this.trackWidth = trackWidth;
		this.mass = mass;
		// weightShift is 1.0 divided by cgWeight (2^40 / cgWeight), so cgBalance must stay above
		// -1048576. Example: balance 0 puts all mass at the front with cgOffset 0. Balance 1048576
		// gives weightShift 524288, half the mass at each end and cgOffset of half the wheelbase.
		long cgWeight = 1048576L + cgBalance;
		long weightShift = 1099511627776L / cgWeight;
		this.frontMass = mass * weightShift >> 20;
		this.rearMass = mass - this.frontMass;
		this.cgOffset = (1048576L - weightShift) * wheelbase >> 20;
		this.inertia = this.computeInertia(this.cgOffset);
		long smallInertia = wheelbase * wheelbase >> 20;
		this.rearInertia = this.rearMass * smallInertia >> 20;
		this.frontInertia = this.frontMass * smallInertia >> 20;
	}

	public void setControlMode(int mode) {
		this.controlMode = mode;
	}

	public void setLocation(long x, long y) {
		location.set(x, y);
		tempLocation.copyFrom(location);
	}

	public void setDirection(long x, long y) {
		direction.set(x, y);
		tempDirection.copyFrom(direction);
	}

	public void syncTempLocation() {
		tempLocation.copyFrom(location);
	}

	public void syncTempDirection() {
		tempDirection.copyFrom(direction);
	}

	private long computeInertia(long weightOffset) {
		return (frontMass * (weightOffset * weightOffset >> 20) >> 20) + (rearMass * ((wheelbase - weightOffset) * (wheelbase - weightOffset) >> 20) >> 20);
	}

	public void setRollFactor(long factor) {
		this.rollFactor = factor;
	}

	public void updateRoll() {
		momentum.split(direction);
		tmpSpeedVec.copyFrom(direction);
		tmpSpeedVec.normalize();
		long newRoll = 0L;
		// The sideways momentum, crossed with the unit heading, is scaled by rollFactor over mass
		// and clamped to ±52428, which is about 0.05.
		newRoll = tmpSpeedVec.cross(momentum.across) * rollFactor / mass;
		if (newRoll > 52428L) {
			newRoll = 52428L;
		}

		if (newRoll < -52428L) {
			newRoll = -52428L;
		}

		roll = newRoll;
	}

	public long getRoll() {
		return roll;
	}

	public void setBrakeLimits(long limitFront, long limitRear) {
		brakeLimitFront = limitFront;
		brakeLimitRear = limitRear;
	}

	public void setFrictionFactor(long factor) {
		frictionFactor = factor;
	}

	public void drive(long force, long steeringAngle, long elapsedTime) {
		runDriveSubsteps(force, steeringAngle, elapsedTime);
	}

	private long clampSteer(long x) {
		// 47185920 is 45 << 20, so steering is held to ±45 in the degree units that rotate
		// receives.
		if (x > 47185920L) {
			x = 47185920L;
		}
		if (x < -47185920L) {
			x = -47185920L;
		}
		return x;
	}

	public void fillSteeredDirection(long angle, Vec2 out) {
		out.copyFrom(direction);
		out.rotate(angle);
	}

	public void fillState(Integrator out) {
		out.vector.copyFrom(momentum.vector);
		// 1099511627776 is 2^40, so 2^40 / mass is 1/mass in fixed point and turns momentum into
		// velocity. mass must be non-zero.
		out.vector.scale(1099511627776L / mass);
		out.split(direction);
	}

	public void fillVelocity(Vec2 out) {
		out.copyFrom(direction.perpendicular());
		// The result points across the heading, with a length of angularVelocity times wheelbase
		// over rearInertia.
		out.setLength(angularVelocity * wheelbase / rearInertia);
	}

	public void applyTireForces(Integrator front, Integrator rear, long power) {
		front.split(direction);
		rear.split(direction);
		tmpFrontForce.copyFrom(front.along);
		// Momentum is rebuilt, not accumulated. The along-heading parts are weighted by the
		// opposite end's mass and rear.across by the full mass; front.across feeds only
		// angularVelocity below.
		tmpFrontForce.scale(rearMass);
		tmpRearForce.copyFrom(rear.along);
		tmpRearForce.scale(frontMass);
		tmpCenterForce.copyFrom(rear.across);
		tmpCenterForce.scale(mass);
		momentum.vector.copyFrom(tmpFrontForce);
		momentum.vector.add(tmpRearForce);
		momentum.vector.add(tmpCenterForce);
		// The power argument is the substep. With the default factor 10485 and a step of 104857,
		// friction is 1048576 - 1048 = 1047528, a loss of about 0.1% per substep. The value is
		// floored at zero.
		long friction = 1048576L - (frictionFactor * power >> 20);
		if (friction < 0L) {
			friction = 0L;
		}

		momentum.vector.scale(friction);
		tmpVelLocal.copyFrom(front.across);
		// direction must have a non-zero length and wheelbase must be non-zero. The left shift
		// restores the fixed-point scale before dividing.
		angularVelocity = (direction.cross(tmpVelLocal) * rearInertia / direction.length() << 20) / wheelbase;
	}

	private void applyDrive(long speed, long controlStep, Integrator outState) {
		outState.vector.copyFrom(direction);
		outState.vector.setLength(speed * controlStep / mass);
		outState.split(direction);
	}

	private void limitFrontBrake(Integrator in, long mass, long controlStep) {
		tmpBrakeVec.copyFrom(in.vector);
		long limit = 0L;
		long avail = tmpBrakeVec.length();
		// Each limit is grip times mass, times 9.8 (98/10), times the step, over the mass. The
		// front limit is only a threshold: above the available length the whole vector is
		// cancelled, otherwise a vector of the rear limit's length is applied against it. Unlike
		// the other two limiters, this one replaces in.vector instead of adding to it.
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * controlStep / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * controlStep / mass;
		}

		tmpBrakeVec.setLength(-limit);
		in.vector.copyFrom(tmpBrakeVec);
		in.split(direction);
	}

	private void limitLateralBrake(Integrator in, Vec2 axis, long mass, long controlStep) {
		// Only the part across the axis is limited, and join recombines the parts into vector.
		in.split(axis);
		tmpBrakeVecB.copyFrom(in.across);
		long limit = 0L;
		long avail = tmpBrakeVecB.length();
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * controlStep / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * controlStep / mass;
		}

		tmpBrakeVecB.setLength(-limit);
		in.across.add(tmpBrakeVecB);
		in.join();
	}

	private void limitRearBrake(Integrator in, long mass, long power) {
		tmpBrakeVecB.copyFrom(in.vector);
		long limit = 0L;
		long avail = tmpBrakeVecB.length();
		// Only the whole vector is changed; along and across keep their earlier values.
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * power / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * power / mass;
		}

		tmpBrakeVecB.setLength(-limit);
		in.vector.add(tmpBrakeVecB);
	}

	/**
	 * Splits elapsedTime into substeps of at most 104857 (about 0.1). For example, 262144 (0.25)
	 * runs 0.1, then 0.1, then 0.05. A time of zero or less runs no substep, but the roll
	 * is still updated.
	 */
	private void runDriveSubsteps(long force, long steeringAngle, long elapsedTime) {
		stepMode = 1;
		syncTempLocation();
		syncTempDirection();
		long angle = clampSteer(steeringAngle);
		// The temp copies are taken before stepping, so computeMovement can compare the new state
		// with the state at the start of the call.
		long step = 104857L;
		while (elapsedTime > 0L) {
			step = Math.min(104857L, elapsedTime);
			elapsedTime -= step;
			applyDriveForces(force, angle, step);
			stepRear(step);
		}

		updateRoll();
	}

	public void applyDriveForces(long force, long angle, long step) {
		fillSteeredDirection(angle, tmpForceVec);
		fillState(tmpStateA);
		fillVelocity(tmpVecC);
		applyDrive(force, step, tmpStateC);
		// tmpStateE is the velocity across the heading minus the drive change, limited with
		// frontMass. Its along part joins tmpStateF, which is limited across the steered direction
		// with rearMass, and its whole vector is added to tmpStateG.
		tmpStateE.vector.copyFrom(tmpStateA.vector);
		tmpStateE.split(direction);
		tmpStateE.vector.copyFrom(tmpStateE.across);
		tmpStateE.vector.subtract(tmpStateC.vector);
		limitFrontBrake(tmpStateE, frontMass, step);
		tmpStateF.vector.copyFrom(tmpStateA.along);
		tmpStateF.vector.add(tmpVecC);
		tmpStateF.vector.add(tmpStateE.along);
		limitLateralBrake(tmpStateF, tmpForceVec, rearMass, step);
		tmpStateG.vector.copyFrom(tmpStateA.vector);
		tmpStateG.vector.add(tmpStateE.vector);
		applyTireForces(tmpStateF, tmpStateG, step);
	}

	public void updateLocation(long step) {
		tmpDelta.copyFrom(momentum.vector);
		tmpDelta.scale(step);
		// The position moves by momentum times the step times 1/mass, which is the velocity over
		// one substep.
		tmpDelta.scale(1099511627776L / mass);
		location.add(tmpDelta);
	}

	public void updateHeading(long delta, long inertia) {
		long diff = 0L;
		// The turn is angularVelocity times the substep over the inertia the caller passes:
		// rearInertia when driving, frontInertia when braking. That inertia must be non-zero.
		diff = angularVelocity * delta / inertia;
		// radians to degrees in 20-bit fixed point (3294198 = pi << 20)
		direction.rotate((diff * 180L << 20) / 3294198L);
	}

	public void stepRear(long step) {
		updateLocation(step);
		updateHeading(step, rearInertia);
	}

	public void brake(long steerAngle, long elapsedTime) {
		// Uses the same substep scheme as runDriveSubsteps, but with stepMode 2, no drive force,
		// and a front-inertia turn.
		stepMode = 2;
		syncTempLocation();
		syncTempDirection();
		long clamped = clampSteer(steerAngle);
		long step = 104857L;
		while (elapsedTime > 0L) {
			step = Math.min(104857L, elapsedTime);
			elapsedTime -= step;
			applyBrakeForces(clamped, step);
			stepFront(step);
		}

		updateRoll();
	}

	public void applyBrakeForces(long steerAngle, long step) {
		fillSteeredDirection(steerAngle, tmpForceVec);
		fillState(tmpStateA);
		fillVelocity(tmpVecC);
		tmpStateF.vector.copyFrom(tmpStateA.along);
		tmpStateF.vector.add(tmpVecC);
		// Each axle state is limited twice with half the substep: first across an axis, then along
		// its whole vector.
		limitLateralBrake(tmpStateF, tmpForceVec, rearMass, step / 2L);
		limitRearBrake(tmpStateF, rearMass, step / 2L);
		tmpStateG.vector.copyFrom(tmpStateA.vector);
		limitLateralBrake(tmpStateG, this.direction, frontMass, step / 2L);
		limitRearBrake(tmpStateG, frontMass, step / 2L);
		applyTireForces(tmpStateF, tmpStateG, step);
	}

	public void stepFront(long step) {
		updateLocation(step);
		updateHeading(step, frontInertia);
	}

	public Vec2 computeMovement(boolean invert) {
		// The tracked corner is half a wheelbase ahead when invert is set, and behind otherwise.
		// It then moves half a track width to a side chosen by the sign of angularVelocity. The
		// result is a shared static vector that the next call overwrites.
		outPosA.copyFrom(direction);
		outPosB.copyFrom(tempDirection);
		if (invert) {
			outPosA.setLength(wheelbase >> 1);
			outPosB.setLength(wheelbase >> 1);
		} else {
			outPosA.setLength(-wheelbase >> 1);
			outPosB.setLength(-wheelbase >> 1);
		}

		outOffsetA.copyFrom(direction.perpendicular());
		outOffsetB.copyFrom(tempDirection.perpendicular());
		outOffsetA.setLength(trackWidth >> 1);
		outOffsetB.setLength(trackWidth >> 1);
		if (angularVelocity > 0L) {
			outPosA.subtract(outOffsetA);
			outPosB.subtract(outOffsetB);
		} else {
			outPosA.add(outOffsetA);
			outPosB.add(outOffsetB);
		}

		outResult.copyFrom(location);
		outResult.subtract(tempLocation);
		outResult.add(outPosA);
		outResult.subtract(outPosB);
		return outResult;
	}

	public long getSignedSpeed() {
		tmpAccel.copyFrom(momentum.vector);
		tmpAccel.scale(1099511627776L / mass);
		long magnitude = tmpAccel.length();
		// Returns a negative value when momentum points against the heading.
		return momentum.vector.dot(direction) < 0L ? -magnitude : magnitude;
	}

	public Vec2 getVelocity() {
		tmpAccelOut.copyFrom(momentum.vector);
		tmpAccelOut.scale(1099511627776L / mass);
		return tmpAccelOut;
	}

	public void adjustSpeed(long load) {
		// load times 9.8 is taken off the squared speed. Example: speed 3.0 and load 0.5 give 9.0
		// - 4.9 and a new speed of about 2.02; a squared speed within the limit gives 0.
		long limit = load * 98L / 10L;
		tmpAccel.copyFrom(momentum.vector);
		tmpAccel.scale(1099511627776L / mass);
		long accel = tmpAccel.length();
		long excess = (accel * accel >> 20) - limit;
		if (excess < 0L) {
			excess = 0L;
		}

		long mag = MathUtil.sqrt(excess << 20) * mass >> 20;
		momentum.vector.setLength(mag);
	}

	public void addImpulse(Vec2 force) {
		// The force is added to momentum as it is, so callers pass momentum units, not velocity.
		momentum.vector.add(force);
	}
}
