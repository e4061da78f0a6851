/*
 * Runs one of three screens, chosen by the constructor: a race that can turn into a replay, a
 * showroom with two spinning display cars, or a track map. A race is built in steps by loadStep,
 * then render drives each frame. It paces the frame, advances lap and finish bookkeeping, records
 * the frame time and keys into a PacketCodec, resolves collisions over the sprite table, picks a
 * camera and draws the world and HUD. Once the finished player has nearly stopped, the race is
 * rebuilt at the grid and replayed from the recorded input. Results go into stage.placements, and
 * most distances, times and speeds are fixed point with 20 fractional bits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen {
  public Scene2 world;
  public RoadCurve track;
  public LevelMap stage;
  public CarSimulation playerCar = null;
  public CarSimulation cars[] = null;
  public DriverInput keyInput = new DriverInput();
  public boolean finished;
  public boolean pauseRequested;
  public int gameMode;
  private BitmapFont textRenderer;
  private PacketCodec inputBuffer;
  private int spriteCount = 0;
  public PhysicsBody[] sprites;
  private int firstSpriteIndex = 0;
  /**
   * Starts one below firstSpriteIndex, so the sprite loops from firstSpriteIndex to
   * lastSpriteIndex run zero times while the table is empty.
   */
  private int lastSpriteIndex = firstSpriteIndex - 1;
  /**
   * Every slot below this index is occupied: addSprite moves it past the slot it fills, and
   * removeSprite lowers it to a freed slot. The scan for a free slot can therefore start here.
   */
  private int freeSpriteHint = 0;
  public CollisionManager collisions;
  public static RaceScreen instance;
  /**
   * 0 is the live race, 1 the showroom, 2 the replay and 3 the track map, as set by the
   * constructors and by render.
   */
  public byte screenState;
  public Banner banner;
  public boolean showBanner;
  private TrackRenderer miniMap;
  private String[] carModelNames = null;
  private String carPalette = "";
  private String startArg = null;
  private int offsetX;
  private int offsetY;
  private int offsetZ;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private int screenWidth;
  private int screenHeight;
  private CarSimulation primaryCar;
  private CarSimulation secondaryCar;
  private Model3D tubeEffect;
  private Model3D planeEffect;
  private Model3D tubeEffect2;
  private int tubePhase = 0;
  public boolean pendingReload;
  private String nextCar;
  private int[] opponentLevels;
  public int playerIndex;
  private Image dashboardImage;
  private Image timeDigits;
  private Image speedDigits;
  private Image positionDigits;
  private boolean stopped;
  private long lastFrameTime = 0L;
  /**
   * Kept positive while the start banner plays, which stops render from calling updateCars. tick
   * sets it to 0 when the banner is done, and restart raises it again.
   */
  private long countdown = 0x400000L;
  private int elapsedTime;
  /**
   * Kept between 1 and 6 by tickTime. It is the number of track tiles drawWorld looks ahead and
   * the distance updateSprites passes to checkNear.
   */
  private int detailLevel = 3;
  public int carCount;
  public int totalLaps;
  public int timeLimit;
  private long startLineDistance = 0L;
  private long blinkTime;
  private long sampleCount;
  private long sampleTime;
  private long rateScale;
  /**
   * One second in 20-bit fixed point. Longer frames are left out of the average frame time.
   */
  private static long maxSample = 0x100000L;
  private boolean wrongWay;
  public int bestLapIndex = -1;
  private static int hintCountdown = 5;
  /**
   * Sentinel for "no needle drawn yet". drawHud snaps the needle straight to its first target and
   * only eases it after that.
   */
  private long needleAngle = 0x3e800000L;
  private int extraCounter = 0;
  private int maxCars = 70;
  private int[] rankBuffer = new int[maxCars * 5];
  private int cameraMode = 0;
  private long gaugeMax = 50L << 20;
  private boolean active = true;
  private Image needleImage;
  private Image wrongWayImage;
  private int flashCounter;
  private static final byte[] flagTable = {0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 0};
  /**
   * Ranges from -1 to 1 in 20-bit fixed point and is changed only in chooseCamera.
   */
  private long camPull = 0L;
  private long frameRate = 0L;
  private long camBaseDistance = 0L;
  private long camDistanceRange = 0L;
  private long camHeightBias = 0L;
  private long camDistTrack = 0L;
  private long camHeightTrack = 0L;
  private long camHeightK = 0L;
  private long camSideFactor = 0L;
  public long camForwardK = 0L;
  public long camSideK = 0L;
  public long assistOffset = 0L;
  public long assistOk = 0L;
  public long assistRode = 0L;
  public long assistRemaining = 0L;
  /**
   * Default of ten zeros. loadConfig replaces it only with an array of at least ten entries.
   */
  public int[] surfaceMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public int[] surfaceMap1 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public boolean flySupport;
  public long flyScale;
  private PhysicsBody roadsideCamera = null;
  private int replayCamera;
  private long roadsideDistance;
  private long replayCameraTimer;
  private boolean retarget;
  public long lastSpeed = 0L;
  public int followMode = 0;
  public boolean hintShown = false;
  public Vec3 vector = new Vec3();
  public MenuView overlay;
  public String bodyTexture;
  public static boolean debugFlag = false;

  /**
   * Showroom screen: two display cars built from carPath, with the camera offset from them by
   * camX, camY and camZ whole units.
   */
  public RaceScreen(String carPath, int viewX, int viewY, int rw, int rh, int camX, int camY, int camZ, int W, int H) {
    screenState = 1;
    // Sets the static instance that other code can reach. dispose clears it.
    instance = this;
    // Must come before createCars, which reads the camera offsets that this call stores.
    setViewport(viewX, viewY, rw, rh, camX, camY, camZ, W, H);
    createCars(carPath);
  }

  /**
   * Map screen: loads only the track shape and a TrackRenderer over its line points. No cars or
   * scene are built.
   */
  public RaceScreen(LevelMap m, int viewX, int viewY, int clipW, int clipH, int tileW, int tileH) {
    screenState = 3;
    instance = this;
    stage = m;
    initTrack(m.trackConfig, viewX, viewY, clipW, clipH, tileW, tileH);
  }

  private void initTrack(ConfigFile trackConfig, int viewX, int viewY, int w, int h, int tilesX, int tilesY) {
    ConfigFile raw = stage.levelConfig;
    System.gc();
    track = new RoadCurve();
    // A null scene is passed here, unlike the race in loadStep, which passes world.
    track.load(raw, null, trackConfig, true);
    System.gc();
    miniMap = new TrackRenderer(track.linePoints, this, w, h, viewX, viewY, w, h, 0, true, tilesX, tilesY);
  }

  /**
   * Race screen: only the start banner exists here. render must not run until loadStep has built
   * everything from step 1 to step 8.
   */
  public RaceScreen(String level) {
    screenState = 0;
    instance = this;
    banner = new Banner("start");
    showBanner = true;
    startArg = level;
  }

  // Loads one part of the race per call; the step is selected by frame / 10.
  public void loadStep(LevelMap m, int frame, int scrW, int h) {
    RoadCurve.verbose = false;
    // With the frame counter going up by one per call, each case runs for one frame in ten; for
    // example, frames 30 to 39 give step 3. Frames below 10 and from 90 on only sleep and collect
    // garbage. The order matters: step 3 needs the world from step 2, step 4 needs the track and
    // start line from step 3, and steps 6 and later need the camera values and frame rate loaded
    // in step 5.
    switch (frame / 10) {
      case 1:
        textRenderer = BitmapFont.load(null, 9);
        {
          byte[] imgData = RecordStoreUtil.getResource("/001.png");
          dashboardImage = Image.createImage(imgData, 0, imgData.length);
        }
        {
          byte[] imgData = RecordStoreUtil.getResource("/002.png");
          timeDigits = Image.createImage(imgData, 0, imgData.length);
        }
        {
          byte[] imgData = RecordStoreUtil.getResource("/003.png");
          speedDigits = Image.createImage(imgData, 0, imgData.length);
        }
        {
          byte[] imgData = RecordStoreUtil.getResource("/007.png");
          positionDigits = Image.createImage(imgData, 0, imgData.length);
        }
        break;
      case 2:
        collisions = new CollisionManager();
        // Starting size of the sprite table. addSprite doubles it when it is full.
        sprites = new PhysicsBody[16];
        world = new Scene2();
        world.setFieldOfView(60L << 20);
        break;
      case 3:
        stage = m;
        ConfigFile raw = stage.levelConfig;
        // The level config is cut loose from stage once it is held in raw, so it can be collected
        // after the track has loaded.
        stage.levelConfig = null;
        track = new RoadCurve();
        track.load(raw, world, stage.trackConfig, false);
        if (track.startModel != null) {
          // Without a start model, startLineDistance stays 0, so the start line sits at the
          // track's zero distance.
          startLineDistance = track.projectOnTrack(track.startModel.position.x, track.startModel.position.z, 0);
        }
        break;
      case 4:
        carPalette = m.trackConfig.getString("carPal");
        carModelNames = m.carNames;
        // Uses slot 3 for the player, so the player lands on grid index 3, or on the last index
        // when there are fewer cars.
        setupGrid(m.raceParams, 3);
        placeCars(startLineDistance);
        break;
      case 5:
        ConfigFile drvCfg = new ConfigFile(RecordStoreUtil.getResource("/driver.cfg"));
        loadConfig(drvCfg);
        break;
      case 6:
        updateCamera();
        // Places the camera 20 units above the player so the first frame starts near the car.
        // updateCamera has already set how it follows.
        world.cameraTransform.position.set(playerCar.position.x, playerCar.position.y + (20L << 20), playerCar.position.z);
        world.cameraTransform.roll = 0;
        break;
      case 7:
        // Sizes and positions are scaled from a 240 by 320 reference screen to the real width and
        // height.
        miniMap = new TrackRenderer(track.linePoints, this, (scrW / 3), (h / 3), 18 * scrW / 240, h - 52 * h / 320, 35 * scrW / 240, 35 * h / 320, 0, false, scrW, 240);
        break;
      case 8:
        Scene2.fogEnabled = m.trackConfig.getInt("ondn") == 1;
        long[] sv = m.trackConfig.getLongArray("daynight.sundir");
        if (sv != null) {
          // The config array holds the three components of the sun direction. Without it, a fixed
          // default direction is used.
          Scene2.setSunDirection((int) sv[0], (int) sv[1], (int) sv[2]);
        } else {
          Scene2.setSunDirection(1000, -2000, 1000);
        }
        break;
    }
    // Runs after every step, including frames that match no case, so that loading yields time and
    // memory between steps.
    try {
      Thread.sleep(100L);
    } catch (Exception e) {
    }
    System.gc();
  }

  /**
   * camX, camY and camZ are whole units. createCars shifts them by 20 bits into fixed point.
   */
  public void setViewport(int viewX, int viewY, int clipW, int clipH, int camX, int camY, int camZ, int W, int H) {
    offsetX = camX;
    offsetY = camY;
    offsetZ = camZ;
    this.viewX = viewX;
    this.viewY = viewY;
    viewWidth = clipW;
    viewHeight = clipH;
    screenWidth = W;
    screenHeight = H;
  }

  /**
   * Only raises a flag. The showroom branch of render swaps the cars while its tube animation is
   * at the top.
   */
  public void setNextCar(String carPath) {
    pendingReload = true;
    nextCar = carPath;
  }

  /**
   * Builds the showroom scene: two display cars from the same config, the second rotated about X
   * and Y, plus two tube models and a plane model on the transparent layer. Only the effect models
   * are added to the world.
   */
  private void createCars(String configPath) {
    world = new Scene2();
    world.setFieldOfView(45L << 20);
    primaryCar = new CarSimulation(configPath);
    primaryCar.transform = new Transform();
    primaryCar.setState(2);
    // The camera sits at the first car's position plus the whole-unit offsets and looks at the
    // car.
    world.cameraTransform.position.set(primaryCar.position.x + (offsetX << 20), primaryCar.position.y + (offsetY << 20), primaryCar.position.z + (offsetZ << 20));
    world.cameraTransform.setTarget(primaryCar.position.x, primaryCar.position.y, primaryCar.position.z);
    secondaryCar = new CarSimulation(configPath);
    secondaryCar.transform = new Transform();
    secondaryCar.transform.rotateX(3294198L);
    secondaryCar.transform.rotateY(3294198L);
    secondaryCar.setState(2);
    tubeEffect = new Model3D("/tube", "/effects");
    tubeEffect.layer = Scene2.layerTransparent;
    tubeEffect.root = new Transform();
    tubeEffect.position.y = (5L << 20);
    world.addModel(tubeEffect);
    tubeEffect2 = new Model3D("/tube", "/effects");
    tubeEffect2.layer = Scene2.layerTransparent;
    tubeEffect2.root = new Transform();
    tubeEffect2.position.y = (5L << 20);
    world.addModel(tubeEffect2);
    planeEffect = new Model3D("/plane", "/effects");
    planeEffect.layer = Scene2.layerTransparent;
    planeEffect.root = new Transform();
    planeEffect.setBlendMode(1);
    world.addModel(planeEffect);
  }

  // data holds laps, time limit, then three values per opponent.
  private void setupGrid(int[] data, int playerSlot) {
    int i;
    carCount = (data.length - 2) / 3;
    opponentLevels = new int[2 * carCount];
    for (i = 0; i < carCount; i++) {
      opponentLevels[2 * i + 0] = data[i * 3 + 1 + 2];
      opponentLevels[2 * i + 1] = data[i * 3 + 2 + 2];
    }
    // Adds the player to the count, so carCount is the total number of cars from here on.
    carCount++;
    playerIndex = playerSlot;
    // Clamps the requested grid slot, so the player always gets a valid index even when there are
    // fewer opponents than the requested playerSlot.
    if (playerIndex >= carCount) {
      playerIndex = carCount - 1;
    }
    // One row per car, indexed by grid index: [0] is the id and [1] is the result (time or
    // distance), filled in when the car finishes.
    stage.placements = new int[carCount][2];
    int next = 0;
    for (i = 0; i < carCount; i++) {
      stage.placements[i] = new int[2];
      stage.placements[i][1] = 0;
      if (i == playerIndex) {
        stage.placements[i][0] = 0;
      } else {
        stage.placements[i][0] = data[next * 3 + 0 + 2];
        next++;
      }
    }
    totalLaps = data[0];
    timeLimit = data[1];
  }

  /**
   * Detaches each car's meshes and takes it out of the sprite table, so the slots are freed before
   * placeCars adds a new grid.
   */
  private void releaseCars() {
    if (cars != null) {
      for (int i = 0; i < cars.length; i++) {
        cars[i].detachAllMeshes();
        removeSprite(cars[i]);
        cars[i] = null;
      }
    }
    playerCar = null;
    cars = null;
  }

  /**
   * The grid starts carCount gaps of 400 units behind p0, and car i sits i gaps further on. Higher
   * indices are nearer the start line and get better racePosition values. Example with 3 cars: car
   * 0 is 1200 units behind p0 at position 3, and car 2 is 400 behind at position 1. Adding
   * totalLength before the remainder keeps dist non-negative when p0 is less than the grid length.
   */
  private void placeCars(long p0) {
    long gap = 400L << 20;
    long dist = (p0 - (carCount * gap) + track.totalLength) % track.totalLength;
    int currentAI = 0;
    cars = new CarSimulation[carCount];
    for (int i = 0; i < cars.length; i++) {
      if (i == playerIndex) {
        // The player always uses carModelNames[0]. Opponents take names 1, 2 and so on, in grid
        // order.
        playerCar = new CarSimulation(track, stage, carModelNames[0], keyInput, carPalette, 0);
        cars[i] = playerCar;
        cars[i].kind = 1;
      } else {
        CarSimulation ai = new CarSimulation(track, stage, carModelNames[currentAI + 1], keyInput, carPalette, 1);
        cars[i] = ai;
        cars[i].kind = 2;
        // Opponents read opponentLevels from the end: the first AI built uses the last entry pair,
        // at index carCount - 2.
        int bonusIndex = carCount - 1 - 1 - currentAI;
        cars[i].setPowerLevel(opponentLevels[2 * bonusIndex + 0]);
        cars[i].setGripLevel(opponentLevels[2 * bonusIndex + 1]);
        currentAI++;
      }
      cars[i].transform = new Transform();
      Vec3 pos;
      // Cars alternate between the two sides of the road.
      if (i % 2 == 0) {
        pos = track.offsetPointAtDistance(dist + (gap * i), track.roadWidth / 3L, 0);
      } else {
        pos = track.offsetPointAtDistance(dist + (gap * i), -(track.roadWidth / 3L), 0);
      }
      cars[i].position.copyFrom(pos);
      long dTrack = track.projectOnTrack(cars[i].position.x, cars[i].position.z, 0);
      Vec3 segPos = track.tangentAtDistance(dTrack, 0);
      // Aims each car along the track tangent at its projected distance, so the grid faces the
      // direction of travel.
      cars[i].setTarget(cars[i].position.x + segPos.x, cars[i].position.y, cars[i].position.z + segPos.z);
      cars[i].resetFrom(cars[i]);
      cars[i].racePosition = carCount - i;
      cars[i].currentLap = 1;
      // Grid cars already within half a lap past the start line begin marked as past it, which
      // affects lap counting and carDistance.
      cars[i].pastStartLine = isInRange(cars[i].trackDistance, startLineDistance);
      addSprite(cars[i]);
    }
  }

  /**
   * True when p0 is ahead of p1 by less than halfLength, measured around the closed track. Example
   * with totalLength 1000 and halfLength 500: p0 = 100 and p1 = 900 gives (100 - 900 + 1000) %
   * 1000 = 200, which is true; swapping them gives 800, which is false.
   */
  public boolean isInRange(long p0, long p1) {
    return ((p0 - p1 + track.totalLength) % track.totalLength < track.halfLength);
  }

  public void dispose() {
    miniMap = null;
    track = null;
    stage = null;
    primaryCar = null;
    secondaryCar = null;
    tubeEffect = null;
    planeEffect = null;
    tubeEffect2 = null;
    // Also clears the static model cache and, further down, the sound manager, so the next screen
    // starts without the shared assets of this one.
    Model3D.clearCache();
    track = null;
    dashboardImage = null;
    timeDigits = null;
    speedDigits = null;
    positionDigits = null;
    releaseCars();
    if (sprites != null) {
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = null;
      }
    }
    sprites = null;
    if (world != null) {
      world.clearModels();
      world.releaseResources();
    }
    world = null;
    collisions = null;
    instance = null;
    stage = null;
    inputBuffer = null;
    SoundManager.releaseAll();
    System.gc();
  }

  /**
   * Puts the race back to its starting grid for a replay: timers, frame-time samples, countdown
   * and banner are reset, and the cars are rebuilt at startLineDistance. The input read position
   * is reset by the caller, not here.
   */
  private void restart() {
    elapsedTime = 0;
    sampleTime = 0;
    sampleCount = 0;
    countdown = 0x400000L;
    banner = new Banner("start");
    showBanner = true;
    releaseCars();
    placeCars(startLineDistance);
    pickCameraTarget();
  }

  // Frame pacing: adjusts the detail level and sleeps when the frame finished early.
  private long tickTime() {
    long target;
    long wall = System.currentTimeMillis();
    if (lastFrameTime == 0) {
      // On the first call dt becomes 0, so the first frame sleeps target / 2 and reports target /
      // 2.
      lastFrameTime = wall;
    }
    long dt = wall - lastFrameTime;
    lastFrameTime = wall;
    target = 1000L / frameRate - 6L;
    if (dt < target) {
      if (dt < target * 3L / 4L) {
        if (detailLevel < 6) {
          detailLevel++;
        }
      }
      if (dt < target / 2L) {
        try {
          Thread.sleep(target / 2L - dt);
        } catch (Exception e) {
        }
        dt = target / 2L;
      }
    }
    if (dt > target) {
      if (dt > target * 5L / 4L) {
        if (detailLevel > 1) {
          detailLevel--;
        }
      }
      dt = target;
    }
    return dt;
  }

  public void render(Graphics g, int keys) {
    // A menu overlay takes all keys and drawing until it becomes inactive. It is dropped on the
    // frame it reports inactive, and nothing else is drawn on that frame.
    if (!showBanner && overlay != null) {
      overlay.handleKey(keys);
      if (!overlay.active) {
        overlay = null;
      } else {
        if (overlay == null || (overlay.needsLayout && (overlay.offsetX == -1))) {
          drawWorld(g);
        }
        overlay.paint(g);
      }
      return;
    }
    if (stopped) {
      return;
    }
    switch (screenState) {
      case 0:
      case 2:
        int keysConsumed = keys;
        long dt = tickTime();
        if (screenState == 2) {
          // In the replay, key 0x100 requests a pause instead of being replayed.
          if ((keysConsumed & 0x100) != 0) {
            pauseRequested = true;
          }
          if (countdown <= 0) {
            // The replay advances cars with the paced dt of this frame, before it is replaced by
            // the recorded dt. The results are not written to placements.
            updateCars(dt, false);
          }
          // Replay: each recorded value packs the frame time and the keys.
          int packed = inputBuffer.readFrame();
          // A zero frame marks the end of the recording. The race is rebuilt and read again from
          // the start, so the replay loops.
          if (packed == 0) {
            restart();
            inputBuffer.readPos = 0;
            packed = inputBuffer.readFrame();
          }
          // Example: packed 0x0028_0004 gives dt 40 ms and keys 4.
          dt = (packed >> 16);
          keysConsumed = (packed & 0xffff);
        }
        if (screenState == 0) {
          if (countdown <= 0) {
            updateCars(dt, true);
          }
          // Recording includes countdown frames, so the replay starts from the same frame as the
          // race.
          feedInput(dt, keysConsumed);
          if (debugFlag && (keysConsumed & 0x100) != 0) {
            // Debug shortcut that ends the race for the player on key 0x100.
            playerCar.hasFinished = true;
            sortByDistance();
          }
          if (playerCar.hasFinished) {
            // Switches to the replay only once the finished player's speed is at most 104857,
            // about 0.1 in 20-bit fixed point. Until then the player keeps rolling past the line.
            if (Math.abs(playerCar.physicsInstance.getSignedSpeed()) <= 104857L) {
              restart();
              screenState = 2;
              return;
            }
          }
        }
        // Milliseconds to seconds in 20-bit fixed point. For example, 40 ms gives 40 * 1048576 /
        // 1000 = 41943.
        long deltaTime = dt * (1L << 20) / 1000L;
        // A zero dt skips both sampling and simulation, so rateScale is never computed from an
        // empty sample.
        if (deltaTime > 0) {
          sampleFrameTime(deltaTime);
          tick(keysConsumed);
        }
        drawWorld(g);
        break;
      case 1:
        world.bgColor = 0;
        g.setClip(viewX, viewY, viewHeight, viewWidth);
        Image img = world.background;
        // Uses the scene's background if one is set, and otherwise loads the default image, each
        // frame until one is set.
        if (img == null) {
          try {
            img = Image.createImage("/011.png");
          } catch (Exception e) {
          }
        }
        world.setBackground(img, viewX, viewY);
        if (pendingReload) {
          // Tube phase 0: the tubes spin and rise 5 units per frame. Starting from 5 units, they
          // reach 30 after five frames.
          if (tubePhase == 0) {
            tubeEffect.root.rotateY(-658839L);
            tubeEffect.position.y = (tubeEffect.position.y) + (5L << 20);
            tubeEffect2.root.rotateY(-658839L);
            tubeEffect2.position.y = (tubeEffect2.position.y) + (5L << 20);
            // Once the tubes have risen to 30 units, both display cars are rebuilt from nextCar
            // with their current rotations, and the tubes then go back down.
            if (tubeEffect.position.y >= (30L << 20)) {
              tubePhase = 1;
              Transform plMat = primaryCar.transform;
              primaryCar.detachAllMeshes();
              primaryCar = null;
              primaryCar = new CarSimulation(nextCar);
              primaryCar.transform = new Transform();
              primaryCar.transform.copyFrom(plMat);
              primaryCar.setState(2);
              Transform aiMat = secondaryCar.transform;
              secondaryCar.detachAllMeshes();
              secondaryCar = null;
              secondaryCar = new CarSimulation(nextCar);
              secondaryCar.transform = new Transform();
              secondaryCar.transform.copyFrom(aiMat);
              secondaryCar.setState(2);
            }
          } else if (tubePhase == 1) {
            tubeEffect.root.rotateY(-329419L);
            tubeEffect.position.y = (tubeEffect.position.y) - (5L << 20);
            tubeEffect2.root.rotateY(-329419L);
            tubeEffect2.position.y = (tubeEffect2.position.y) - (5L << 20);
            if (tubeEffect.position.y <= (5L << 20)) {
              tubePhase = 0;
              pendingReload = false;
            }
          }
        }
        // Both display cars turn a little every frame, whether or not a reload is running.
        secondaryCar.transform.rotateY(-18301L);
        secondaryCar.updateVisuals(0L);
        primaryCar.transform.rotateY(-18301L);
        primaryCar.updateVisuals(0L);
        world.paint(g);
        break;
      case 3:
        miniMap.drawMap(g);
        break;
    }
  }

  /**
   * recordTimes is true only in the live race. In that case the race clock runs until the player
   * finishes and results are stored; the replay passes false and only moves the lap state.
   */
  private void updateCars(long dt, boolean recordTimes) {
    int i;
    if (recordTimes && !playerCar.hasFinished) {
      elapsedTime += dt;
    }
    for (i = 0; i < carCount; i++) {
      if (!cars[i].hasFinished) {
        cars[i].lapTime += dt;
        boolean lapDone;
        // A large jump between the previous and current distance means the car wrapped backwards,
        // so movedForward would be false.
        boolean movedForward = isInRange(cars[i].trackDistance, cars[i].prevTrackDistance);
        boolean nowPastStart = isInRange(cars[i].trackDistance, startLineDistance);
        boolean wasPastStart = isInRange(cars[i].prevTrackDistance, startLineDistance);
        // A car that goes back across the start line loses its past-start mark. Its next forward
        // crossing then only restores the mark and does not count a lap.
        if (wasPastStart && (!nowPastStart && !movedForward)) {
          cars[i].pastStartLine = false;
        }
        lapDone = false;
        // A car counts a lap only when it moves forward across startLineDistance while
        // already marked as past it. The first crossing from the grid only sets the flag.
        if (!wasPastStart && (nowPastStart && movedForward)) {
          if (cars[i].pastStartLine) {
            lapDone = true;
          }
          cars[i].pastStartLine = true;
        }
        if (lapDone) {
          cars[i].currentLap++;
          // A best lap of 0 means no lap has been completed yet.
          if (cars[i].bestLapTime == 0) {
            cars[i].bestLapTime = cars[i].lapTime;
          } else {
            cars[i].bestLapTime = (cars[i].bestLapTime < cars[i].lapTime) ? cars[i].bestLapTime : cars[i].lapTime;
          }
          cars[i].lapTime = 0;
        }
        // A totalLaps of 0 or less switches to time-limit mode: every car finishes once
        // elapsedTime passes timeLimit.
        if (totalLaps > 0) {
          // A car finishes after totalLaps + 1 crossings, because it starts with currentLap 1.
          if (cars[i].currentLap >= totalLaps + 1) {
            // Positions are re-sorted before the car is frozen, because sortByDistance skips
            // finished cars.
            sortByDistance();
            cars[i].hasFinished = true;
            if (recordTimes) {
              stage.placements[i][1] = elapsedTime;
            }
          }
        } else {
          if (elapsedTime > timeLimit) {
            sortByDistance();
            cars[i].hasFinished = true;
            if (recordTimes) {
              // In time-limit mode the stored result is a distance, not a time. sortPlacements
              // ranks it in descending order.
              stage.placements[i][1] = (int) (carDistance(i) >> 20);
            }
          }
        }
      }
    }
    // Runs once: unfinished opponents get estimated results and placements are sorted, then
    // finished blocks further runs.
    if (playerCar.hasFinished && !finished) {
      assignFinishTimes();
      sortPlacements();
      finished = true;
    }
  }

  /**
   * Distance covered since the start, divided by 20: completed laps times totalLength plus the
   * distance past the start line. Example with totalLength 1000 and start at 100: lap 2, past
   * start, trackDistance 300 gives (1000 + 200) / 20 = 60. A grid car still behind the line is on
   * lap 1 without the mark, so its total is negative and it is clamped to 0.
   */
  private long carDistance(int idx) {
    long lap;
    if (cars[idx].pastStartLine) {
      lap = (cars[idx].currentLap - 1) * track.totalLength;
    } else {
      lap = (cars[idx].currentLap - 2) * track.totalLength;
    }
    long frac = (cars[idx].trackDistance - startLineDistance + track.totalLength) % track.totalLength;
    long distance = lap + frac;
    if (distance < 0) {
      distance = 0;
    }
    return distance / 20L;
  }

  // Estimates results for cars that have not finished yet.
  private void assignFinishTimes() {
    long distance;
    long remaining;
    long secs;
    int j;
    for (j = 0; j < carCount; j++) {
      if (j != playerIndex && !cars[j].hasFinished) {
        if (totalLaps > 0) {
          distance = carDistance(j);
          remaining = totalLaps * track.totalLength / 20L - distance;
          // Projects the remaining lap distance at half the car's maximum speed scaled by
          // powerScale, then adds that time in milliseconds to the current race time.
          secs = (remaining) * 1000L / ((cars[j].maxSpeed / 2L) * (cars[j].powerScale) >> 20);
          stage.placements[j][1] = elapsedTime + (int) secs;
        } else {
          distance = carDistance(j);
          remaining = timeLimit - elapsedTime;
          // In time-limit mode, adds the distance the car would cover in the remaining time at
          // that same speed.
          long bonusDist = ((cars[j].maxSpeed / 2L) * (cars[j].powerScale) >> 20) * remaining / 1000L;
          stage.placements[j][1] = (int) (distance + bonusDist >> 20);
        }
        cars[j].hasFinished = true;
      }
    }
  }

  /**
   * Exchange sort of the placement rows: ascending results when racing laps (times) and descending
   * in time-limit mode (distances). Rows start out indexed by car, so the player's row starts at
   * playerIndex. pid follows that row through every swap, and the method returns the player's
   * final place.
   */
  private int sortPlacements() {
    int swap;
    int pid = playerIndex;
    for (int i = 0; i < carCount; i++) {
      for (int j = i + 1; j < carCount; j++) {
        swap = 0;
        if (totalLaps > 0) {
          swap = (stage.placements[i][1] > stage.placements[j][1]) ? 1 : 0;
        } else {
          swap = (stage.placements[i][1] < stage.placements[j][1]) ? 1 : 0;
        }
        if (swap != 0) {
          int t = stage.placements[i][0];
          int to = stage.placements[i][1];
          stage.placements[i][0] = stage.placements[j][0];
          stage.placements[i][1] = stage.placements[j][1];
          stage.placements[j][0] = t;
          stage.placements[j][1] = to;
          if (i == pid) {
            pid = j;
          } else if (j == pid) {
            pid = i;
          }
        }
      }
    }
    return pid;
  }

  /**
   * Ends the race at once, with the player ranked last whatever the results say.
   */
  public void finishNow() {
    if (!finished) {
      assignFinishTimes();
      int playerPlace = sortPlacements();
      // Moves the player's row down one place at a time. Example with 4 cars and the player in
      // place 1: rows 2 and 3 move up, and the player ends in place 3.
      for (int i = playerPlace; i < carCount - 1; i++) {
        int idx = stage.placements[i][0];
        int time = stage.placements[i][1];
        stage.placements[i][0] = stage.placements[i + 1][0];
        stage.placements[i][1] = stage.placements[i + 1][1];
        stage.placements[i + 1][0] = idx;
        stage.placements[i + 1][1] = time;
      }
      finished = true;
    }
  }

  /**
   * The codec is created on first use and then appended to on every race frame. The replay reads
   * the same buffer back.
   */
  private void feedInput(long dt, int keys) {
    if (inputBuffer == null) {
      inputBuffer = new PacketCodec();
    }
    inputBuffer.writeFrame(dt, keys);
  }

  private void tick(int keys) {
    // The frame step is 2^40 / rateScale, which equals the average frame time in 20-bit fixed
    // point. rateScale must be non-zero, so sampleFrameTime has to run first.
    long dt = (1L << 40) / rateScale;
    Scene2.frameTime = dt;
    blinkTime += dt;
    // blinkTime cycles over one second. drawHud uses its second half for the reverse warning.
    if (blinkTime > (1L << 20)) {
      blinkTime -= (1L << 20);
    }
    // Once the start banner has played, the race goes live and the countdown is cleared, which
    // lets render call updateCars.
    if (showBanner && banner.finished) {
      CarSimulation.raceActive = true;
      showBanner = false;
      banner = null;
      countdown = 0;
    }
    // The player counts as going the wrong way when its angle to the track exceeds 120 in 20-bit
    // fixed point. drawWorld then looks behind, and drawHud may show the warning.
    wrongWay = Math.abs(playerCar.trackAngle) > (120L << 20);
    sortByDistance();
    keyInput.value = keys;
    // The keys must be stored before updateWorld so that cars reading keyInput see this frame's
    // input. The camera is placed after the cars have moved.
    updateWorld(dt);
    chooseCamera(dt, keys);
    world.cameraTransform.tick(dt);
    world.cameraTransform.clampToRoad();
  }

  /**
   * Sprites run their main tick first. Then collisions are checked in passes: while contacts
   * remain, every sprite gets lateTick and detection runs again. The first pass with no contacts
   * settles the sprites without restore. After ten passes with contacts, the sprites settle with
   * restore set.
   */
  private void updateWorld(long dt) {
    int passes = 0;
    Log.logEvent(2, "ai ");
    updateSprites(dt);
    Log.logCode(2);
    Log.logEvent(3, "uc ");
    // Resolve collisions, at most ten passes per frame.
    do {
      passes++;
      if (passes > 10) {
        stepSprites(dt, true);
        break;
      } else {
        collisions.detectCollisions();
        if (collisions.hasContacts()) {
          tickSprites(dt);
        } else {
          stepSprites(dt, false);
          break;
        }
      }
    } while (true);
    collisions.clear();
    Log.logCode(3);
    Effect.updateAll(dt);
  }

  /**
   * Swaps racePosition values, not array entries, between pairs where the car further along holds
   * the worse position. Finished cars keep their positions.
   */
  private void sortByDistance() {
    for (int i = 0; i < carCount; i++) {
      for (int j = i + 1; j < carCount; j++) {
        if (!cars[i].hasFinished && !cars[j].hasFinished) {
          int swap = 0;
          long distI = carDistance(i);
          long distJ = carDistance(j);
          if (distI < distJ) {
            swap = (cars[i].racePosition < cars[j].racePosition) ? 1 : 0;
          } else if (distI > distJ) {
            swap = (cars[i].racePosition > cars[j].racePosition) ? 1 : 0;
          }
          if (swap != 0) {
            int t = cars[i].racePosition;
            cars[i].racePosition = cars[j].racePosition;
            cars[j].racePosition = t;
          }
        }
      }
    }
  }

  /**
   * Keeps a running sum and count of frame times, and sets rateScale = count * 2^40 / sum. tick
   * then divides 2^40 by it to get the average. Example: samples 41943 and 52428 give sum 94371,
   * and tick's step is 94371 / 2 = 47185.
   */
  private void sampleFrameTime(long frameTime) {
    if (frameTime > maxSample) {
      return;
    }
    sampleTime += frameTime;
    sampleCount++;
    rateScale = sampleCount * (1L << 40);
    rateScale /= sampleTime;
  }

  private void drawWorld(Graphics g) {
    if (track != null) {
      long trackPos;
      // Looks ahead detailLevel tiles along the track from the camera, or behind it when the
      // player is going the wrong way.
      if (wrongWay) {
        trackPos = world.cameraTransform.trackPosition - detailLevel * track.tileSize * (1L << 20);
      } else {
        trackPos = world.cameraTransform.trackPosition + detailLevel * track.tileSize * (1L << 20);
      }
      int segIdx = track.findSegment(trackPos, world.cameraTransform.segment);
      Vec3 roadPos = track.positionInSegment(trackPos, segIdx);
      // Starts the drawing box from the camera position and the look-ahead point. The track points
      // of the segments between them are added next.
      long minX = Math.min(roadPos.x, world.cameraTransform.position.x);
      long minZ = Math.min(roadPos.z, world.cameraTransform.position.z);
      long maxX = Math.max(roadPos.x, world.cameraTransform.position.x);
      long maxZ = Math.max(roadPos.z, world.cameraTransform.position.z);
      if (segIdx != world.cameraTransform.segment) {
        int visitStart;
        int visitEnd;
        if (wrongWay) {
          visitStart = segIdx + 1;
          visitEnd = world.cameraTransform.segment;
        } else {
          visitStart = world.cameraTransform.segment + 1;
          visitEnd = segIdx;
        }
        // Visits segment indices from visitStart up to, but not including, visitEnd, wrapping at
        // the number of segments. If segIdx is the camera's own segment, the box keeps just the
        // two points.
        int i = visitStart;
        do {
          i = (i + track.distances.length) % track.distances.length;
          if (i == visitEnd) {
            break;
          }
          Vec3 pt = track.getPoint(i);
          minX = Math.min(minX, pt.x);
          minZ = Math.min(minZ, pt.z);
          maxX = Math.max(maxX, pt.x);
          maxZ = Math.max(maxZ, pt.z);
          i++;
        } while (true);
      }
      track.render(world, g, minX, minZ, maxX, maxZ);
    }
    world.paint(g);
    drawHud(g);
    // The mini map is drawn only in the live race, not in the replay.
    if (screenState == 0) {
      miniMap.render(g);
    }
  }

  /**
   * HUD coordinates are scaled from a 240 by 320 reference to the current clip size.
   */
  private void drawHud(Graphics g) {
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int x;
    int y = 5;
    if (screenState == 0) {
      int writeY, writeX;
      int showTime;
      if (totalLaps == 0) {
        // In time-limit mode the clock counts down to zero and stops there. When racing laps, it
        // shows the race time.
        showTime = ((timeLimit - elapsedTime) >= 0 ? (timeLimit - elapsedTime) : 0);
      } else {
        showTime = elapsedTime;
      }
      writeX = 90 * clipW / 240;
      writeY = y + 10 * clipH / 320 + textRenderer.getLineHeight();
      drawTime(g, showTime, writeX, writeY);
    }
    if (screenState == 2) {
      g.setColor(0xff3838);
      g.fillArc(clipW - 40, y + 25, 10, 10, 0, 360);
      textRenderer.selectPage(0xff3838);
      textRenderer.drawText(clipW - 30, y + 25, " R ", g, 20);
      // hintCountdown is static and cycles from 5 down to -1. After the first pass, the continue
      // hint shows on 2 of every 6 replay frames.
      if (hintCountdown > 2) {
        textRenderer.selectPage(0xffffff);
        textRenderer.drawText(clipW / 2, clipH * 4 / 5, LevelMap.continueHint, g, 1);
      } else if (hintCountdown < 0) {
        hintCountdown = 5;
      }
      hintCountdown--;
    }
    if (screenState == 0) {
      textRenderer.selectPage(0xa6a6a6);
      textRenderer.drawText(((clipW * 2 / 3) + 5), (y + 5 * clipH / 320), "POS", g, 20);
      textRenderer.selectPage(0xffc81b);
      // racePosition starts at 1, so subtracting 1 selects glyph 0 for first place.
      drawPosition(g, playerCar.racePosition - 1, ((clipW * 2 / 3) + 5 + textRenderer.getTextWidth("POS  ", false)), y);
      textRenderer.selectPage(0xa6a6a6);
      textRenderer.drawText(5, y + 5 * clipH / 320, "LAP", g, 20);
      textRenderer.selectPage(0xffc81b);
      // The lap display stops at totalLaps, because currentLap reaches totalLaps + 1 when a car
      // finishes.
      textRenderer.drawText((5 + textRenderer.getTextWidth("LAP ", false)), y + 5 * clipH / 320, (playerCar.currentLap > totalLaps ? totalLaps : playerCar.currentLap) + "/" + totalLaps, g, 4);
    }
    if (screenState == 0) {
    }
    if (showBanner) {
      banner.draw(g, g.getClipWidth() / 2, g.getClipHeight() / 2);
    }
    // The warning appears only while the player is not reversing, and only in the half of each
    // second when blinkTime is past 0.5.
    if (wrongWay && playerCar.physicsInstance.getSignedSpeed() >= 0 && blinkTime > (1L << 19)) {
      // The warning image is loaded once, in the current language, on first use.
      if (wrongWayImage == null) {
        byte[] imgData = null;
        switch (LevelMap.language) {
          case 0:
            imgData = RecordStoreUtil.getResource("/010.png");
            break;
          case 1:
            imgData = RecordStoreUtil.getResource("/016.png");
            break;
          case 2:
            imgData = RecordStoreUtil.getResource("/012.png");
            break;
          case 3:
            imgData = RecordStoreUtil.getResource("/013.png");
            break;
          case 4:
            imgData = RecordStoreUtil.getResource("/014.png");
            break;
          case 5:
            imgData = RecordStoreUtil.getResource("/015.png");
            break;
        }
        wrongWayImage = Image.createImage(imgData, 0, imgData.length);
        imgData = null;
      }
      if (flashCounter >= 20) {
        flashCounter = 0;
      }
      // Blink: visible for 10 frames out of every 20.
      if ((flashCounter / 10) % 2 == 1) {
        g.drawImage(wrongWayImage, clipW / 2, g.getClipHeight() / 3, Graphics.HCENTER | Graphics.TOP);
      }
      flashCounter++;
    }
    if (screenState == 0) {
      g.drawImage(dashboardImage, (clipW - 5 * clipW / 240), (g.getClipHeight() - 5 * clipH / 320), Graphics.RIGHT | Graphics.BOTTOM);
      // Speeds are scaled by 3.6 and stay in 20-bit fixed point.
      long speed = Math.abs((playerCar.forwardSpeed * 36L) / 10L);
      long maxSpeed = Math.abs((playerCar.getMaxSpeed() * 36L) / 10L);
      // Moving forward, the dial covers a sixth of top speed and wraps with the remainder. Above
      // that range, the start and end angles move back by 120. In reverse, the dial covers the
      // full top speed.
      long maxDisplaySpeed = ((playerCar.forwardSpeed > 0) ? (maxSpeed / 6L) : (maxSpeed / 1L));
      long displaySpeed = speed % maxDisplaySpeed;
      long startAngle = 388;
      long endAngle = 439;
      if (speed > maxDisplaySpeed) {
        startAngle -= 120;
        endAngle -= 120;
      }
      // Target angle = start / 100 minus (end / 100) times the fraction of the dial range reached,
      // in 20-bit fixed point.
      long targetAngle = (startAngle << 20) / 100L - (endAngle << 20) / 100L * displaySpeed / maxDisplaySpeed;
      if (needleAngle == 0x3e800000L) {
        needleAngle = targetAngle;
      }
      // Needle moves a quarter of the way to its target each frame.
      long angle = needleAngle + (targetAngle - needleAngle) / 4L;
      needleAngle = angle;
      long radius = (dashboardImage.getWidth() / 2L) - 4;
      long innerRadius = (dashboardImage.getWidth() / 4L);
      int cx = clipW - dashboardImage.getWidth() / 2 - 5 * clipW / 240;
      int cy = g.getClipHeight() - dashboardImage.getHeight() / 2 - 5 * clipH / 320;
      long cosVal = MathUtil.cos(angle);
      long sinVal = MathUtil.sin(angle);
      // The needle runs from a quarter of the dashboard width out to 4 pixels short of the dial's
      // half width. It is drawn black, then white one pixel up and to the left.
      int x1 = cx + (int) ((cosVal * radius) >> 20);
      int y1 = cy - (int) ((sinVal * radius) >> 20);
      int x2 = cx + (int) ((cosVal * innerRadius) >> 20);
      int y2 = cy - (int) ((sinVal * innerRadius) >> 20);
      g.setColor(0x000000);
      g.drawLine(x2, y2, x1, y1);
      g.setColor(0xffffff);
      g.drawLine(x2 - 1, y2 - 1, x1 - 1, y1 - 1);
      if (needleImage == null) {
        byte[] imgData = RecordStoreUtil.getResource("/009.png");
        needleImage = Image.createImage(imgData, 0, imgData.length);
        imgData = null;
      }
      g.drawImage(needleImage, 5 * clipW / 240, (g.getClipHeight() - 5 * clipH / 320), Graphics.LEFT | Graphics.BOTTOM);
      // The speed number is the integer part of the scaled speed.
      drawSmallDigits(g, (int) (speed >> 20), (clipW - dashboardImage.getWidth() / 2 - 3 * clipW / 240), (clipH - dashboardImage.getHeight() * 3 / 4 + 5 * clipH / 320), true);
      x = (clipW - dashboardImage.getWidth() / 4 - 12 * clipW / 240 - 22 * clipW / 240);
      y = (clipH - dashboardImage.getHeight() / 2 - 5 * clipH / 320);
      int jd = 0;
      g.setClip(x, y, 22 * clipW / 240, speedDigits.getHeight());
      g.drawImage(speedDigits, x + 22 * clipW / 240 + jd, y + speedDigits.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
      g.setClip(0, 0, clipW, clipH);
    }
  }

  // Draws the time as minutes, seconds and hundredths, right to left.
  private void drawTime(Graphics g, int tim, int x, int y) {
    int min = tim / 1000 / 60;
    int sec = (tim / 1000) % 60;
    int msec = (tim / 10) % 100;
    int w, h;
    w = g.getClipWidth();
    h = g.getClipHeight();
    int stepX = 10 * w / 240;
    int sprW = 8 * w / 240;
    x = x - stepX - stepX;
    drawDigits(g, msec, x, y, msec < 10);
    x = x - stepX - stepX;
    g.setClip(x, y, sprW, timeDigits.getHeight());
    g.drawImage(timeDigits, -sprW * 10 + x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, w, h);
    x = x - stepX;
    drawDigits(g, sec, x, y, sec < 10);
    x = x - stepX - stepX;
    g.setClip(x, y, sprW, timeDigits.getHeight());
    g.drawImage(timeDigits, -sprW * 10 + x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, w, h);
    drawDigits(g, min, x - stepX, y, min < 10);
    g.setClip(0, 0, w, h);
  }

  /**
   * Draws digits right to left from x, cutting each one out of the timeDigits strip with a clip.
   * With force0, the loop pads with zeros: 5 draws "05" and 0 draws "00". Without it, 45 draws
   * "45" and 0 draws "0".
   */
  private void drawDigits(Graphics g, int num, int x, int y, boolean force0) {
    int digit = 0;
    int w, h;
    w = g.getClipWidth();
    h = g.getClipHeight();
    int sprW = 8 * w / 240;
    int steps = 0;
    if (force0) {
      steps = 2;
    }
    do {
      digit = num % 10;
      g.setClip(x, y, sprW, timeDigits.getHeight());
      g.drawImage(timeDigits, -digit * sprW + x, y, Graphics.TOP | Graphics.LEFT);
      x -= sprW;
      num /= 10;
      if (num == 0) {
        steps--;
      }
    } while (num > 0 || steps > 0);
    g.setClip(0, 0, w, h);
  }

  /**
   * Draws speed digits right to left, 7 pixels wide each, from the speedDigits strip.
   */
  private void drawSmallDigits(Graphics g, int num, int x, int y, boolean padded) {
    int digit = 0;
    int w, h;
    w = g.getClipWidth();
    h = g.getClipHeight();
    int sprW = 7;
    int steps = 0;
    if (padded) {
      steps = 1;
    }
    do {
      digit = num % 10;
      g.setClip(x, y, sprW, speedDigits.getHeight());
      g.drawImage(speedDigits, -digit * sprW + x, y, Graphics.TOP | Graphics.LEFT);
      x -= sprW;
      num /= 10;
      if (num == 0) {
        steps--;
      }
    } while (num > 0 || steps > 0);
    g.setClip(0, 0, w, h);
  }

  private void drawPosition(Graphics g, int place, int x, int y) {
    int w, h;
    w = g.getClipWidth();
    h = g.getClipHeight();
    int sprW = 12 * w / 240;
    int sprH = 20 * w / 240;
    g.setClip(x, y - 5 * h / 320, sprW, positionDigits.getHeight());
    // Draws the glyph at index place from the label strip, then glyph 5 as the suffix.
    g.drawImage(positionDigits, -place * sprW + x, y - 5 * h / 320, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, w, h);
    g.setClip(x + sprW, y, sprH, positionDigits.getHeight());
    g.drawImage(positionDigits, -5 * sprW + x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, w, h);
  }

  /**
   * Reads frame pacing, camera tuning and driving-assist settings. It must run before the first
   * tickTime, which divides by frameRate.
   */
  public void loadConfig(ConfigFile cfg) {
    int i;
    frameRate = cfg.getInt("basic.fps");
    camBaseDistance = cfg.getLong("cam.deb");
    camDistanceRange = cfg.getLong("cam.dev");
    camHeightBias = cfg.getLong("cam.hb");
    camDistTrack = cfg.getLong("cam.dt");
    camHeightTrack = cfg.getLong("cam.ht");
    camHeightK = cfg.getLong("cam.hk");
    camSideFactor = cfg.getLong("cam.sf");
    camForwardK = cfg.getLong("cam.fk");
    camSideK = cfg.getLong("cam.sk");
    assistOffset = cfg.getLong("ass.of");
    assistOk = cfg.getLong("ass.ok");
    assistRode = cfg.getLong("ass.rd");
    assistRemaining = cfg.getLong("ass.rm");
    int[] sm = cfg.getIntArray("ass.surfacemap");
    if (sm != null && sm.length >= 10) {
      surfaceMap = sm;
    }
    sm = cfg.getIntArray("ass.surfacemap1");
    if (sm != null && sm.length >= 10) {
      surfaceMap1 = sm;
    }
    // -911 marks a missing config value.
    i = cfg.getInt("ass.supportfly");
    if (i != -911) {
      flySupport = i != 0;
    } else {
      flySupport = false;
    }
    flyScale = cfg.getLong("ass.flyScaleG");
    if (flyScale == -911) {
      // Defaults to 1.0 in 20-bit fixed point when the key is missing.
      flyScale = 1L << 20;
    }
  }

  /**
   * Chase camera: the distance shrinks as camPull rises. camPull 1 gives base minus range, and -1
   * gives base plus range. The height grows with the player's angle to the track, and the side
   * offset follows the steering target. Both offsets are multiplied by 20 before being passed to
   * followCar, once with a last argument of 0 and once with 1.
   */
  private void updateCamera() {
    long dist = camBaseDistance - (camDistanceRange * camPull >> 20);
    long height = camHeightBias + (MathUtil.clampRatio(Math.abs(playerCar.trackAngle * camHeightK) >> 20) * dist >> 20);
    long angle = playerCar.steerTarget * camSideFactor >> 20;
    world.cameraTransform.followCar(playerCar, -20L * dist, height * 20L, -angle, 0);
    world.cameraTransform.followCar(playerCar, 20L * camDistTrack, 20L * camHeightTrack, 0, 1);
    world.cameraTransform.setView(0);
  }

  /**
   * Fixed offsets given in whole units. chooseCamera uses it to circle the finished player.
   */
  private void moveCamera(int dx, int dy) {
    world.cameraTransform.followCar(playerCar, dx * (1L << 20) * 20L, dy * (1L << 20) * 20L, 0, 0);
    world.cameraTransform.followCar(playerCar, 0, 0, 0, 1);
    world.cameraTransform.setView(2);
  }

  /**
   * Fixed high view 30 units up, used by followMode 1 and by the replay.
   */
  private void panCamera() {
    world.cameraTransform.followCar(playerCar, 0, 30 * (1L << 20), 0, 0);
    world.cameraTransform.followCar(playerCar, 20 * (1L << 20), 30 * (1L << 20), 0, 1);
    world.cameraTransform.setView(1);
  }

  // Chooses a random replay camera: a roadside point ahead, the chase camera or the high view.
  private void pickCameraTarget() {
    // Replay camera 0 is a roadside point, 1 the chase camera and 2 the high view.
    replayCamera = Math.abs(MathUtil.nextRandom()) % 3;
    if (replayCamera == 0) {
      if (roadsideCamera == null) {
        roadsideCamera = new PhysicsBody();
      }
      // The roadside point is 1000 units ahead of the player, on a random edge at half the road
      // width.
      roadsideDistance = playerCar.trackDistance + 20 * (1L << 20) * 50;
      if ((MathUtil.nextRandom() & 1) == 1) {
        roadsideCamera.position.copyFrom(track.offsetPointAtDistance(roadsideDistance, (track.roadWidth / 2L), playerCar.trackIndex));
      } else {
        roadsideCamera.position.copyFrom(track.offsetPointAtDistance(roadsideDistance, -(track.roadWidth / 2L), playerCar.trackIndex));
      }
    } else {
      if (replayCamera == 1) {
        replayCameraTimer = 5L << 20;
      } else {
        if (replayCamera == 2) {
          replayCameraTimer = 5L << 20;
        }
      }
    }
  }

  private void updateCameraMode(long dt) {
    if (retarget) {
      retarget = false;
      pickCameraTarget();
    }
    if (replayCamera == 0) {
      world.cameraTransform.followCar(roadsideCamera, 0, 30L << 20, 0, 0);
      world.cameraTransform.followCar(playerCar, 0, 0, 0, 1);
      world.cameraTransform.setView(3);
      // Measures the shorter way around the lap. A new camera is picked once the player is more
      // than 1010 units from the roadside point, either before or after passing it.
      long traveled = Math.abs(playerCar.trackDistance - roadsideDistance);
      if (traveled > track.halfLength) {
        traveled = track.totalLength - traveled;
      }
      retarget = traveled > (1010L << 20);
    }
    if (replayCamera == 1) {
      updateCamera();
      // The chase and high views each last 5 seconds, then a new one is picked on the next call.
      replayCameraTimer -= dt;
      retarget = replayCameraTimer < 0;
    }
    if (replayCamera == 2) {
      panCamera();
      replayCameraTimer -= dt;
      retarget = replayCameraTimer < 0;
    }
  }

  /**
   * Ends the race early, with the player ranked last, and asks for a pause with the chosen mode.
   */
  public void begin(int i) {
    pauseRequested = true;
    gameMode = i;
    finishNow();
  }

  /**
   * The first call opens the menu. A later call, while the menu is at offset 0, makes it slide out
   * with exit action 1.
   */
  public void showOverlay() {
    if (overlay == null) {
      overlay = new MenuView(stage, this);
    } else {
      if (overlay.offsetX == 0) {
        overlay.sliding = true;
        overlay.exitAction = 1;
      }
    }
  }

  /**
   * Does nothing for a body that already has a slot. When the table is full it doubles in size, so
   * the scan from freeSpriteHint always finds a free slot.
   */
  public void addSprite(PhysicsBody s) {
    int i;
    if (s.spriteSlot < 0) {
      if (spriteCount == sprites.length) {
        PhysicsBody[] tmp = new PhysicsBody[sprites.length * 2];
        System.arraycopy(sprites, 0, tmp, 0, sprites.length);
        sprites = tmp;
      }
      for (i = freeSpriteHint; i < sprites.length; i++) {
        if (sprites[i] == null) {
          s.spriteSlot = i;
          sprites[i] = s;
          spriteCount++;
          freeSpriteHint = i + 1;
          if (i > lastSpriteIndex) {
            lastSpriteIndex = i;
          } else if (i < firstSpriteIndex) {
            firstSpriteIndex = i;
          }
          break;
        }
      }
    }
  }

  /**
   * Only removal at either end moves the first or last index. Holes inside the range stay, and the
   * sprite loops skip them with null checks.
   */
  public void removeSprite(PhysicsBody s) {
    if (s.spriteSlot >= 0) {
      sprites[s.spriteSlot] = null;
      if (s.spriteSlot == lastSpriteIndex) {
        lastSpriteIndex--;
      } else if (s.spriteSlot == firstSpriteIndex) {
        firstSpriteIndex++;
      }
      if (s.spriteSlot < freeSpriteHint) {
        freeSpriteHint = s.spriteSlot;
      }
      spriteCount--;
      // Setting spriteSlot to -1 marks the sprite as not added, so calling addSprite or removeSprite
      // twice does nothing the second time.
      s.spriteSlot = -1;
    }
  }

  private void updateSprites(long dt) {
    // The near distance is detailLevel tiles, the same look-ahead drawWorld uses.
    long step = (long) detailLevel * track.tileSize << 20;
    for (int i = firstSpriteIndex; i <= lastSpriteIndex; i++) {
      PhysicsBody s = sprites[i];
      if (s != null) {
        s.checkNear(world.cameraTransform, step);
        s.tick(dt);
      }
    }
  }

  private void tickSprites(long dt) {
    for (int i = firstSpriteIndex; i <= lastSpriteIndex; i++) {
      PhysicsBody s = sprites[i];
      if (s != null) {
        s.lateTick(dt);
      }
    }
  }

  private void stepSprites(long dt, boolean restore) {
    for (int i = firstSpriteIndex; i <= lastSpriteIndex; i++) {
      PhysicsBody s = sprites[i];
      if (s != null) {
        s.settle(dt, restore);
      }
    }
  }

  /**
   * In the replay, the camera is left to the timed replay cameras. A finished player gets the
   * fixed orbit offset, and camera modes other than 0 and 1 are not driven from here.
   */
  private void chooseCamera(long dt, int keys) {
    if (screenState == 2) {
      updateCameraMode(dt);
      return;
    }
    if (playerCar.hasFinished) {
      moveCamera(12, 2);
      return;
    }
    if (world.cameraTransform.mode != 0) {
      if (world.cameraTransform.mode != 1) {
        return;
      }
    }
    // camPull rises while the player's physics step mode is 2. It falls while the player speeds up
    // or reverses, and otherwise holds.
    if (playerCar.physicsInstance.stepMode == 2) {
      camPull += dt;
      // camPull moves between -1 and 1 in 20-bit fixed point. updateCamera uses it to pull the
      // camera closer or push it further back.
      if (camPull > (1L << 20)) {
        camPull = 1L << 20;
      }
    } else {
      if (playerCar.forwardSpeed > lastSpeed || playerCar.forwardSpeed < 0) {
        camPull -= dt;
        if (camPull < -(1L << 20)) {
          camPull = -(1L << 20);
        }
      }
    }
    lastSpeed = playerCar.forwardSpeed;
    hintShown = false;
    if (followMode == 0) {
      updateCamera();
    }
    if (followMode == 1) {
      panCamera();
    }
  }
}
