/*
 * Background thread that thresholds a Bitmap to black and white and turns it into a boolean voxel
 * grid of w × h × 6. Each pixel is read, averaged to gray and compared to the threshold. The
 * black-and-white bitmap and the grid are posted to the Handler as two messages, told apart by
 * arg1 IMG_BINARIZADA and MATRIZ_3D and sent in that order. run uses the 3D variant.
 */
package com.melrator.image2stl.Hilos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class HiloImagen extends Thread {

    /**
     * Codes placed in Message.arg1 so the receiver can tell the binarized bitmap from the voxel
     * grid.
     */
    public static int IMG_BINARIZADA = 5;
    public static int MATRIZ_3D = 6;

    private Bitmap img;
    private Handler ha;
    private int tresh;
    /**
     * Sets the polarity: when true, dark pixels become true cells, and when false, light ones do.
     */
    private boolean aSwitch;

    public HiloImagen(Handler h, Bitmap bg, int t, boolean d) {
        super();
        this.ha = h;
        this.img = bg;
        this.tresh = t;
        this.aSwitch = d;
    }

    @Override
    public void run() {
        Log.d("LOCO","Imagen inicio");
        binarizoImagen3D(tresh);
        Log.d("LOCO","Imagen fin");
    }

    /**
     * Two-dimensional variant with the same thresholding, but the grid is boolean[w][h] with one
     * cell per pixel.
     */
    private void binarizoImagen(int threshold) {
        int w = img.getWidth(), h = img.getHeight(), gray = 0;

        Bitmap bg = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);

        boolean img[][] = new boolean[w][h];

        Message msg = new Message();
        Message msg2 = new Message();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int pixel = this.img.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Plain mean of the three channels, rounded, with alpha ignored; (100, 150, 200)
                // gives 150, which counts as dark only for a threshold above 150.
                gray = Math.round((red + green + blue) / 3.0F);
                //setear pixel desde imagen deeervida de matriz
                if (gray < threshold) {
                    bg.setPixel(x, y, Color.BLACK);
                    img[x][y] = aSwitch;
                } else {
                    bg.setPixel(x, y, Color.WHITE);
                    img[x][y] = !aSwitch;
                }
            }
        }

        msg.arg1 = IMG_BINARIZADA;
        msg.obj = bg;

        msg2.arg1 = MATRIZ_3D;
        msg2.obj = img;

        this.ha.sendMessage(msg);
        this.ha.sendMessage(msg2);
    }

    private void binarizoImagen3D(int threshold) {
        int w = img.getWidth(), h = img.getHeight(), gray = 0;

        Bitmap bg = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);

        int anchura = 6;

        boolean img[][][] = new boolean[w][h][anchura];

        Message msg = new Message();
        Message msg2 = new Message();

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int pixel = this.img.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                gray = Math.round((red + green + blue) / 3.0F);
                //setear pixel desde imagen deeervida de matriz
                if (gray < threshold) {
                    bg.setPixel(x, y, Color.BLACK);
                    seteoVolumen(img, x, y, aSwitch);
                } else {
                    bg.setPixel(x, y, Color.WHITE);
                    seteoVolumen(img, x, y, !aSwitch);
                }
            }
        }

        msg.arg1 = IMG_BINARIZADA;
        msg.obj = bg;

        msg2.arg1 = MATRIZ_3D;
        msg2.obj = img;

        // The bitmap is queued before the grid, so the handler sees IMG_BINARIZADA first.
        this.ha.sendMessage(msg);
        this.ha.sendMessage(msg2);
    }

    /**
     * Fills the six depth layers of one pixel. Layers 2 and 3 get the value and layers 0, 1, 4 and
     * 5 stay false, so any true region is two layers thick with two false layers on each side.
     */
    private void seteoVolumen(boolean[][][] img, int x, int y, boolean aSwitch) {
        img[x][y][0] = false;
        img[x][y][1] = false;
        for(int i = 2; i < 4; i++){
             img[x][y][i] = aSwitch;
        }
        img[x][y][4] = false;
        img[x][y][5] = false;
    }
}
