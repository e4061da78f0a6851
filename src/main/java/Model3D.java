/*
 * Builds a drawable model from numbered mesh parts and numbered material variants, counting each
 * by probing resources under indexed names until one is missing. Parts are kept in a static table
 * keyed by part name, so models made from the same mesh name, and copies made with the copy
 * constructor, hold the same Scene objects, and blend mode or texture changes reach every holder.
 * loadMesh parses a chunked binary mesh through static read helpers that share one buffer and
 * cursor, so only one load can run at a time, and expands indexed vertices and texture coordinates
 * into flat per-corner arrays for the scene.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class Model3D {
    public Transform root;
    public Vec3 position = new Vec3();
    public long angleX;
    public long angleY;
    public long angleZ;
    /**
     * One Scene per indexed mesh part; the array and its Scene objects may be shared with other
     * models.
     */
    public Scene[] parts;
    /**
     * One material per indexed material name; materialIndex picks the one applied to every part.
     */
    public NamedCache[] materials;
    public int blendMode;
    public int materialIndex = 0;   // 材质索引
    public int currentPart = 0;     // 当前可见部分
    public boolean enabled = true;
    /**
     * TileMap raises this to Scene2.layerTops or Scene2.layerTransparent for source names found in
     * the config lists.
     */
    public int layer = Scene2.layerBase;
    public boolean billboard = false;
    /**
     * A model holds at most one slot, since Scene2.addModel ignores any model whose index is
     * already 0 or more; removeModel and clearModels set it back to -1.
     */
    public int slotIndex = -1;      // 场景渲染索引
    /**
     * Keyed by indexed part name and shared by all instances until clearCache replaces it.
     */
    private static Hashtable cache = new Hashtable<>();
    /**
     * Cursor and buffer shared by the static read helpers; loadMesh resets the cursor and fills
     * the buffer at its start.
     */
    private static int readOffset = 0;
    private static byte[] data;

    public void setAngles(long x, long y, long z) {
        angleX = x;
        angleY = y;
        angleZ = z;
    }

    public Model3D(String meshName, String materialBase) {
        currentPart = 0;
        // If no part resource exists this array is empty.
        parts = new Scene[countParts(meshName)];
        materialIndex = 0;
        // chooseBlendMode at the end reads materials[0], so at least one material resource must
        // exist.
        materials = new NamedCache[countMaterials(materialBase)];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = NamedCache.getOrCreate(indexedName(materialBase, i));
        }

        for (int i = 0; i < parts.length; i++) {
            // For mesh "wheel", index 0 gives "wheel" and index 2 gives "wheel#2".
            String partName = indexedName(meshName, i);
            // A hit reuses the Scene built by an earlier model with the same mesh name, so the
            // parts are shared.
            Scene scene = (Scene) cache.get(partName);
            if (scene == null) {
                // The cache only stores the Scene returned here; loading happens through
                // load with the same indexed name.
                scene = Scene2.renderer.createMesh();
                scene.load(indexedName(meshName, i));
                cache.put(partName, scene);
            }
            parts[i] = scene;
        }
        // Because the parts may be shared, this resets the blend mode seen by every earlier model
        // using them.
        chooseBlendMode();
    }

    // 若任一候选名存在于资源中则返回true
    private boolean anyExists(String base, String[] suffixes) {
        for (int j = 0; j < suffixes.length; j++) {
            if (RecordStoreUtil.resourceExists(base + suffixes[j])) {
                return true;
            }
        }
        return false;
    }

    // 统计带"#n"后缀的网格部分数量
    private int countParts(String baseName) {
        int count = 0;
        // A fresh mesh object is made only to read its extension list.
        String[] meshExtensions = Scene2.renderer.createMesh().getExtensions();
        // A part counts as present if its name with any one of the mesh extensions exists as a
        // resource.
        while (anyExists(indexedName(baseName, count), meshExtensions)) {
            // Counting stops at the first missing index: with "car" and "car#1" present and
            // "car#2" absent the result is 2, and "car#3" is ignored even if present.
            count++;
        }
        return count;
    }

    // 统计带"#n"后缀的材质数量
    private int countMaterials(String baseName) {
        int count = 0;
        // Same probing as countParts, but against the texture extensions.
        String[] textureExtensions = Scene2.renderer.createTexture().getExtensions();
        while (anyExists(indexedName(baseName, count), textureExtensions)) {
            count++;
        }
        return count;
    }

    // 生成索引名："name"（0号）或"name#n"（n > 0）
    private String indexedName(String base, int index) {
        if (index == 0) {
            return base;
        }
        return base + "#" + index;
    }

    public static void clearCache() {
        // Every cached part gets release() called before the table is dropped, so parts still held by
        // live models are affected too.
        Enumeration parts = cache.elements();
        while (parts.hasMoreElements()) {
            ((Scene) parts.nextElement()).release();
        }
        // With a new table, later constructors load every part from resources again.
        cache = new Hashtable<>();
        System.gc();
        NamedCache.clearAll();
    }

    private void chooseBlendMode() {
        if (materials[materialIndex].isBlended()) {
            // Blend mode 2 when the current material is blended, otherwise mode 0.
            setBlendMode(2);
        } else {
            setBlendMode(0);
        }
    }

    /**
     * Clamps to the valid part range: with 3 parts, -1 becomes 0 and 5 becomes 2. Only currentPart
     * changes; the Scene objects are untouched.
     */
    public void setFrame(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= parts.length) {
            index = parts.length - 1;
        }
        currentPart = index;
    }

    /**
     * Same clamping as setFrame, but returns the part without changing currentPart.
     */
    public Scene getPart(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= parts.length) {
            index = parts.length - 1;
        }
        return parts[index];
    }

    /**
     * Shares the parts and materials arrays with the source rather than copying them; position,
     * angles and slotIndex start fresh, so the copy is not in any scene slot yet.
     */
    public Model3D(Model3D other) {
        materials = other.materials;
        parts = other.parts;
        // Pushes the blend mode into the shared parts, which changes what every model using those parts
        // selects.
        setBlendMode(other.blendMode);
        // root is neither copied nor set here, so it stays null in the copy.
        currentPart = other.currentPart;
        materialIndex = other.materialIndex;
        enabled = other.enabled;
        layer = other.layer;
        billboard = other.billboard;
    }

    /**
     * Clamps like setFrame (with 3 materials, 7 becomes 2) and applies the texture to every part,
     * which also reskins every model sharing these parts. The blend mode is not re-chosen for the
     * new material.
     */
    public void setSkin(int materialIndex) {
        if (materialIndex < 0) {
            materialIndex = 0;
        }
        if (materialIndex >= materials.length) {
            materialIndex = materials.length - 1;
        }
        this.materialIndex = materialIndex;
        for (int i = 0; i < parts.length; i++) {
            parts[i].setTexture(materials[this.materialIndex]);
        }
    }

    /**
     * Stored on this model and pushed into each shared part, so the last caller decides the mode
     * for all models using them.
     */
    public void setBlendMode(int mode) {
        blendMode = mode;
        for (int i = 0; i < parts.length; i++) {
            parts[i].setBlendMode(mode);
        }
    }

    // 从资源加载网格数据
    public static boolean loadMesh(String resourceName, Scene scene) {
        // The cursor is static, so it must be reset before each parse.
        readOffset = 0;
        short[] vertCoords = null;
        int[] vertIdx = null;
        short[] tuv = null;
        short[] tuvIdx = null;
        int uvMode = 1;
        // If the exact name is missing, the part before the first '.' is tried: "/car.bin" falls
        // back to "/car".
        data = RecordStoreUtil.getResource(resourceName);
        if (data == null) {
            data = RecordStoreUtil.getResource(resourceName.substring(0, resourceName.indexOf('.')));
        }
        if (data == null) {
            return false;
        }
        // Header chunk: the tag is read but not checked, then a 16-bit size counting the bytes
        // after it, a body type byte, a float scale turned into 20-bit fixed point and a 16-bit
        // origin per axis; jumping to nextChunk skips any further header bytes.
        readTag();
        short chunkSize = readShort();
        int nextChunk = readOffset + chunkSize;
        byte bodyType = readByte();
        long scale = readFixed();
        short originX = readShort();
        short originY = readShort();
        short originZ = readShort();
        readOffset = nextChunk;
        // Each later chunk is tag, size, body; unknown tags are skipped by the jump at the end of
        // the loop.
        while (readOffset < data.length) {
            String tag = readTag();
            chunkSize = readShort();
            nextChunk = readOffset + chunkSize;
            if (tag.equals("TUVC")) {
                // One unsigned byte per texture coordinate component, stored as u,v pairs.
                tuv = new short[chunkSize];
                for (int i = 0; i < chunkSize; i++) {
                    tuv[i] = readUnsignedByte();
                }
            } else if (tag.equals("TIDX")) {
                // A TIDX chunk switches UVs to their own index list instead of reusing the vertex
                // indices.
                tuvIdx = new short[chunkSize / 2];
                for (int i = 0; i < chunkSize / 2; i++) {
                    tuvIdx[i] = readShort();
                }
                uvMode = 0;
            } else if (tag.equals("VERT")) {
                // Body type 1 packs each coordinate in one byte, 2 in two bytes; the array length
                // divides the byte size by the same value. The chunk must hold whole x,y,z
                // triples.
                vertCoords = new short[chunkSize / bodyType];
                if (bodyType == 1) {
                    for (int i = 0; i < chunkSize; i += 3) {
                        // Packed coordinates are origin + byte * scale >> 20: with a scale of 0.5
                        // (524288 after readFixed) and originX 10, byte 200 gives 10 + 100 = 110.
                        vertCoords[i] = (short) (originX + ((readUnsignedByte() * scale) >> 20));
                        vertCoords[i + 1] = (short) (originY + ((readUnsignedByte() * scale) >> 20));
                        vertCoords[i + 2] = (short) (originZ + ((readUnsignedByte() * scale) >> 20));
                    }
                } else {
                    int bytes = chunkSize / 2;
                    for (int i = 0; i < bytes; i += 3) {
                        vertCoords[i] = readShort();
                        vertCoords[i + 1] = readShort();
                        vertCoords[i + 2] = readShort();
                    }
                }
            } else if (tag.equals("VIDX")) {
                vertIdx = new int[chunkSize / 2];
                for (int i = 0; i < chunkSize / 2; i++) {
                    // readShort is signed, so indices must stay within 0..32767.
                    vertIdx[i] = readShort();
                }
            }
            readOffset = nextChunk;
        }
        // VERT, VIDX and TUVC chunks must all be present, as their arrays are used unchecked from
        // here. Each index yields one corner: indices {0, 2, 2} copy vertex 0 then vertex 2 twice.
        short[] outVerts = new short[vertIdx.length * 3];
        for (int i = 0; i < vertIdx.length; i++) {
            outVerts[i * 3] = vertCoords[vertIdx[i] * 3];
            outVerts[i * 3 + 1] = vertCoords[vertIdx[i] * 3 + 1];
            outVerts[i * 3 + 2] = vertCoords[vertIdx[i] * 3 + 2];
        }
        short[] outTuv = new short[vertIdx.length * 2];
        if (uvMode == 0) {
            // With tuvIdx[1] = 4, corner 1 takes tuv[8] and tuv[9]. The output is sized by the
            // vertex indices, so corners beyond tuvIdx keep 0.
            for (int i = 0; i < tuvIdx.length; i++) {
                outTuv[i * 2] = tuv[tuvIdx[i] * 2];
                outTuv[i * 2 + 1] = tuv[tuvIdx[i] * 2 + 1];
            }
        } else {
            for (int i = 0; i < vertIdx.length; i++) {
                outTuv[i * 2] = tuv[vertIdx[i] * 2];
                outTuv[i * 2 + 1] = tuv[vertIdx[i] * 2 + 1];
            }
        }
        // Vertices are already expanded per corner, so the face list is simply 0, 1, 2 and so on.
        int[] outFaces = new int[outVerts.length / 3];
        for (int i = 0; i < outFaces.length; i++) {
            outFaces[i] = i;
        }
        // The buffer is dropped before handing over the mesh so it can be collected.
        data = null;
        scene.setMesh(outVerts, outTuv, outFaces);
        return true;
    }

    // 读取大端序浮点数并转换为20位小数的定点数
    private static long readFixed() {
        long scale = 1048576L;
        // Four bytes are assembled big-endian as IEEE float bits; the product is truncated toward
        // zero, so 1.5f gives 1572864.
        float value = Float.intBitsToFloat(((data[readOffset++] & 255) << 24) + ((data[readOffset++] & 255) << 16) + ((data[readOffset++] & 255) << 8) + ((data[readOffset++] & 255)));
        return (long) (value * scale);
    }

    // 读取大端序16位有符号值
    private static short readShort() {
        // Bytes 0xFF 0xFE give -2.
        return (short) ((((data[readOffset++] & 255) << 8) + (data[readOffset++] & 255)));
    }

    private static String readTag() {
        // Each byte becomes one char, so tags compare as ASCII against names such as "VERT".
        return "" + ((char) data[readOffset++]) + (char) data[readOffset++] + (char) data[readOffset++] + (char) data[readOffset++];
    }

    private static short readUnsignedByte() {
        // Masked to 0..255 before widening, so byte -1 gives 255.
        return (short) (data[readOffset++] & 255);
    }

    private static byte readByte() {
        return data[readOffset++];
    }
}
