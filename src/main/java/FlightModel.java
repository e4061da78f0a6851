/**
 * Places and animates one object whose behaviour is picked by kind. spawn sets kind before load,
 * load positions the object from config values and loads its models, and tick dispatches to the
 * matching update every frame. Each update adds its models to the world once and shows them only
 * while near is set. Kind 3 launches the object away from the player car and then removes it, kind
 * 4 registers a collision quad, kind 5 may add bonus time, and kind 6 spins a second model.
 */
public class FlightModel extends PhysicsBody {
  /**
   * Indexed by kind; each entry is a config key whose value names the model or its textures.
   */
  public static String[] modelNames = new String[7];
  public static String[] textureNames = new String[7];
  /**
   * For kind 3, state 0 waits for the car, 1 flies and 2 removes the sprite; kind 6 acts only in
   * state 0.
   */
  public int motionState = 0;
  public Model3D mainModel;
  public Model3D spinModel;
  private Vec3 offset = new Vec3();
  private long spinAngle = 0;
  private long spinRate = 1 << 19;
  private boolean attached = false;
  private static Vec2 offsetFromPlayer = new Vec2();
  private Vec3 velocity = new Vec3();
  private long elapsed;
  public VerletQuad collisionBox;
  private long width;
  private long height;
  private long gateDistance = -1;
  private long bonusTime;
  private boolean wasNear = true;

  /**
   * kind picks the behaviour, from 3 to 6; other values load no models and do nothing on
   * tick.
   */
  public void load(ConfigFile config, int[] position, int[] rotation, Vec3 defaultPos) {
    applyConfig(position, rotation, defaultPos);
    // applyConfig has already set the position, which loadTimeGate needs for its track projection.
    switch (kind) {
      case 3:
        loadKnockable(config);
        break;
      case 4:
        loadObstacle(config);
        break;
      case 5:
        loadTimeGate(config);
        break;
      case 6:
        loadSpinner(config);
        break;
    }
    // When no world was set, the race screen's world is used so attachModels can attach models.
    if (world == null) { world = RaceScreen.instance.world; }
  }

  public void tick(long delta) {
    switch (kind) {
      case 3:
        updateKnockable(delta);
        break;
      case 4:
        updateObstacle(delta);
        break;
      case 5:
        updateTimeGate(delta);
        break;
      case 6:
        updateSpinner(delta);
        break;
    }
  }

  /**
   * The type is stored as kind before load, because load switches on it.
   */
  public static void spawn(ConfigFile config, int type, int subType, int[] position, int[] rotation, Vec3 defaultPos) {
    FlightModel sprite = new FlightModel();
    sprite.subType = subType;
    sprite.kind = type;
    sprite.load(config, position, rotation, defaultPos);
    RaceScreen.instance.addSprite(sprite);
  }

  public void loadSpinner(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
    mainModel.root = new Transform();
    spinModel = new Model3D("/mtl01", textures[0]);
    spinModel.root = new Transform();
  }

  private void updateSpinner(long delta) {
    attachModels();
    syncModels();
    if (!near) return;
    updateSpin(delta);
  }

  private void updateSpin(long delta) {
    switch (motionState) {
      case 0:
        if (spinModel != null) {
          mainModel.root.setIdentity();
          mainModel.root.rotateX(pitch);
          mainModel.root.rotateY(yaw);
          mainModel.position.copyFrom(position);
          // The spinModel is placed at a fixed offset run through the main model's current rotation.
          offset.set(5762973L, 941744979L, -1330118656L);
          mainModel.root.transformVector(offset);
          spinModel.position.copyFrom(position);
          spinModel.position.add(offset);
          spinModel.root.setIdentity();
          // With spinRate 1<<19 and a delta of 1<<20, spinAngle gains 1<<19.
          spinAngle += (spinRate * delta) >> 20L;
          spinModel.root.rotateZ(spinAngle);
          spinModel.root.multiply(mainModel.root);
        }
        break;
    }
  }

  public void applyConfig(int[] position, int[] rotation, Vec3 defaultPos) {
    if (position != null) {
      // Multiplying by 1<<20 turns whole units into fixed point, so 3 becomes 3145728.
      this.position.set(position[0] * 1048576L, position[1] * 1048576L, position[2] * 1048576L);
    } else {
      setPosition(defaultPos.x, defaultPos.y, defaultPos.z);
    }
    if (rotation != null) {
      // degrees to fixed-point angle
      setOrientation(0, (((rotation[3] * 3294198L) << 1L) / 360L), 0L);
    }
  }

  private void attachModels() {
    // With no world nothing is added and attached stays false, so the next tick tries again.
    if (world != null) {
      if (!attached) {
        if (mainModel != null) { world.addModel(mainModel); }
        if (spinModel != null) { world.addModel(spinModel); }
        attached = true;
      }
    }
  }

  private void detachModels() {
    if (world != null) {
      if (attached) {
        if (mainModel != null) { world.removeModel(mainModel); }
        if (spinModel != null) { world.removeModel(spinModel); }
        attached = false;
      }
    }
  }

  private void syncModels() {
    if (mainModel != null) { mainModel.enabled = near; }
    if (spinModel != null) { spinModel.enabled = near; }
  }

  public void loadKnockable(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
  }

  private void updateKnockable(long delta) {
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.angleX = pitch;
    mainModel.angleY = yaw;
    mainModel.angleZ = roll;
    if (!near) return;
    switch (motionState) {
      case 0:
        offsetFromPlayer.set((position.x - RaceScreen.instance.playerCar.position.x),
                      (position.z - RaceScreen.instance.playerCar.position.z));
        // knock the object away once the player car gets close enough
        if (offsetFromPlayer.length() < (41943040L + (Math.abs((RaceScreen.instance.playerCar.forwardSpeed * delta) >> 20L) * 20L) + (mainModel.getPart(0).getRadius() * 1048576L))) {
          Vec2 carVelocity = RaceScreen.instance.playerCar.physicsInstance.getVelocity();
          carVelocity.scale(0x1400000L);
          velocity.set(-carVelocity.yComponent, carVelocity.length() / 4L, carVelocity.xComponent);
          // The launch direction is perpendicular to the car velocity, with upward lift of a
          // quarter of its length.
          velocity.multiplyBy(0x200000L);
          motionState = 1;
        }
        break;
      case 1:
        // velocity.y drops each tick, then the position moves by velocity times delta, shifted
        // back by 20 bits.
        velocity.y -= (10276044L * delta) >> 20L;
        position.x += (velocity.x * delta) >> 20L;
        position.y += (velocity.y * delta) >> 20L;
        position.z += (velocity.z * delta) >> 20L;
        long angleStep = (32941980L * delta) >> 20L;
        pitch += angleStep;
        yaw += angleStep;
        roll += angleStep;
        elapsed += delta;
        // 0x500000 is 5 in fixed point; the next tick takes the removal branch.
        if (elapsed > 0x500000L) { motionState = 2; }
        break;
      case 2:
        detachModels();
        RaceScreen.instance.removeSprite(this);
        break;
    }
  }

  public void loadObstacle(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
    try {
      // Size comes from a second config named after the model with ".cfg" appended; any failure is
      // ignored, leaving unread values at 0.
      ConfigFile configFile2 = new ConfigFile(new StringBuffer().append(modelName).append(".cfg").toString());
      width = configFile2.getLong("width");
      height = configFile2.getLong("height");
      if (width != -911) { if (height == -911) {} }
    } catch (Exception exception) {}
  }

  private void updateObstacle(long delta) {
    if (collisionBox == null) {
      // The collisionBox is built once, lazily, but it is added to the collision manager again on every tick.
      collisionBox = new VerletQuad(width / 20L, height / 2L / 20L, height / 2L / 20L);
      Vec2 direction = new Vec2(position.z / 20L, -position.x / 20L);
      // Reverses the applyConfig angle scale: a yaw of 1647099 gives 90 << 20, which is negated
      // before use.
      long angle = (yaw * 180L << 20L) / 3294198L;
      collisionBox.moveTo(direction, -angle);
      collisionBox.moveTo(direction, -angle);
    }
    // addBody ignores a body whose managerSlot is set, so this call registers it again only after
    // the manager is cleared.
    RaceScreen.instance.collisions.addBody(collisionBox);
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.angleX = pitch;
    mainModel.angleY = yaw;
    mainModel.angleZ = roll;
  }

  public void loadTimeGate(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
    try {
      ConfigFile configFile2 = new ConfigFile(new StringBuffer().append(modelName).append(".cfg").toString());
      bonusTime = configFile2.getLong("tm");
      if (bonusTime == -911) {}
    } catch (Exception exception) {}
    if (gateDistance < 0) {
      gateDistance = RaceScreen.instance.track.projectOnTrack(position.x, position.z, 0);
    }
  }

  private void updateTimeGate(long delta) {
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.angleX = pitch;
    mainModel.angleY = yaw;
    mainModel.angleZ = roll;

    // inside pairs the car's current and previous track distances, front pairs the current one
    // with the gate, and rear pairs the previous one with the gate.
    boolean inside = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.trackDistance, RaceScreen.instance.playerCar.prevTrackDistance);
    boolean front = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.trackDistance, gateDistance);
    boolean rear = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.prevTrackDistance, gateDistance);

    if (rear && !front && !inside) { wasNear = false; }

    boolean over = false;
    // over needs front true, rear false and inside true, plus wasNear from before, which is then
    // set true.
    if (!rear) {
      if (front) {
        if (inside) {
          over = wasNear;
          wasNear = true;
        }
      }
    }

    // Time is added only when totalLaps is 0; bonusTime is fixed point, so it is shifted down to
    // whole units.
    if (over) {
      if (RaceScreen.instance.totalLaps == 0) {
        RaceScreen race = RaceScreen.instance;
        // With bonusTime 10 << 20, the time limit rises by 10.
        race.timeLimit = (int) (race.timeLimit + (bonusTime >> 20L));
      }
    }
  }
}
