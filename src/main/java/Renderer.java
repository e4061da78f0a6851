/*
 * Drawing backend contract: draw a scene, accept sprite frames emitted by effects, hold a field of
 * view, and create meshes and textures.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderer {
    void draw(Graphics g, Scene2 world);
    void emit(NamedCache artSet, int sx, int sy, int sw, int sh, Vec3 pos, long size, boolean centered);
    void setFieldOfView(long fov);
    long getFieldOfView();
    Scene createMesh();
    MenuModel createTexture();
}
