/*
 * Holds one vertex position as three floats, set once by the constructor and afterwards only read
 * through the getters.
 */
package com.melrator.image2stl.Entidades;

/**
 * Point of the mesh, a vertex of a Triangulo.
 */
public class Punto {

    private float dx;
    private float dy;
    private float dz;

    public Punto(float dx, float dy, float dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public float getDx() {
        return dx;
    }

    public float getDy() {
        return dy;
    }

    public float getDz() {
        return dz;
    }
}
