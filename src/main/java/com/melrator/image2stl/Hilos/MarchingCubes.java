/*
 * Builds the surface of a boolean volume by visiting every unit cube of samples, including the
 * ring of cubes that straddle the border, making an 8-bit case from its solid corners and emitting
 * the triangles listed for that case, each vertex at the middle of an edge. triangulos does the
 * work; Marchar writes its list as ASCII STL text and MarcharListado wraps the same list in an
 * STLObject, so both outputs hold the same triangles in the same order. Sizes and spacings are
 * fixed at construction and nothing else is kept between calls.
 */
package com.melrator.image2stl.Hilos;

import com.melrator.image2stl.Entidades.Punto;
import com.melrator.image2stl.Entidades.STLObject;
import com.melrator.image2stl.Entidades.Triangulo;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Marching cubes over the volume M3D[x][y][layer] that HiloImagen builds, where true is solid.
 * Samples outside the array count as empty, so the surface is always closed. It lies midway
 * between a solid and an empty sample; x and y are one pixel a unit and the picture reads from
 * the front (+z), with its top up.
 */
public class MarchingCubes {

    // Corners of a cube as offsets on (x, y, layer), and the two corners of each of its 12 edges.
    private static final int[][] ESQUINAS = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0},
            {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
    private static final int[][] ARISTAS = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6},
            {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /**
     * Triangles of each of the 256 cases (bit i set when corner i is solid), three edges (hex
     * digits) a triangle, ordered so that the normal points out of the solid. Where a face has two
     * solid corners on a diagonal, they are kept apart, the same way on both cubes that share it.
     */
    private static final String[] TRIANGULOS = {
            "", "038", "091", "189813", "1a2", "0381a2", "0a2a09", "29a938392",
            "2b3", "0b8b02", "0912b3", "18982b281", "1b3b1a", "0b8b1a1b0", "0b3b9a9b0", "8aba89",
            "487", "074703", "091487", "149437341", "1a2487", "0747031a2", "0a2a09487", "29a974723279",
            "2b3487", "07472b270", "0912b3487", "1494b7b121b4", "1b3b1a487", "0747aba010a7", "0b3b9a9b0487", "4b7b9a9b4",
            "459", "038459", "051504", "145438341", "1a2459", "0381a2459", "0a2a454a0", "25a584823285",
            "2b3459", "0b8b02459", "0515042b3", "1454b8b121b4", "1b3b1a459", "0b8b1a1b0459", "0b3b5a50405b", "4b8b5a5b4",
            "587859", "059537350", "051587850", "175713", "1a2587859", "0595373501a2", "0a2a7570807a", "25a537352",
            "2b3587859", "0595b7b020b5", "0515878502b3", "17572b271", "1b3b1a587859", "0595b7b1a0b5b01", "0b3b5a58705b508", "5b7b5a",
            "56a", "03856a", "09156a", "18981356a", "162615", "038162615", "062695960", "256589823285",
            "2b356a", "0b8b0256a", "0912b356a", "18982b28156a", "1b3b565b1", "0b8b5650105b", "0b3b5650905b", "58986b685",
            "48756a", "07470356a", "09148756a", "14943734156a", "162615487", "074703162615", "062695960487", "256974395937352",
            "2b348756a", "07472b27056a", "0912b348756a", "1494b7b121b456a", "1b3b565b1487", "074b561b7b15170", "0b3b5650905b487", "4b7b569b4b95",
            "4a9a46", "0384a9a46", "0a1a464a0", "16a684813186", "162694961", "038162694961", "062604", "246438342",
            "2b34a9a46", "0b8b024a9a46", "0a1a464a02b3", "16a68482b186812", "1b3b4641914b", "0b8b464191b0b14", "0b3b464b0", "4b8b46",
            "6878a9a86", "0a9a7670307a", "0a1a7670807a", "16a637361", "162687819186", "921690962637360", "062687860", "276723",
            "2b36878a9a86", "0a9a7672b07a702", "0a1a7670807a2b3", "16a72b176712", "1b368796b6989b1", "0196b7", "0b368706b608", "6b7",
            "67b", "03867b", "09167b", "18981367b", "1a267b", "0381a267b", "0a2a0967b", "29a93839267b",
            "273726", "078726270", "091273726", "189867612168", "1737a6a71", "0787a6a010a7", "0737a6a090a7", "69a978796",
            "4b6b48", "06463b360", "0914b6b48", "1494b6b131b4", "1a24b6b48", "06463b3601a2", "0a2a094b6b48", "29a96463b392936",
            "283864682", "064602", "091283864682", "149426241", "18386461a168", "06461a160", "34863036469a960", "4a6a49",
            "45967b", "03845967b", "05150467b", "14543834167b", "1a245967b", "0381a245967b", "0a2a454a067b", "25a58482328567b",
            "273726459", "078726270459", "051504273726", "145867284826241", "1737a6a71459", "0787a6a010a7459", "0737a6a450a7a04", "867a848a6a45",
            "5b6b989b5", "0595b6b030b5", "0515b6b080b5", "16563b361", "1a25b6b989b5", "0595b6b030b51a2", "0a25b685a58b8a0", "25a5b635253b",
            "283859526258", "059526250", "051526283850582", "165612", "18385961a865681", "05961a065601", "0835a6", "5a6",
            "5bab57", "0385bab57", "0915bab57", "1898135bab57", "1b2b575b1", "0381b2b575b1", "0b2b5750905b", "27b795938297923",
            "2737a5a72", "0787a5a020a7", "0912737a5a72", "18985752a281825", "173715", "078715170", "073795970", "589857",
            "4a5a8b8a4", "0545bab030b5", "0914a5a8b8a4", "1494a5a3b34143a", "1b2b4841514b", "054521b035b2b50", "0b2b48509b545b0", "23b495",
            "28385452a258", "05452a250", "09128385452a258", "1494a524142a", "183854581", "054501", "348530354509", "495",
            "4a9a7b7a4", "0384a9a7b7a4", "0a1a7b70407a", "1bab4743814b413", "1b2b4741914b", "0381b2b4741914b", "0b2b474b0", "27b438247423",
            "27379492a297", "07879492a270729", "0a1a323474a0a43", "12a478", "173794971", "078794170719", "073704", "478",
            "8a9a8b", "0a9a3b3a0", "0a1a8b8a0", "1bab13", "1b2b989b1", "921b909b2b03", "0b2b08", "23b",
            "2838a9a82", "0a9a02", "0a1a328a0a83", "12a", "183819", "019", "083", ""
    };

    /**
     * Grid sizes, named as they stand: solido bounds M3D's first index by EJEz, its second by EJEy
     * and its third, the layer, by EJEx.
     */
    private int EJEy, EJEz, EJEx;
    /**
     * Distance between samples along each axis; dz is already the per-layer spacing after the
     * constructor's scaling.
     */
    private float dx, dy, dz;

    /**
     * With dz 1 and escala 52 a layer is 26 units; two solid layers between empty ones give faces
     * two layers apart, so the solid is 52 thick, dz times escala.
     */
    public MarchingCubes(int EJEy, int EJEz, int EJEx, float dx, float dy, float dz, float escala) {
        this.EJEy = EJEy;
        this.EJEz = EJEz;
        this.EJEx = EJEx;
        this.dx = dx;
        this.dy = dy;
        // HiloImagen's solid fills two layers, so a layer is half the depth.
        this.dz = dz * escala / 2;
    }

    /**
     * Writes the surface as ASCII STL and flushes the writer, whose stream the caller closes.
     */
    public void Marchar(boolean[][][] M3D, OutputStreamWriter disco) throws IOException {
        // Plain-text STL: a solid line, each triangle's text from Tri2String, then endsolid.
        disco.write("solid \n");
        // The whole triangle list is built in memory before the first triangle is written.
        for (Triangulo t : triangulos(M3D)) {
            disco.write(t.Tri2String());
        }
        disco.write("endsolid \n");
        disco.flush();
    }

    public STLObject MarcharListado(boolean[][][] M3D) {
        return new STLObject(triangulos(M3D));
    }

    private List<Triangulo> triangulos(boolean[][][] M3D) {
        List<Triangulo> lista = new ArrayList<>();
        Punto[] p = new Punto[3];
        // Starting at -1 and stopping one short of each size makes every cube that reaches past
        // the border include samples that solido reports empty; a grid of n by m by k samples
        // visits (n+1)(m+1)(k+1) cubes.
        for (int x = -1; x < EJEz; x++) {
            for (int y = -1; y < EJEy; y++) {
                for (int z = -1; z < EJEx; z++) {
                    // Bit i is set when corner i, at the offsets in ESQUINAS, is solid; with only
                    // corners 0 and 2 solid, caso is 1 + 4 = 5.
                    int caso = 0;
                    for (int i = 0; i < 8; i++) {
                        if (solido(M3D, x + ESQUINAS[i][0], y + ESQUINAS[i][1], z + ESQUINAS[i][2])) {
                            caso |= 1 << i;
                        }
                    }
                    String tri = TRIANGULOS[caso];
                    for (int i = 0; i < tri.length(); i++) {
                        // Each hex digit names an edge, whose two corners give the midpoint.
                        int[] a = ARISTAS[Character.digit(tri.charAt(i), 16)];
                        // Along x the midpoint is x + (c1+c2)/2 samples, and the +1 puts sample i
                        // at (i + 0.5)*dx: cube x = -1 on the edge from corner 0 to 1 gives (-2 +
                        // 0 + 1 + 1)*dx/2 = 0, so a solid pixel i spans i*dx to (i+1)*dx. Row j
                        // lies at (EJEy - 0.5 - j)*dy, row 0 highest, and layer k at (EJEx - 0.5 -
                        // k)*dz.
                        int[] c1 = ESQUINAS[a[0]], c2 = ESQUINAS[a[1]];
                        // Twice the coordinates are whole numbers; y and the layers are turned
                        // round, which keeps the triangles' order.
                        p[i % 3] = new Punto((2 * x + c1[0] + c2[0] + 1) * dx / 2,
                                (2 * EJEy - 1 - 2 * y - c1[1] - c2[1]) * dy / 2,
                                (2 * EJEx - 1 - 2 * z - c1[2] - c2[2]) * dz / 2);
                        // Every third edge closes a triangle; Triangulo receives the three new
                        // Punto objects, not the array p, so refilling p cannot alter a triangle
                        // already added.
                        if (i % 3 == 2) {
                            lista.add(new Triangulo(p[0], p[1], p[2], "0"));
                        }
                    }
                }
            }
        }
        return lista;
    }

    private boolean solido(boolean[][][] M3D, int x, int y, int z) {
        // Bounds are checked before indexing, so the border cubes' indexes of -1 and size read as
        // empty instead of throwing; M3D must be at least EJEz by EJEy by EJEx.
        return x >= 0 && y >= 0 && z >= 0 && x < EJEz && y < EJEy && z < EJEx && M3D[x][y][z];
    }
}
