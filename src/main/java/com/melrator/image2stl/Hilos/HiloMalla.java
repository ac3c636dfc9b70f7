/*
 * Background thread that meshes a voxel grid with MarchingCubes and streams the result to a
 * document Uri opened for writing through the Activity's ContentResolver. The outcome goes back to
 * the Handler as an arg1 code: 8 with the name on success, 3 when meshing fails, and 2 when the
 * file cannot be opened or closing after a failure throws.
 */
package com.melrator.image2stl.Hilos;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class HiloMalla extends Thread {

    String nom;
    boolean M[][];
    boolean M3D[][][];
    Handler ha;
    int alt;
    Activity context;
    Uri uri = null;

    public HiloMalla(Handler h, String nom, boolean[][][] img, int alt, Activity a, Uri uri) {
        super();
        this.ha = h;
        this.nom = nom;
        this.M3D = img;
        this.alt = alt;
        this.context = a;
        this.uri = uri;
    }

    @Override
    public void run() {
        MalladoCubes(M3D, uri, alt);
    }

    private void MalladoCubes(boolean[][][] M3D, Uri uri, int al) {
        // The grid is indexed [width][height][depth], so EJEz is the image width, EJEy its height
        // and EJEx the number of depth layers.
        int EJEy = M3D[0].length, EJEz = M3D.length, EJEx = M3D[0][0].length;
        // Scale factor is al × 5.2; for al = 10 it is 52.0.
        float escala = al * 520.0F / 100.0F;

        Log.d("LOCO", EJEy + "");
        Log.d("LOCO", EJEz + "");
        Log.d("LOCO", M3D[0][0].length + "");
        // With no Uri the thread ends without sending any message.
        if (uri == null) return;

        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            OutputStreamWriter disco = new OutputStreamWriter(fileOutputStream);
            MarchingCubes mc = new MarchingCubes(EJEy, EJEz, EJEx, 1, 1, 1, escala);

            try {
                mc.Marchar(M3D, disco);
                fileOutputStream.close();
                pfd.close();
                Message msg = new Message();
                msg.arg1 = 8;
                msg.obj = this.nom;
                this.ha.sendMessage(msg);
            } catch (Exception e) {
                fileOutputStream.close();
                pfd.close();
                e.printStackTrace();
                Log.d("LOCO2",e.toString());
                Message msg = new Message();
                msg.arg1 = 3;
                this.ha.sendMessage(msg);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            Log.d("LOCO1",e.toString());
            Message msg = new Message();
            msg.arg1 = 2;
            this.ha.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();

            Log.d("LOCO2",e.toString());
            Message msg = new Message();
            msg.arg1 = 2;
            this.ha.sendMessage(msg);
        }
    }
}
