// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. It reads no model format, so making a Figure always
// throws and the game falls back to its own .gen meshes.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private Texture texture;

    /**
     * Unlike MascotCapsule, this stub parses no figure data.
     */
    public Figure(byte[] data) {
        throw new IllegalArgumentException("no figure format is read");
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
