/*
 * Holds the camera, a slot table of models to draw, sky and background state, and global render
 * options, and hands drawing to a static renderer shared by every scene. addModel and removeModel
 * keep each model's slotIndex, the model count, the used slot bounds and the start of the
 * free-slot search in step. Static flags and name lists come from a config resource in
 * loadOptimizeConfig and are read by other classes, such as TileMap when it assigns layers.
 * isInView tests a ground-plane point against the camera's yaw and field of view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene2 {
    public static long frameTime;
    public CameraState cameraTransform = new CameraState(0L, 0L, 1048576000L);  // 相机变换
    /**
     * Null entries are free slots; the array doubles when every slot is taken.
     */
    public Model3D[] models = new Model3D[32];   // 模型列表
    public int modelCount;
    public int minSlot;
    public int maxSlot;
    /**
     * Every slot below this index is in use, so the search for a free slot can start here.
     */
    private int freeSearchStart;
    /**
     * Model3D also asks this renderer for new meshes and textures.
     */
    public static Renderer renderer = new DefaultRenderer();
    public static int layerBase = 0;
    public static int layerTops = layerBase + 1;
    public static int layerTransparent = layerTops + 1;
    private Vec2 viewport = new Vec2();
    public static int drawCount = 0;
    public static int skipCount = 0;
    /**
     * TileMap.render resets this and counts each tile that has models.
     */
    public static int visitedTiles = 0;
    public static boolean animateEnabled = false;
    public static boolean blurEnabled = false;
    public static boolean haloEnabled = false;
    public static boolean fogEnabled = false;
    public static boolean carLightEnabled = false;
    public static boolean carShadowEnabled = false;
    public static boolean carTextureEnabled = false;
    public static int sunX = 1000;
    public static int sunY = -2000;
    public static int sunZ = 1000;
    public int bgColor = -1;
    public Model3D sceneModel;
    public int[] skySpeed = null;
    public int[] skyLoc = null;
    public int[] skyFrame = null;
    public Banner[] skyLayers = null;    // 纹理
    public int skyRepeat = 1;
    public Image background = null;
    public int offsetX = 0;
    public int offsetY = 0;
    public static String[] billboardNames = null;
    public static String[] transparentNames = null;
    public static String[] topsNames = null;

    public void paint(Graphics graphics) {
        // Any exception from drawing is printed and swallowed, so the second log call runs only
        // when drawing finishes.
        try {
            Log.logEvent(4, "rw ");
            renderer.draw(graphics, this);
            Log.logCode(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 向渲染槽位添加模型，已有槽位则忽略
    public void addModel(Model3D model) {
        if (model.slotIndex < 0) {
            int i;
            // Full table: 32 models in 32 slots grows to 64 slots, and the scan from
            // freeSearchStart (32) takes slot 32.
            if (modelCount == models.length) {
                Model3D[] grown = new Model3D[models.length * 2];
                System.arraycopy(models, 0, grown, 0, models.length);
                models = grown;
            }
            // Since all slots below freeSearchStart are taken and modelCount is below the length,
            // this scan finds a free slot.
            for (i = freeSearchStart; i < models.length; i++) {
                if (models[i] == null) {
                    model.slotIndex = i;
                    models[i] = model;
                    modelCount++;
                    freeSearchStart = i + 1;
                    if (i > maxSlot) {
                        maxSlot = i;
                    } else if (i < minSlot) {
                        minSlot = i;
                    }
                    return;
                }
            }
        }
    }

    // 移除模型并更新min/max，未持有槽位则忽略
    public void removeModel(Model3D model) {
        // The model must be in this scene's table, since its slotIndex is used to clear the entry
        // here.
        if (model.slotIndex >= 0) {
            models[model.slotIndex] = null;
            if (model.slotIndex == maxSlot) {
                maxSlot--;
            } else if (model.slotIndex == minSlot) {
                minSlot++;
            }
            // Lowering the search start keeps the rule that every slot below it is occupied.
            if (model.slotIndex < freeSearchStart) {
                freeSearchStart = model.slotIndex;
            }
            modelCount--;
            model.slotIndex = -1;
        }
    }

    /**
     * Each model's slotIndex is cleared with its slot, so it can be added again.
     */
    public void clearModels() {
        int i = 0;
        while (i < models.length) {
            if (models[i] != null) models[i].slotIndex = -1;
            models[i] = null;
            i++;
        }
        modelCount = 0;
        minSlot = 0;
        maxSlot = 0;
        freeSearchStart = 0;
    }

    public void setFieldOfView(long fov) {
        renderer.setFieldOfView(fov);
    }

    public static int maxTriangleRadius(short[] vertices) {
        // Largest distance from the vertical axis over all vertices, using x and z only: a vertex
        // (3, 9, 4) gives 5.
        int maxRadius = 0;
        for (int i = 0; i < vertices.length; i += 3) {
            short vx = vertices[i + 0];
            short vy = vertices[i + 1];
            short vz = vertices[i + 2];
            int distanceSq = vx * vx + vz * vz;
            int r = MathUtil.sqrt(distanceSq);
            if (r > maxRadius) {
                maxRadius = r;
            }
        }
        return maxRadius;
    }

    public boolean isInView(long radius, long x, long z) {
        if (radius < 0L) {
            // A negative radius skips the test and counts as visible.
            return true;
        }
        // Half of the renderer's field of view is taken as degrees and turned into
        // fixed-point radians; drawK is its tangent.
        long angle = renderer.getFieldOfView() / 2L / 180L * 3294198L >> 20;
        long sin = MathUtil.sin(angle);
        long cos = MathUtil.cos(angle);
        long drawK = (sin << 20) / cos;
        viewport.set(x, z);
        // The camera yaw plus 1647099 is converted with the inverse of the factor above before
        // rotating the point into view space.
        viewport.rotate(((cameraTransform.yaw + 1647099L) * 180L) * 1048576L / 3294198L);
        if (viewport.yComponent > radius) {
            return false;
        }
        // Half-width of the view at the point's depth; dividing the radius by cos widens it so a
        // sphere touching the edge still passes. With drawK 1048576, a rotated y of -100 world
        // units, radius 10 and cos about 0.707, points up to about 114 across are kept.
        long viewW = Math.abs(viewport.yComponent) * drawK >> 20;
        long past = (radius << 20) / cos;
        if (Math.abs(viewport.xComponent) > viewW + past) {
            return false;
        }
        return true;
    }

    public static void loadOptimizeConfig() {
        ConfigFile ctf = new ConfigFile(RecordStoreUtil.getResource("/optimize.cfg"));
        // Each flag is true only when its value is exactly 1.
        animateEnabled = ctf.getInt("onanimate") == 1;
        blurEnabled = ctf.getInt("onblur") == 1;
        haloEnabled = ctf.getInt("onhalo") == 1;
        carTextureEnabled = ctf.getInt("oncarTypt") == 1;
        carLightEnabled = ctf.getInt("oncarlt") == 1;
        carShadowEnabled = ctf.getInt("oncarShd") == 1;
        // TileMap.load matches sources against these lists, so this must run before it for layers
        // and billboards to apply.
        billboardNames = ctf.getStringArray("billboard");
        transparentNames = ctf.getStringArray("transparent");
        topsNames = ctf.getStringArray("tops");
    }

    public static void setSunDirection(int x, int y, int z) {
        Scene2.sunX = x;
        Scene2.sunY = y;
        Scene2.sunZ = z;
    }

    public void loadModel(String meshName, String textureName) {
        // Parts come from the Model3D cache, so a mesh already loaded is shared rather than read
        // again.
        sceneModel = new Model3D(meshName, textureName);
    }

    public void loadSkyLayer(String filename, int index) {
        // Sky layers are loaded only after the array exists; a failed load leaves the slot as it
        // was.
        if (skyLayers != null) {
            try {
                Banner banner = new Banner(filename);
                // An index outside skyLayers throws inside the try and is ignored like a failed
                // load.
                skyLayers[index] = banner;
            } catch (Exception e) {
            }
        }
    }

    public void setBackground(Image bg, int x, int y) {
        background = bg;
        offsetX = x;
        offsetY = y;
    }

    public void releaseResources() {
        // Only references held here are dropped; the model slot table and the Model3D part cache
        // keep theirs.
        sceneModel = null;
        skySpeed = null;
        skyLoc = null;
        skyFrame = null;
        skyLayers = null;
        background = null;
    }
}
