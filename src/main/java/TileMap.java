/*
 * Builds a tile grid from a config file and, each frame, feeds the models of tiles around the
 * camera into a Scene2. load first reads a table of source objects, each a drawable model or a
 * model-less marker for a flight-model type, then reads per-tile placements that copy a source
 * model to a position and yaw, and passes placements of marker sources to FlightModel.spawn.
 * render removes the previous frame's models, then adds tiles ring by ring from the farthest to
 * the camera's tile. Positions are 20-bit fixed point; tile coordinates are world units divided by
 * tileSize and offset by minX and minZ into the grid array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TileMap {
    /**
     * World units along each side of a square tile.
     */
    public int tileSize;
    private int tilesX;
    private int tilesZ;
    /**
     * Tile coordinate of the grid's first column and row, which may be negative.
     */
    private int minX;
    private int minZ;
    /**
     * Null for tiles with no placed models.
     */
    private CarEntry[][] tileObjects;       // [tile][object]
    /**
     * Set to the last placed copy of the source whose name starts with "/start"; with no such
     * source, startIndex stays 0 and the last copy of source 0 is taken.
     */
    public Model3D startModel = null;
    /**
     * Reused by every toTileCoords call, so each result must be read before the next call.
     */
    private int[] tileCoords = new int[2];
    /**
     * Starts at 128 entries and doubles when a frame shows more models.
     */
    private Model3D[] visibleModels = new Model3D[128];
    private int visibleCount = 0;

    public void load(ConfigFile config) {
        // Maps a flight-model slot to its source index, -1 for none; only slots 3 to 6 are filled
        // here.
        int[] carModels = new int[7];
        for (int i = 0; i < 7; i++) {
            carModels[i] = -1;
        }
        int startIndex = 0;
        int[] minXZ;
        int[] tilesXZ;
        int nSources = config.getInt("nSources");
        if (nSources <= 0) {
            // With no sources, tilesX and tilesZ stay 0 and tileAt returns null everywhere.
            return;
        }
        tileSize = config.getInt("tileSize");
        tilesXZ = config.getIntArray("tilesXZ");
        tilesX = tilesXZ[0];
        tilesZ = tilesXZ[1];
        minXZ = config.getIntArray("minXZ");
        minX = minXZ[0];
        minZ = minXZ[1];
        CarEntry[] sourceObjects = new CarEntry[nSources];
        for (int oi = 0; oi < sourceObjects.length; oi++) {
            String key = "source" + oi + ".";
            String source = config.getString(key + "3D");
            String[] texture = config.getStringArray(key + "texture");
            int[] topoY = config.getIntArray(key + "topoY");
            String label = config.getString(key + "comment");
            int carIdx = -1;
            // Later checks override earlier ones: "/a_tree" gives 3, while "/mtl01" gets the 65535
            // marker, which gets no model and no slot entry.
            if (source.indexOf("/a_") == 0) {
                carIdx = 3;
            }
            if (source.indexOf("/b_") == 0) {
                carIdx = 4;
            }
            if (source.indexOf("/c_") == 0) {
                carIdx = 5;
            }
            if (source.equals("/mtl02")) {
                carIdx = 6;
            }
            if (source.equals("/mtl01")) {
                carIdx = 65535;
            }
            if (carIdx >= 0) {
                if (carIdx != 65535) {
                    // Config keys are stored, not names: source 4 records "source4.3D" and
                    // "source4.texture".
                    FlightModel.modelNames[carIdx] = "source" + oi + ".3D";
                    FlightModel.textureNames[carIdx] = "source" + oi + ".texture";
                    carModels[carIdx] = oi;
                }
                sourceObjects[oi] = new CarEntry(null, topoY, label);
            } else {
                // Only the first texture name is used as the material base.
                Model3D model = new Model3D(source, texture[0]);
                int k;
                // Lists are checked in order, so a name in both tops and transparent ends
                // transparent; the "/start" check below then forces tops.
                if (Scene2.topsNames != null) {
                    for (k = 0; k < Scene2.topsNames.length; k++) {
                        if (Scene2.topsNames[k].equals(source)) {
                            model.layer = Scene2.layerTops;
                        }
                    }
                }
                if (Scene2.transparentNames != null) {
                    for (k = 0; k < Scene2.transparentNames.length; k++) {
                        if (Scene2.transparentNames[k].equals(source)) {
                            model.layer = Scene2.layerTransparent;
                        }
                    }
                }
                if (Scene2.billboardNames != null) {
                    for (k = 0; k < Scene2.billboardNames.length; k++) {
                        if (Scene2.billboardNames[k].equals(source)) {
                            model.billboard = true;
                        }
                    }
                }
                sourceObjects[oi] = new CarEntry(model, topoY, label);
                if (source.indexOf("/start") == 0) {
                    model.layer = Scene2.layerTops;
                    startIndex = oi;
                }
            }
        }
        System.gc();
        // One Vector per grid cell, made only when a placement lands there.
        Vector[] allObjects = new Vector[tilesX * tilesZ];
        for (int z = minZ; z < minZ + tilesZ; z++) {
            for (int x = minX; x < minX + tilesX; x++) {
                // With minX -2, tilesX 5, x = 1 and z = minZ + 3, the cell is 3 + 15 = 18.
                int tile = (x - minX) + ((z - minZ) * tilesX);
                int index = 0;
                // Objects are read as object0, object1 and so on until the tile key is missing;
                // that break is the real exit.
                do {
                    String tileId = "tile(" + x + "," + z + ")";
                    String tilePrefix = tileId + ".object" + index + ".";
                    String source;
                    if ((source = config.getString(tilePrefix + "tile")) == null) {
                        break;
                    }
                    int translation[] = config.getIntArray(tilePrefix + "translation");
                    int rotate[] = config.getIntArray(tilePrefix + "rotate");
                    // The tile value names a source, e.g. "source12" gives index 12.
                    int si = Integer.parseInt(source.substring("source".length()));
                    short id = config.getShort(tilePrefix + "id");
                    CarEntry srcObj = sourceObjects[si];
                    for (int j = 0; j < 7; j++) {
                        if (carModels[j] == si) {
                            // The tile centre is passed as a Vec3 alongside the raw translation
                            // and rotation arrays.
                            FlightModel.spawn(config, j, id, config.getIntArray(tilePrefix + "translation"), config.getIntArray(tilePrefix + "rotate"), new Vec3((long) ((x * tileSize) + (tileSize / 2)) * 1048576L, 0L, (long) ((z * tileSize) + (tileSize / 2)) * 1048576L));
                            break;
                        }
                    }
                    if (srcObj.model != null) {
                        Model3D model = new Model3D(srcObj.model);
                        if (translation != null) {
                            // Translation is in world units and scaled to fixed point; without it
                            // the tile centre is used, e.g. x = 3 with tileSize 100 gives 350 *
                            // 1048576.
                            model.position.set((long) translation[0] * 1048576L, (long) translation[1] * 1048576L, (long) translation[2] * 1048576L);
                        } else {
                            model.position.set((long) ((x * tileSize) + (tileSize / 2)) * 1048576L, 0L, (long) ((z * tileSize) + (tileSize / 2)) * 1048576L);
                        }
                        if (rotate != null) {
                            // Only rotate[3] is used, as the yaw: 90 gives 90 * 3294198 * 2 / 360
                            // = 1647099.
                            model.setAngles(0L, (long) rotate[3] * 3294198L * 2L / 360L, 0L);
                        }
                        // The topoY and label arrays are shared with the source entry.
                        CarEntry placed = new CarEntry(model, srcObj.topoY, srcObj.label);
                        if (allObjects[tile] == null) {
                            allObjects[tile] = new Vector<>();
                        }
                        allObjects[tile].addElement(placed);
                        if (startIndex == si) {
                            startModel = model;
                        }
                    }
                } while (++index != 0);
            }
        }
        // Vectors are turned into arrays; empty cells stay null.
        tileObjects = new CarEntry[allObjects.length][];
        for (int i = 0; i < allObjects.length; i++) {
            Vector vec = allObjects[i];
            if (vec != null) {
                tileObjects[i] = new CarEntry[vec.size()];
                for (int j = 0; j < vec.size(); j++) {
                    tileObjects[i][j] = (CarEntry) vec.elementAt(j);
                }
            }
        }
        System.gc();
    }

    private CarEntry[] tileAt(int x, int z) {
        // Returns null outside the grid as well as for empty cells.
        int gridX = x - minX;
        int gridZ = z - minZ;
        if (gridX < 0 || gridZ < 0 || gridX >= tilesX || gridZ >= tilesZ) {
            return null;
        }
        return tileObjects[gridX + (gridZ * tilesX)];
    }

    private int[] toTileCoords(long x, long z) {
        // Java division truncates toward zero, so negatives are moved down one: x = -50 with
        // tileSize 100 gives 0, then -1.
        tileCoords[0] = (int) (x >> 20) / tileSize;
        if (x < 0L) {
            tileCoords[0]--;
        }
        tileCoords[1] = (int) (z >> 20) / tileSize;
        if (z < 0L) {
            tileCoords[1]--;
        }
        return tileCoords;
    }

    // 按与相机所在瓦片的切比雪夫距离由远及近，把范围内瓦片的模型加入场景
    public void render(Scene2 scene, Graphics screen, long minX, long minZ, long maxX, long maxZ) {
        int i;
        int j;
        Scene2.visitedTiles = 0;
        releaseVisible(scene);
        int[] ic = toTileCoords(scene.cameraTransform.position.x, scene.cameraTransform.position.z);
        int ix = ic[0];
        int iz = ic[1];
        // minX and the other bounds here are fixed-point world coordinates that hide the grid
        // fields of the same names; tileAt still uses the fields.
        int[] tile = toTileCoords(minX, minZ);
        // The box is widened by one tile on each side.
        int x0 = tile[0] - 1;
        int z0 = tile[1] - 1;
        tile = toTileCoords(maxX, maxZ);
        int x1 = tile[0] + 1;
        int z1 = tile[1] + 1;
        // Largest ring reaching the box edge: camera tile (5,5) with a box from (2,3) to (9,7)
        // gives max(3, 4, 2, 2) = 4, so rings 4 down to 0 are processed.
        int maxRadius = Math.max(Math.max(ix - x0, x1 - ix), Math.max(iz - z0, z1 - iz));
        int ring;
        // 从最外圈向内逐圈处理
        for (ring = maxRadius; ring >= 0; ring--) {
            // Each ring rescans the whole box and keeps only tiles at that distance, so every tile
            // in the box is visited once.
            for (i = x0; i <= x1; i++) {
                for (j = z0; j <= z1; j++) {
                    int r = Math.max(Math.abs(i - ix), Math.abs(j - iz));
                    if (r == ring) {
                        CarEntry[] objects = tileAt(i, j);
                        if (objects != null) {
                            Scene2.visitedTiles++;
                            addVisible(scene, objects);
                        }
                    }
                }
            }
        }
    }

    private void releaseVisible(Scene2 scene) {
        for (int i = 0; i < visibleCount; i++) {
            // removeModel clears each slot and slotIndex; models that were never added are
            // ignored.
            scene.removeModel(visibleModels[i]);
        }
        visibleCount = 0;
    }

    private void addVisible(Scene2 scene, CarEntry[] objects) {
        for (int i = 0; i < objects.length; i++) {
            Model3D model = objects[i].model;
            // Each model is added to the scene and recorded so the next frame can remove it.
            scene.addModel(model);
            if (visibleCount == visibleModels.length) {
                // The list doubles when full, e.g. from 128 to 256.
                Model3D[] grown = new Model3D[visibleCount * 2];
                System.arraycopy(visibleModels, 0, grown, 0, visibleCount);
                visibleModels = grown;
            }
            visibleModels[visibleCount++] = model;
        }
    }
}
