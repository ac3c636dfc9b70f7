/*
 * Checks the marching cubes output on a small volume: that the mesh is closed and faces outward,
 * that its thickness follows escala, and that the STL text lists the same vertices in the same
 * order as the STLObject buffer.
 */
package com.melrator.image2stl.Hilos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrator.image2stl.Entidades.STLObject;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

public class MarchingCubesTest {

    /**
     * A 3x3 picture in HiloImagen's volume (layers 2 and 3 solid): two corners, the centre and a
     * pixel on the edge, touching the border and each other only diagonally.
     */
    private static boolean[][][] volumen() {
        // Sized to match cubos: 3 by 3 samples and 6 layers, so layers 0, 1, 4 and 5 stay empty
        // around the solid ones.
        boolean[][][] m = new boolean[3][3][6];
        int[][] solidos = {{0, 0}, {1, 1}, {2, 2}, {2, 0}};
        for (int[] p : solidos) {
            m[p[0]][p[1]][2] = true;
            m[p[0]][p[1]][3] = true;
        }
        return m;
    }

    private static MarchingCubes cubos(float escala) {
        // EJEy 3, EJEz 3, EJEx 6 and unit spacing; only escala changes between tests.
        return new MarchingCubes(3, 3, 6, 1, 1, 1, escala);
    }

    @Test
    public void surfaceIsClosedOutwardAndEscalaThick() {
        FloatBuffer v = cubos(52).MarcharListado(volumen()).getVertices();
        Map<String, Integer> aristas = new HashMap<>();
        double volumen = 0;
        float zMin = Float.MAX_VALUE, zMax = -Float.MAX_VALUE;
        // Nine floats a triangle; the absolute get leaves the buffer's position alone.
        for (int t = 0; t < v.capacity(); t += 9) {
            float[][] p = new float[3][3];
            for (int i = 0; i < 9; i++) {
                p[i / 3][i % 3] = v.get(t + i);
            }
            for (int i = 0; i < 3; i++) {
                // Vertices shared by neighbouring cubes come from the same whole-number sum, so
                // they are equal floats and their string keys match exactly.
                aristas.merge(clave(p[i], p[(i + 1) % 3]), 1, Integer::sum);
                zMin = Math.min(zMin, p[i][2]);
                zMax = Math.max(zMax, p[i][2]);
            }
            // Signed volume of the tetrahedron from the origin: positive in all when normals point out.
            volumen += (p[0][0] * (p[1][1] * p[2][2] - p[1][2] * p[2][1])
                    - p[0][1] * (p[1][0] * p[2][2] - p[1][2] * p[2][0])
                    + p[0][2] * (p[1][0] * p[2][1] - p[1][1] * p[2][0])) / 6;
        }
        assertTrue(v.capacity() > 0);
        // Every edge is walked once each way: the surface is closed and its triangles agree.
        for (Map.Entry<String, Integer> arista : aristas.entrySet()) {
            String[] extremos = arista.getKey().split(">");
            assertEquals(arista.getKey(), 1, (int) arista.getValue());
            assertEquals(arista.getKey(), 1, (int) aristas.getOrDefault(extremos[1] + ">" + extremos[0], 0));
        }
        assertTrue(volumen > 0);
        // With layers 2 and 3 solid, the faces sit at layer positions 1.5 and 3.5, two layers of
        // 52 / 2 = 26 apart.
        assertEquals(52, zMax - zMin, 1e-4);
    }

    @Test
    public void stlTextHoldsTheSameTrianglesAsTheObject() throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        cubos(26).Marchar(volumen(), new OutputStreamWriter(salida));
        // A second instance with the same arguments; the output depends only on them, so the two
        // lists match.
        STLObject objeto = cubos(26).MarcharListado(volumen());
        String[] lineas = salida.toString().split("\n");
        assertEquals("solid", lineas[0].trim());
        assertEquals("endsolid", lineas[lineas.length - 1].trim());
        FloatBuffer v = objeto.getVertices();
        int i = 0;
        for (String linea : lineas) {
            if (linea.startsWith("vertex ")) {
                String[] partes = linea.split(" ");
                for (int k = 1; k <= 3; k++) {
                    // Delta 0: each number in the text must parse back to exactly the buffered
                    // float.
                    assertEquals(v.get(i++), Float.parseFloat(partes[k]), 0);
                }
            }
        }
        // Every buffered float was matched, with none left over, and the count agrees with
        // getNormalCount.
        assertEquals(v.capacity(), i);
        assertEquals(objeto.getNormalCount() * 9, i);
    }

    private static String clave(float[] a, float[] b) {
        // Directed: a>b and b>a are different keys, which lets the test see that each edge is
        // walked once each way.
        return a[0] + "," + a[1] + "," + a[2] + ">" + b[0] + "," + b[1] + "," + b[2];
    }
}
