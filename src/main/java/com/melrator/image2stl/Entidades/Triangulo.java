/*
 * Holds a triangle of three Punto vertices plus a normal label, and renders it as one ASCII STL
 * facet. The constructor also computes a unit normal from the vertices into the public normal
 * array. Tri2String writes only the label-based normal, so the two normals are independent of each
 * other.
 */
package com.melrator.image2stl.Entidades;

public class Triangulo {

    private Punto P1;
    private Punto P2;
    private Punto P3;
    /**
     * Axis label chosen by the caller; Tri2String maps "X", "Y", "Z", "YZ" and "0" to fixed facet
     * normals.
     */
    private String N; //normal

    //Esta normal es creada para el caso del Marching
    public float[] normal;

    public Triangulo(Punto p1, Punto p2, Punto p3, String n) {
        P1 = p1;
        P2 = p2;
        P3 = p3;
        N = n;

        normal = new float[]{0, 0, 0};
        // The normal is computed only once, here; setP1, setP2 and setP3 do not refresh it.
        calculoNormal();
    }

    /**
     * Método que retorna un String con el formato de STL para visualizar el objecto genttado
     * @return String tri
     */
    public String Tri2String()
    {
        String tri = "";
        String normal1 = "";
        if (N.equals("X"))
            normal1 = "facet normal 1 0 0 \n" +
                    " outer loop \n";
        else if (N.equals("Y"))
            normal1 = "facet normal 0 1 0 \n" +
                    " outer loop \n";
        else if (N.equals("Z"))
            normal1 = "facet normal 0 0 1 \n" +
                    " outer loop \n";
        else if (N.equals("YZ"))
            normal1 = "facet normal 0 1 1 \n" +
                    " outer loop \n";
        else if (N.equals("0"))
            normal1 = "facet normal 0 0 0 \n" +
                    " outer loop \n";

        // Vertices are written in P1, P2, P3 order, each as its three coordinates separated by
        // spaces.
        tri = normal1 + "vertex " + this.P1.getDx() + " " + this.P1.getDy() + " " + this.P1.getDz() + "\n";
        tri = tri + "vertex " + this.P2.getDx() + " " + this.P2.getDy() + " " + this.P2.getDz() + "\n";
        tri = tri + "vertex " + this.P3.getDx() + " " + this.P3.getDy() + " " + this.P3.getDz() + "\n";

        tri = tri + "endloop \n" +
                " endfacet \n";

        return tri;
    }

    public Punto getP1() {
        return P1;
    }

    public void setP1(Punto p1) {
        P1 = p1;
    }

    public Punto getP2() {
        return P2;
    }

    public void setP2(Punto p2) {
        P2 = p2;
    }

    public Punto getP3() {
        return P3;
    }

    public void setP3(Punto p3) {
        P3 = p3;
    }

    public String getN() {
        return N;
    }

    public void setN(String n) {
        N = n;
    }

    /**
     * Takes the cross product of U = P1 - P3 and V = P2 - P3 and divides it by its length. For P1
     * = (1,0,0), P2 = (0,1,0) and P3 = (0,0,0), U × V = (0,0,1) with length 1, so normal becomes
     * (0,0,1).
     */
    private void calculoNormal() {
        float U[] = new float[]{P1.getDx() - P3.getDx(), P1.getDy() - P3.getDy(), P1.getDz() - P3.getDz()};
        float V[] = new float[]{P2.getDx() - P3.getDx(), P2.getDy() - P3.getDy(), P2.getDz() - P3.getDz()};

        float Nx = (U[1] * V[2] - U[2] * V[1]);
        float Ny = (U[2] * V[0] - U[0] * V[2]);
        float Nz = (U[0] * V[1] - U[1] * V[0]);

        double norma = Math.sqrt(Nx * Nx + Ny * Ny + Nz * Nz);
        normal[0] = (float) (Nx / norma);
        normal[1] = (float) (Ny / norma);
        normal[2] = (float) (Nz / norma);
    }
}
