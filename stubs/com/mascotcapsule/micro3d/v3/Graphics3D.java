// Stand-in for the phone's MascotCapsule v3 3D renderer API (com.mascotcapsule.micro3d.v3), which no
// package serves: only the members the game calls. It draws nothing: 3D models and sprites stay
// invisible, while the game's 2D drawing (sky, background, HUD, map) shows.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    /**
     * Unlike MascotCapsule, this stub draws nothing.
     */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
