// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. Shading and transparency settings.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private int shadingType;
    private boolean transparency;

    public void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
