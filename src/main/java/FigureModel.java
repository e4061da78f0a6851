/*
 * Holds one model for the MascotCapsule micro3d API: either a Figure read from a .mbac resource,
 * or a flat triangle list filled by setMesh. load tries the names in MODEL_EXTENSIONS order and
 * stops at the first that yields a model, handing this object to Model3D.loadMesh on the .gen
 * path. setTexture attaches a texture to the Figure if one loaded, and otherwise keeps it in
 * texture for the mesh. setBlendMode picks the flags and Effect3D transparency used for drawing.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

public class FigureModel implements Scene {
    public int[] vertices;
    public int[] indices = new int[3];
    public int[] texCoords = new int[2];
    /**
     * radius stays -1 until setMesh runs.
     */
    public int[] normals = new int[]{0};
    public int flags;
    public int faceCount;
    public Figure figure;
    public Texture texture;
    public Effect3D effect = new Effect3D();
    public int radius = -1;
    private static final String[] MODEL_EXTENSIONS = new String[]{".mbac", ".gen"};

    public void release() {
    }

    public String[] getExtensions() {
        return MODEL_EXTENSIONS;
    }

    /**
     * Expands indexed data to one entry per index: each index copies three vertex values and two
     * UV values, so shared vertices are duplicated. With 6 indices, vertices gets 18 ints,
     * texCoords gets 12, and faceCount is 18 / 9 = 2 triangles. An index past the end of
     * vertexData or uvData throws ArrayIndexOutOfBoundsException.
     */
    public void setMesh(short[] vertexData, short[] uvData, int[] indicesData) {
        this.vertices = new int[indicesData.length * 3];
        for (int i = 0; i < indicesData.length; i++) {
            this.vertices[(i * 3)] = vertexData[(indicesData[i] * 3)];
            this.vertices[(i * 3 + 1)] = vertexData[(indicesData[i] * 3 + 1)];
            this.vertices[(i * 3 + 2)] = vertexData[(indicesData[i] * 3 + 2)];
        }

        this.texCoords = new int[indicesData.length * 2];
        for (int i = 0; i < indicesData.length; i++) {
            this.texCoords[(i * 2)] = uvData[(indicesData[i] * 2)];
            this.texCoords[(i * 2 + 1)] = uvData[(indicesData[i] * 2 + 1)];
        }

        this.flags = 50343936;

        this.faceCount = (this.vertices.length / 9);

        // The radius is measured over the original vertexData, not the expanded array.
        this.radius = Scene2.maxTriangleRadius(vertexData);
    }

    /**
     * If every attempt fails, figure ends null, because the failed .mbac load returns null and
     * that is stored.
     */
    public void load(String resourceName) {
        String str = null;

        for (int i = 0; i < MODEL_EXTENSIONS.length; i++) {
            str = new StringBuffer().append(resourceName).append(MODEL_EXTENSIONS[i]).toString();
            if (str.endsWith(".mbac")) {
                this.figure = loadFigure(str);

                if (this.figure != null)
                    return;
            }
            else {
                if (str.endsWith(".gen")) {
                    if (Model3D.loadMesh(str, this)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * If construction throws, the assignment never happens, so figure is untouched here; load then
     * stores the null returned below.
     */
    private Figure loadFigure(String resourceName) {
        try {
            this.figure = new Figure(RecordStoreUtil.getResource(resourceName));

            return this.figure;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * cache.handle must hold a TextureResource, or the cast throws ClassCastException.
     */
    public void setTexture(NamedCache cache) {
        Texture loadedTexture = ((TextureResource) cache.handle).texture;

        if (this.figure != null)
            this.figure.setTexture(loadedTexture);
        else
            this.texture = loadedTexture;
    }

    public int getRadius() {
        return this.radius;
    }

    /**
     * Values 0 to 3 each set their own flags. 0 is the only opaque one, and all four use shading
     * type 0. Other values leave flags and effect unchanged.
     */
    public void setBlendMode(int blendMode) {
        switch (blendMode) {
            case 0:
                this.flags = 50343952;

                this.effect.setTransparency(false);
                this.effect.setShadingType(0);

                break;
            case 1:
                this.flags = 50343984;

                this.effect.setTransparency(true);
                this.effect.setShadingType(0);

                break;
            case 2:
                this.flags = 50344016;

                this.effect.setTransparency(true);
                this.effect.setShadingType(0);

                break;
            case 3:
                this.flags = 50344048;

                this.effect.setTransparency(true);
                this.effect.setShadingType(0);
        }
    }
}
