// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. A 3x4 view/model matrix; as the stand-in draws
// nothing, the matrix operations leave it unchanged.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
    }

    /**
     * Unlike MascotCapsule, this stub does not multiply the matrices.
     */
    public void mul(AffineTrans other) {
    }

    public void setRotationX(int angle) {
    }

    public void setRotationY(int angle) {
    }
}
