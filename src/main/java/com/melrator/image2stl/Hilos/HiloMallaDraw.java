/*
 * Same meshing as HiloMalla but kept in memory. MarcharListado builds an STLObject from the grid,
 * which is posted to the Handler with arg1 1. Nothing is written to storage and no failure message
 * is sent.
 */
package com.melrator.image2stl.Hilos;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melrator.image2stl.Entidades.STLObject;

public class HiloMallaDraw extends Thread {

    String nom;
    boolean M3D[][][];
    Handler ha;
    int alt;

    public HiloMallaDraw(Handler h, String nom, boolean[][][] img, int alt) {
        super();
        this.ha = h;
        this.nom = nom;
        this.M3D = img;
        this.alt = alt;
    }

    @Override
    public void run() {
        MalladoCubes(M3D, alt);
    }

    private void MalladoCubes(boolean[][][] M3D, int al) {
        int EJEy = M3D[0].length, EJEz = M3D.length, EJEx = M3D[0][0].length;
        // Uses the same scale rule as HiloMalla, al × 5.2.
        float escala = al * 520.0F / 100.0F;

        Log.d("LOCO", EJEy + "");
        Log.d("LOCO", EJEz + "");
        Log.d("LOCO", M3D[0][0].length + "");
        MarchingCubes mc = new MarchingCubes(EJEy, EJEz, EJEx, 1, 1, 1, escala);

        STLObject objetoatridimencional = mc.MarcharListado(M3D);

        Message msg = new Message();
        msg.arg1 = 1;
        msg.obj = objetoatridimencional;
        this.ha.sendMessage(msg);
    }

}
