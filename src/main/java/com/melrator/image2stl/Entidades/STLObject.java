/*
 * Turns a triangle list, in one pass inside the constructor, into two native-order float buffers
 * of nine floats a triangle, positions and matching normals kept in step, while growing a bounding
 * box. The renderer draws straight from the buffers, which are left at position 0, and uses the
 * box's centre and diagonal to place and scale the model. The getters return the same buffers and
 * array every time.
 */
package com.melrator.image2stl.Entidades;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Mesh for the preview: three vertices a triangle, each with its triangle's normal, in the
 * buffers that STLView's renderer draws, with the centre and size of the model.
 */
public class STLObject {

    private FloatBuffer vertices;
    private FloatBuffer normales;
    private int normalCount;
    private float[] centro = new float[3];
    private float tamano;

    public STLObject(List<Triangulo> triangulos) {
        normalCount = triangulos.size();
        vertices = buffer(normalCount * 9);
        normales = buffer(normalCount * 9);
        // The box starts inverted so the first vertex sets both ends; with no triangles it stays
        // so, centro comes out 0 and the float difference overflows, making tamano infinite.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Triangulo t : triangulos) {
            for (Punto p : new Punto[]{t.getP1(), t.getP2(), t.getP3()}) {
                float[] v = {p.getDx(), p.getDy(), p.getDz()};
                vertices.put(v);
                // The triangle's whole normal array goes with each of its three vertices, so it
                // must hold exactly three floats or the nine-float slot overflows.
                normales.put(t.normal);
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], v[i]);
                    max[i] = Math.max(max[i], v[i]);
                }
            }
        }
        // put left each position at the end; rewinding lets GL read from the first vertex.
        vertices.position(0);
        normales.position(0);
        double diagonal = 0;
        for (int i = 0; i < 3; i++) {
            centro[i] = (min[i] + max[i]) / 2;
            diagonal += (max[i] - min[i]) * (max[i] - min[i]);
        }
        tamano = (float) Math.sqrt(diagonal);
    }

    /**
     * Direct memory in native byte order, as GL's pointer calls read it; four bytes a float.
     */
    private static FloatBuffer buffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getNormales() {
        return normales;
    }

    /** One normal a triangle. */
    public int getNormalCount() {
        return normalCount;
    }

    public float[] getCentro() {
        return centro;
    }

    /** Diagonal of the box around the model. */
    public float getTamano() {
        return tamano;
    }
}
