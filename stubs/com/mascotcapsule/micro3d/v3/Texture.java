// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. A texture made from BMP data; missing data throws,
// as the game expects when a texture file is absent.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    private byte[] data;

    public Texture(byte[] data, boolean forModel) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    public void dispose() {
        data = null;
    }
}
