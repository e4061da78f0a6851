/**
 * Car dynamics in 20-bit fixed point, where 1048576 = 1.0. Products are shifted right by 20 to
 * stay in that scale. The static temporaries make this class unsafe to use from more than one
 * thread at a time.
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
	public Vec2 position = new Vec2();
	public Vec2 velocity = new Vec2();
	public Vec2 tempPosition = new Vec2();
	public Vec2 tempVelocity = new Vec2();
	public Integrator chassisState = new Integrator();
	public long angularVelocity;
	private long brakeLimitFront;
	private long brakeLimitRear;
	private long frictionFactor = 10485L;
	public long steerAngle;
	public long steerTorque;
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
		// The front share of the mass is 1/(1+cgBalance). For example, cgBalance = 1048576 (1.0)
		// gives weightShift = 524288 (0.5), so the front and rear masses are equal and cgOffset =
		// wheelbase/2.
		long cgWeight = 1048576L + cgBalance;
		// 2^40 divided by a 2^20-scaled value gives a 2^20-scaled reciprocal. A cgBalance of
		// -1048576 makes this a division by zero.
		long weightShift = 1099511627776L / cgWeight;
		this.frontMass = mass * weightShift >> 20;
		this.rearMass = mass - this.frontMass;
		this.cgOffset = (1048576L - weightShift) * wheelbase >> 20;
		this.inertia = this.computeInertia(this.cgOffset);
		// wheelbase² in fixed point. The per-axle inertias below use this, not the cgOffset-based
		// inertia.
		long smallInertia = wheelbase * wheelbase >> 20;
		this.rearInertia = this.rearMass * smallInertia >> 20;
		this.frontInertia = this.frontMass * smallInertia >> 20;
	}

	public void setControlMode(int mode) {
		this.controlMode = mode;
	}

	public void setTraction(long force, long direction) {
		velocity.set(force, direction);
		tempVelocity.copyFrom(velocity);
	}

	public void updateBrakeLights(long delta, long physStep) {
		position.set(delta, physStep);
		tempPosition.copyFrom(position);
	}

	public void syncTempVelocity() {
		tempVelocity.copyFrom(velocity);
	}

	public void syncTempPosition() {
		tempPosition.copyFrom(position);
	}

	private long computeInertia(long weightOffset) {
		return (frontMass * (weightOffset * weightOffset >> 20) >> 20) + (rearMass * ((wheelbase - weightOffset) * (wheelbase - weightOffset) >> 20) >> 20);
	}

	public void setSteerAngle(long angle) {
		this.steerAngle = angle;
	}

	public void updateSteerTorque() {
		chassisState.update(position);
		tmpSpeedVec.copyFrom(position);
		tmpSpeedVec.normalize();
		long torque = 0L;
		// Clamped to ±52428, which is about ±0.05 in fixed point.
		torque = tmpSpeedVec.cross(chassisState.acceleration) * steerAngle / mass;
		if (torque > 52428L) {
			torque = 52428L;
		}

		if (torque < -52428L) {
			torque = -52428L;
		}

		steerTorque = torque;
	}

	public long getSteerTorque() {
		return steerTorque;
	}

	public void setBrakeLimits(long limitFront, long limitRear) {
		brakeLimitFront = limitFront;
		brakeLimitRear = limitRear;
	}

	public void setFrictionFactor(long factor) {
		frictionFactor = factor;
	}

	public void brake(long force, long steeringAngle, long elapsedTime) {
		runBrakeSubsteps(force, steeringAngle, elapsedTime);
	}

	private long clampForce(long x) {
		// Clamped to ±45.0 in fixed point (45 << 20).
		if (x > 47185920L) {
			x = 47185920L;
		}
		if (x < -47185920L) {
			x = -47185920L;
		}
		return x;
	}

	public void fillPositionVector(long time, Vec2 out) {
		out.copyFrom(position);
		out.rotate(time);
	}

	public void fillState(Integrator out) {
		out.position.copyFrom(chassisState.position);
		// Multiplying by 2^40/mass turns the momentum into a velocity.
		out.position.scale(1099511627776L / mass);
		out.update(position);
	}

	public void fillVelocity(Vec2 out) {
		out.copyFrom(position.perpendicular());
		// rearInertia must be non-zero here.
		out.setLength(angularVelocity * wheelbase / rearInertia);
	}

	public void applyTireForces(Integrator front, Integrator rear, long power) {
		front.update(position);
		rear.update(position);
		tmpFrontForce.copyFrom(front.velocity);
		tmpFrontForce.scale(rearMass);
		tmpRearForce.copyFrom(rear.velocity);
		tmpRearForce.scale(frontMass);
		tmpCenterForce.copyFrom(rear.acceleration);
		tmpCenterForce.scale(mass);
		chassisState.position.copyFrom(tmpFrontForce);
		chassisState.position.add(tmpRearForce);
		chassisState.position.add(tmpCenterForce);
		// Damping is 1 - frictionFactor·power. It is floored at 0, so a large step never reverses
		// the force.
		long friction = 1048576L - (frictionFactor * power >> 20);
		if (friction < 0L) {
			friction = 0L;
		}

		chassisState.position.scale(friction);
		tmpVelLocal.copyFrom(front.acceleration);
		// position must have a non-zero length and wheelbase must be non-zero. The left shift
		// restores the fixed-point scale before dividing.
		angularVelocity = (position.cross(tmpVelLocal) * rearInertia / position.length() << 20) / wheelbase;
	}

	private void applyDrive(long speed, long controlStep, Integrator outState) {
		outState.position.copyFrom(position);
		outState.position.setLength(speed * controlStep / mass);
		outState.update(position);
	}

	private void limitFrontBrake(Integrator in, long mass, long controlStep) {
		tmpBrakeVec.copyFrom(in.position);
		long limit = 0L;
		long avail = tmpBrakeVec.length();
		// Scales by 9.8. When the front cap exceeds the length available, the whole length is
		// removed. Otherwise the rear cap is used. The limit is applied opposite to the vector.
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * controlStep / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * controlStep / mass;
		}

		tmpBrakeVec.setLength(-limit);
		in.position.copyFrom(tmpBrakeVec);
		in.update(position);
	}

	private void limitLateralBrake(Integrator in, Vec2 position, long mass, long controlStep) {
		in.update(position);
		tmpBrakeVecB.copyFrom(in.acceleration);
		long limit = 0L;
		long avail = tmpBrakeVecB.length();
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * controlStep / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * controlStep / mass;
		}

		tmpBrakeVecB.setLength(-limit);
		in.acceleration.add(tmpBrakeVecB);
		in.integrate();
	}

	private void limitRearBrake(Integrator in, long mass, long power) {
		tmpBrakeVecB.copyFrom(in.position);
		long limit = 0L;
		long avail = tmpBrakeVecB.length();
		if ((brakeLimitFront * mass >> 20) * 98L / 10L * power / mass > avail) {
			limit = avail;
		} else {
			limit = (brakeLimitRear * mass >> 20) * 98L / 10L * power / mass;
		}

		tmpBrakeVecB.setLength(-limit);
		in.position.add(tmpBrakeVecB);
	}

	/**
	 * Splits elapsedTime into substeps of at most 104857 (about 0.1). For example, 262144 (0.25)
	 * runs 0.1, then 0.1, then 0.05. A time of zero or less runs no substep, but the steer torque
	 * is still updated.
	 */
	private void runBrakeSubsteps(long force, long steeringAngle, long elapsedTime) {
		stepMode = 1;
		syncTempVelocity();
		syncTempPosition();
		long angle = clampForce(steeringAngle);
		// The temp copies are taken before stepping, so computeOutput can compare the new state
		// with the state at the start of the call.
		long step = 104857L;
		while (elapsedTime > 0L) {
			step = Math.min(104857L, elapsedTime);
			elapsedTime -= step;
			applyBrakeForces(force, angle, step);
			stepRear(step);
		}

		updateSteerTorque();
	}

	public void applyBrakeForces(long force, long angle, long step) {
		fillPositionVector(angle, tmpForceVec);
		fillState(tmpStateA);
		fillVelocity(tmpVecC);
		applyDrive(force, step, tmpStateC);
		tmpStateE.position.copyFrom(tmpStateA.position);
		tmpStateE.update(position);
		tmpStateE.position.copyFrom(tmpStateE.acceleration);
		tmpStateE.position.subtract(tmpStateC.position);
		limitFrontBrake(tmpStateE, frontMass, step);
		tmpStateF.position.copyFrom(tmpStateA.velocity);
		tmpStateF.position.add(tmpVecC);
		tmpStateF.position.add(tmpStateE.velocity);
		limitLateralBrake(tmpStateF, tmpForceVec, rearMass, step);
		tmpStateG.position.copyFrom(tmpStateA.position);
		tmpStateG.position.add(tmpStateE.position);
		applyTireForces(tmpStateF, tmpStateG, step);
	}

	public void updateVelocity(long step) {
		tmpDelta.copyFrom(chassisState.position);
		tmpDelta.scale(step);
		tmpDelta.scale(1099511627776L / mass);
		velocity.add(tmpDelta);
	}

	public void updateHeading(long delta, long inertia) {
		long diff = 0L;
		diff = angularVelocity * delta / inertia;
		// radians to degrees in 20-bit fixed point (3294198 = pi << 20)
		position.rotate((diff * 180L << 20) / 3294198L);
	}

	public void stepRear(long step) {
		updateVelocity(step);
		updateHeading(step, rearInertia);
	}

	public void drive(long torque, long elapsedTime) {
		stepMode = 2;
		syncTempVelocity();
		syncTempPosition();
		long clamped = clampForce(torque);
		long step = 104857L;
		while (elapsedTime > 0L) {
			step = Math.min(104857L, elapsedTime);
			elapsedTime -= step;
			applyDriveForces(clamped, step);
			stepFront(step);
		}

		updateSteerTorque();
	}

	public void applyDriveForces(long torque, long step) {
		fillPositionVector(torque, tmpForceVec);
		fillState(tmpStateA);
		fillVelocity(tmpVecC);
		tmpStateF.position.copyFrom(tmpStateA.velocity);
		tmpStateF.position.add(tmpVecC);
		// The lateral and rear limits each use half a step for both the rear and front states.
		limitLateralBrake(tmpStateF, tmpForceVec, rearMass, step / 2L);
		limitRearBrake(tmpStateF, rearMass, step / 2L);
		tmpStateG.position.copyFrom(tmpStateA.position);
		limitLateralBrake(tmpStateG, this.position, frontMass, step / 2L);
		limitRearBrake(tmpStateG, frontMass, step / 2L);
		applyTireForces(tmpStateF, tmpStateG, step);
	}

	public void stepFront(long step) {
		updateVelocity(step);
		updateHeading(step, frontInertia);
	}

	public Vec2 computeOutput(boolean invert) {
		outPosA.copyFrom(position);
		outPosB.copyFrom(tempPosition);
		if (invert) {
			outPosA.setLength(wheelbase >> 1);
			outPosB.setLength(wheelbase >> 1);
		} else {
			outPosA.setLength(-wheelbase >> 1);
			outPosB.setLength(-wheelbase >> 1);
		}

		outOffsetA.copyFrom(position.perpendicular());
		outOffsetB.copyFrom(tempPosition.perpendicular());
		outOffsetA.setLength(trackWidth >> 1);
		outOffsetB.setLength(trackWidth >> 1);
		// Picks the wheel on the side given by the sign of the spin. Zero spin falls to the add
		// branch.
		if (angularVelocity > 0L) {
			outPosA.subtract(outOffsetA);
			outPosB.subtract(outOffsetB);
		} else {
			outPosA.add(outOffsetA);
			outPosB.add(outOffsetB);
		}

		// Returns a shared static vector. It is overwritten by the next call.
		outResult.copyFrom(velocity);
		outResult.subtract(tempVelocity);
		outResult.add(outPosA);
		outResult.subtract(outPosB);
		return outResult;
	}

	public long getSignedSpeed() {
		tmpAccel.copyFrom(chassisState.position);
		tmpAccel.scale(1099511627776L / mass);
		long magnitude = tmpAccel.length();
		return chassisState.position.dot(position) < 0L ? -magnitude : magnitude;
	}

	public Vec2 getTireVector() {
		tmpAccelOut.copyFrom(chassisState.position);
		tmpAccelOut.scale(1099511627776L / mass);
		return tmpAccelOut;
	}

	public void adjustSpeed(long load) {
		long limit = load * 98L / 10L;
		tmpAccel.copyFrom(chassisState.position);
		tmpAccel.scale(1099511627776L / mass);
		long accel = tmpAccel.length();
		// Only the part of accel² above load·9.8 is kept. Below the limit the momentum is set to
		// length 0.
		long excess = (accel * accel >> 20) - limit;
		if (excess < 0L) {
			excess = 0L;
		}

		long mag = MathUtil.sqrt(excess << 20) * mass >> 20;
		chassisState.position.setLength(mag);
	}

	public void addTireForce(Vec2 force) {
		chassisState.position.add(force);
	}
}
