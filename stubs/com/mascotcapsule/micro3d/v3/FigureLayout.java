// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. Holds the view transform (the object itself, which
// the caller keeps changing), the screen centre and the perspective.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans trans;
    private int centerX;
    private int centerY;
    private int near;
    private int far;
    private int angle;

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }
}
