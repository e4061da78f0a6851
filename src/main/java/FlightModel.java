public class FlightModel extends PhysicsBody {
  public static String[] modelNames = new String[7];
  public static String[] textureNames = new String[7];
  public int phase2 = 0;
  public Model3D mainModel;
  public Model3D trailModel;
  private Vec3 offset = new Vec3();
  private long trailDistance = 0;
  private long trailRate = 1 << 19;
  private boolean attached = false;
  private static Vec2 aimVector = new Vec2();
  private Vec3 velocity = new Vec3();
  private long elapsed;
  public VerletQuad camera;
  private long width;
  private long height;
  private long timerStart = -1;
  private long timerValue;
  private boolean wasNear = true;

  /**
   * kind picks the behaviour, from 3 to 6; other values load no models and do nothing on
   * tick.
   */
  public void load(ConfigFile config, int[] position, int[] rotation, Vec3 defaultPos) {
    applyConfig(position, rotation, defaultPos);
    switch (kind) {
      case 3:
        initModelsSimple(config);
        break;
      case 4:
        loadConfig(config);
        break;
      case 5:
        loadTimer(config);
        break;
      case 6:
        initModels(config);
        break;
    }
    // When no world was set, the race screen's world is used so attachModels can attach models.
    if (world == null) { world = RaceScreen.instance.world; }
  }

  public void tick(long delta) {
    switch (kind) {
      case 3:
        updateApproach(delta);
        break;
      case 4:
        updateCamera(delta);
        break;
      case 5:
        updateTarget(delta);
        break;
      case 6:
        updateActive(delta);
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

  public void initModels(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    // Only the first texture is used; an empty array throws here.
    mainModel = new Model3D(modelName, textures[0]);
    mainModel.root = new Transform();
    trailModel = new Model3D("/mtl01", textures[0]);
    trailModel.root = new Transform();
  }

  private void updateActive(long delta) {
    attachModels();
    syncModels();
    if (!near) return;
    updateTrail(delta);
  }

  private void updateTrail(long delta) {
    switch (phase2) {
      case 0:
        if (trailModel != null) {
          mainModel.root.setIdentity();
          mainModel.root.rotateX(pitch);
          mainModel.root.rotateY(yaw);
          mainModel.position.copyFrom(position);
          // The trail is placed at a fixed offset run through the main model's current rotation.
          offset.set(5762973L, 941744979L, -1330118656L);
          mainModel.root.transformVector(offset);
          trailModel.position.copyFrom(position);
          trailModel.position.add(offset);
          trailModel.root.setIdentity();
          // Rate 1<<19 is half a unit per unit of delta in 20-bit fixed point.
          trailDistance += (trailRate * delta) >> 20L;
          trailModel.root.rotateZ(trailDistance);
          trailModel.root.multiply(mainModel.root);
        }
        break;
    }
  }

  public void applyConfig(int[] position, int[] rotation, Vec3 defaultPos) {
    if (position != null) {
      // Integer config coordinates are turned into 20-bit fixed point (times 1048576).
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
    if (world != null) {
      // The attached flag keeps the models from being added to the world more than once.
      if (!attached) {
        if (mainModel != null) { world.addModel(mainModel); }
        if (trailModel != null) { world.addModel(trailModel); }
        attached = true;
      }
    }
  }

  private void detachModels() {
    if (world != null) {
      if (attached) {
        if (mainModel != null) { world.removeModel(mainModel); }
        if (trailModel != null) { world.removeModel(trailModel); }
        attached = false;
      }
    }
  }

  private void syncModels() {
    if (mainModel != null) { mainModel.enabled = near; }
    if (trailModel != null) { trailModel.enabled = near; }
  }

  public void initModelsSimple(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
  }

  private void updateApproach(long delta) {
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.posX = pitch;
    mainModel.posY = yaw;
    mainModel.posZ = roll;
    if (!near) return;
    switch (phase2) {
      case 0:
        aimVector.set((position.x - RaceScreen.instance.playerCar.position.x),
                      (position.z - RaceScreen.instance.playerCar.position.z));
        // knock the object away once the player car gets close enough
        if (aimVector.length() < (41943040L + (Math.abs((RaceScreen.instance.playerCar.forwardSpeed * delta) >> 20L) * 20L) + (mainModel.getPart(0).getCount() * 1048576L))) {
          Vec2 carVelocity = RaceScreen.instance.playerCar.physicsInstance.getVelocity();
          carVelocity.scale(0x1400000L);
          velocity.set(-carVelocity.yComponent, carVelocity.length() / 4L, carVelocity.xComponent);
          // The launch direction is perpendicular to the car velocity, with upward lift of a
          // quarter of its length.
          velocity.multiplyBy(0x200000L);
          phase2 = 1;
        }
        break;
      case 1:
        // Gravity is applied before position is integrated, so each step uses the updated vertical
        // speed.
        velocity.y -= (10276044L * delta) >> 20L;
        position.x += (velocity.x * delta) >> 20L;
        position.y += (velocity.y * delta) >> 20L;
        position.z += (velocity.z * delta) >> 20L;
        long angleStep = (32941980L * delta) >> 20L;
        pitch += angleStep;
        yaw += angleStep;
        roll += angleStep;
        elapsed += delta;
        // 0x500000 is 5.0 in fixed point; the object is removed on the tick after that much time
        // has passed.
        if (elapsed > 0x500000L) { phase2 = 2; }
        break;
      case 2:
        detachModels();
        RaceScreen.instance.removeSprite(this);
        break;
    }
  }

  public void loadConfig(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
    try {
      ConfigFile configFile2 = new ConfigFile(new StringBuffer().append(modelName).append(".cfg").toString());
      width = configFile2.getLong("width");
      height = configFile2.getLong("height");
      // Reading width and height can throw; the catch then leaves both at zero.
      if (width != -911) { if (height == -911) {} }
    } catch (Exception exception) {}
  }

  private void updateCamera(long delta) {
    if (camera == null) {
      // The camera is built once, lazily, but it is added to the HUD again on every tick.
      camera = new VerletQuad(width / 20L, height / 2L / 20L, height / 2L / 20L);
      Vec2 direction = new Vec2(position.z / 20L, -position.x / 20L);
      // This turns the fixed-point angle back to degrees, the inverse of the conversion in
      // applyConfig.
      long angle = (yaw * 180L << 20L) / 3294198L;
      camera.moveTo(direction, -angle);
      camera.moveTo(direction, -angle);
    }
    RaceScreen.instance.hud.addBody(camera);
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.posX = pitch;
    mainModel.posY = yaw;
    mainModel.posZ = roll;
  }

  public void loadTimer(ConfigFile config) {
    String modelName = config.getString(modelNames[kind]);
    String[] textures = config.getStringArray(textureNames[kind]);
    mainModel = new Model3D(modelName, textures[0]);
    try {
      ConfigFile configFile2 = new ConfigFile(new StringBuffer().append(modelName).append(".cfg").toString());
      timerValue = configFile2.getLong("tm");
      if (timerValue == -911) {}
    } catch (Exception exception) {}
    // The projection onto the track is computed once and kept across reloads.
    if (timerStart < 0) {
      timerStart = RaceScreen.instance.track.projectOnTrack(position.x, position.z, 0);
    }
  }

  private void updateTarget(long delta) {
    attachModels();
    syncModels();
    mainModel.position.copyFrom(position);
    mainModel.posX = pitch;
    mainModel.posY = yaw;
    mainModel.posZ = roll;

    boolean inside = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.trackDistance, RaceScreen.instance.playerCar.prevTrackDistance);
    boolean front = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.trackDistance, timerStart);
    boolean rear = RaceScreen.instance.isInRange(RaceScreen.instance.playerCar.prevTrackDistance, timerStart);

    // With only the rear past the marker, wasNear is cleared so that the next full crossing
    // counts.
    if (rear && !front && !inside) { wasNear = false; }

    boolean over = false;
    if (!rear) {
      if (front) {
        if (inside) {
          over = wasNear;
          wasNear = true;
        }
      }
    }

    // Time is added only when totalLaps is 0; timerValue is fixed point, so it is shifted down to
    // whole units.
    if (over) {
      if (RaceScreen.instance.totalLaps == 0) {
        RaceScreen race = RaceScreen.instance;
        race.timeLimit = (int) (race.timeLimit + (timerValue >> 20L));
      }
    }
  }
}
