/*
 * Drives ProcessActivity under Robolectric as a user would: pick an image through an ACTION_PICK
 * result, let the activity binarize it on its hiloImagen thread, draw the model into an STLView,
 * and save it through an ACTION_CREATE_DOCUMENT result on its hilo thread. The helpers join those
 * threads and then idle the main looper, because results reach the views only through posted work;
 * asserting before both would see stale state. The test picture's known columns give exact
 * expectations for pixels, bounding boxes and scale factors, and a recording GL10 lets rendering
 * be checked without a GL context.
 */
package com.melrator.image2stl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.melrator.image2stl.Entidades.STLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private ActivityController<ProcessActivity> controller;
    private ProcessActivity activity;

    @Before
    public void arranco() {
        // Started as the launcher starts it: the manifest's MAIN/LAUNCHER activity.
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible, so the
        // isShown checks work.
        controller = Robolectric.buildActivity(ProcessActivity.class, inicio).setup();
        activity = controller.get();
        // Anything started during launch is dropped, so getNextStartedActivity later returns only
        // what a test triggered.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void cierro() {
        // Runs the rest of the lifecycle, so each test ends with the activity destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsPickButtonAndAsksForStorage() {
        assertEquals(R.drawable.baseline_add_photo_alternate_24, icono(R.id.floatingActionButton));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabSave).getVisibility());
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // The storage permission request is made at launch, before any button is pressed.
        assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pickScalesShowsAndBinarizes() throws Exception {
        // A file that does not exist gives the error toast; the later picks show that the pick
        // button still works afterwards.
        elijo(Uri.fromFile(new File(carpeta.getRoot(), "missing.png")));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        File texto = carpeta.newFile("notes.png");
        Files.write(texto.toPath(), "not a picture".getBytes());
        // Cleared so the next assertion cannot pass on the previous toast.
        ShadowToast.reset();
        // As on a device, data that is no picture decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        elijo(Uri.fromFile(texto));
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        Intent pedido = elijo(Uri.fromFile(imagen()));
        // Only the third pick succeeds, yet its request is still a pick: failed picks leave the
        // main button picking.
        assertEquals(Intent.ACTION_PICK, pedido.getAction());
        assertEquals("image/*", pedido.getType());
        Bitmap vista = vista();
        // Scaled by 13: 40 * 13 = 520 wide and 1 * 13 = 13 high.
        assertEquals(520, vista.getWidth());
        assertEquals(13, vista.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertEquals("Drag the seekbar to change binarize threshold", texto(R.id.txtInfo));
    }

    @Test
    public void thresholdReleaseRebinarizesAndOffersDrawing() throws Exception {
        elijo(Uri.fromFile(imagen()));
        // Gray 100 is under the starting threshold 125, so it shows black.
        assertEquals(Color.BLACK, vista().getPixel(420, 5));
        // x 500 is source column 500 / 13, about 38, which is white; x 420 is column 32, which is
        // gray.
        assertEquals(Color.WHITE, vista().getPixel(500, 5));
        // After a successful pick the main button shows the draw icon.
        assertEquals(R.drawable.baseline_auto_fix_high_24, icono(R.id.floatingActionButton));

        suelto(R.id.seekBar, 50);
        // With threshold 50, gray 100 is above it and turns white, while black at column 100 / 13,
        // about 7, stays black.
        assertEquals(Color.WHITE, vista().getPixel(420, 5));
        assertEquals(Color.BLACK, vista().getPixel(100, 5));
    }

    @Test
    public void switchMakesTheDarkToneSolid() throws Exception {
        elijo(Uri.fromFile(imagen()));
        Switch invertir = activity.findViewById(R.id.switch2);
        // Bounding box of the STL saved with the default setting, before the switch.
        float[] claro = caja(guardo());
        invertir.performClick();
        assertEquals("Thicker the Darker ", invertir.getText().toString());
        // The switch changes which tone is solid; waiting for binarization lets the next save use
        // the new volume.
        binarizado();
        float[] oscuro = caja(guardo());
        // The white columns (455 to 520 px) are solid first, then the black and gray ones.
        assertArrayEquals(new float[]{455, 520}, new float[]{claro[0], claro[3]}, 0);
        assertArrayEquals(new float[]{0, 455}, new float[]{oscuro[0], oscuro[3]}, 0);
        // A second click brings the label back, so the switch toggles both ways.
        invertir.performClick();
        assertEquals("Thicker the Lighter ", invertir.getText().toString());
    }

    @Test
    public void depthBarSetsThicknessAsPercentOfSize() throws Exception {
        elijo(Uri.fromFile(imagen()));
        suelto(R.id.seekAltura, 20);
        assertEquals("3D depth (20% of size)", texto(R.id.txtseekAlt));
        float[] caja = caja(guardo());
        // 20% of the 520 px width: the model is 104 units deep along z.
        assertEquals(0.2f * 520, caja[5] - caja[2], 0.01);
    }

    @Test
    public void drawButtonShowsTheModel() throws Exception {
        elijo(Uri.fromFile(imagen()));
        STLView stl = dibujo();
        assertTrue(stl.isShown());
        // Frames are drawn only when requested, and onTouchEvent asks for each one with
        // requestRender.
        assertEquals(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY, stl.getRenderMode());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabSave).getVisibility());
        assertEquals("Drag to rotate and pinch to make zoom", texto(R.id.txtInfo));
        // After drawing, the main button goes back to picking, so the next elijo picks a new
        // picture.
        assertEquals(R.drawable.baseline_add_photo_alternate_24, icono(R.id.floatingActionButton));

        // A second picture drawn replaces the first model.
        elijo(Uri.fromFile(imagen()));
        assertTrue(dibujo().isShown());
        // Only one child in the frame: the new STLView replaces the old one instead of being added
        // beside it.
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.frameLayout)).getChildCount());
    }

    @Test
    public void dragTurnsAndPinchZoomsTheDrawnModel() throws Exception {
        elijo(Uri.fromFile(imagen()));
        STLView stl = dibujo();
        // The first frame, before any touch, is kept to compare the scale against after the pinch.
        List<String> antes = dibujoCuadro(stl);
        // Every vertex in the buffer handed to GL is drawn.
        assertTrue(antes.contains("glDrawArrays " + GL10.GL_TRIANGLES + " 0 " + vertices / 3));
        // No turn yet: anguloY starts at 0.
        assertTrue(antes.contains("glRotatef 0.0 0.0 1.0 0.0"));

        toco(stl, MotionEvent.ACTION_DOWN, 0, 100, 100);
        toco(stl, MotionEvent.ACTION_MOVE, 0, 160, 100);
        // A 60 px drag at half a degree a pixel gives 30 degrees about y.
        assertTrue(dibujoCuadro(stl).contains("glRotatef 30.0 0.0 1.0 0.0"));

        // Pointer 1 lands at (100, 200), 100 px from pointer 0, which sets the starting pinch
        // distance.
        toco(stl, MotionEvent.ACTION_POINTER_DOWN, 1, 100, 200);
        toco(stl, MotionEvent.ACTION_MOVE, 1, 100, 300);
        // The fingers went from 100 px apart to 200: the model is drawn twice as large.
        String escala = antes.stream().filter(c -> c.startsWith("glScalef")).findFirst().get();
        float doble = 2 * Float.parseFloat(escala.split(" ")[1]);
        // zoom becomes exactly 2, and (2 * 2) / tamano equals twice 2 / tamano in float arithmetic
        // because doubling is exact, so the strings match.
        assertTrue(dibujoCuadro(stl).contains("glScalef " + doble + " " + doble + " " + doble));
    }

    /**
     * Float count of the last buffer passed to glVertexPointer, set by dibujoCuadro's recorder;
     * vertices / 3 is the number of vertices.
     */
    private int vertices;

    /** Draws one frame through a GL10 that records its calls. */
    private List<String> dibujoCuadro(STLView stl) {
        List<String> llamadas = new ArrayList<>();
        // Each call becomes its method name and arguments separated by spaces, kept in call order.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, metodo, args) -> {
                    StringBuilder llamada = new StringBuilder(metodo.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        llamada.append(' ').append(arg);
                        if (arg instanceof FloatBuffer && metodo.getName().equals("glVertexPointer")) {
                            vertices = ((FloatBuffer) arg).capacity();
                        }
                    }
                    llamadas.add(llamada.toString());
                    // Null suits the void GL10 methods the renderer calls; a method returning a
                    // primitive would fail on unboxing.
                    return null;
                });
        // Sets the projection first, as a 400 by 300 surface would, then draws one frame on the
        // test thread.
        stl.renderer.onSurfaceChanged(gl, 400, 300);
        stl.renderer.onDrawFrame(gl);
        return llamadas;
    }

    /** A touch whose pointer 0 stays at (100, 100) and whose last pointer is at (x, y). */
    private static void toco(View vista, int accion, int indice, float x, float y) {
        // Pointers 0 to indice, each with an id equal to its index.
        MotionEvent.PointerProperties[] propiedades = new MotionEvent.PointerProperties[indice + 1];
        MotionEvent.PointerCoords[] coordenadas = new MotionEvent.PointerCoords[indice + 1];
        for (int i = 0; i <= indice; i++) {
            propiedades[i] = new MotionEvent.PointerProperties();
            propiedades[i].id = i;
            coordenadas[i] = new MotionEvent.PointerCoords();
            coordenadas[i].x = i == indice ? x : 100;
            coordenadas[i].y = i == indice ? y : 100;
        }
        // The pointer index goes into the action's upper bits so that POINTER_DOWN and POINTER_UP
        // name their finger; getActionMasked strips it off.
        int accionCompleta = accion | (indice << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Sent through dispatchTouchEvent, so it reaches STLView's onTouchEvent as a real touch
        // would.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, accionCompleta, indice + 1, propiedades, coordenadas,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** With no ad loaded (the ads stand-in), saving goes straight to the file picker. */
    @Test
    public void saveWritesAsciiStlOrReportsWhyNot() throws Exception {
        // Saving before any picture is refused with a toast and starts nothing.
        activity.findViewById(R.id.fabSave).performClick();
        assertEquals("Please load an image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        elijo(Uri.fromFile(imagen()));
        activity.findViewById(R.id.fabSave).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.getAction());
        assertEquals("application/sla", pedido.getType());
        assertEquals("mySTL.stl", pedido.getStringExtra(Intent.EXTRA_TITLE));
        // The waiting text and progress bar show as soon as the file request is sent, before any
        // file is chosen.
        assertEquals("Please wait.... This may take some time", texto(R.id.txtInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        File archivo = new File(carpeta.getRoot(), "mySTL.stl");
        // Delivering the chosen file starts the write on the activity's hilo thread, and guardo
        // waits for it.
        guardo(pedido, archivo);
        String stl = new String(Files.readAllBytes(archivo.toPath()));
        assertTrue(stl.startsWith("solid"));
        assertTrue(stl.trim().endsWith("endsolid"));
        assertTrue(stl.contains("vertex "));
        assertEquals("File saved correctly", ShadowToast.getTextOfLatestToast());
        assertEquals("Your STL file is ready", texto(R.id.txtInfo));

        // A path whose folders do not exist cannot be opened, which gives the failure toast
        // instead.
        guardo(pedido, new File(carpeta.getRoot(), "no/such/dir/mySTL.stl"));
        assertEquals("We couldn't save your file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateDialogOpensAfterSaving() throws Exception {
        elijo(Uri.fromFile(imagen()));
        guardo();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's posted handling run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
        assertFalse(dialogo.isShowing());

        guardo();
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button only closes the dialog and starts no activity.
        dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialogo.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A 40x1 picture, scaled to 520x13: black columns 0-29, gray (100) 30-34, white 35-39. By
     * default the light tone is solid, so the mesh stays small.
     */
    private File imagen() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            int tono = x < 30 ? 0 : x < 35 ? 100 : 255;
            bmp.setPixel(x, 0, Color.rgb(tono, tono, tono));
        }
        // A fresh file in the temporary folder on each call, removed with the folder after the
        // test.
        File archivo = carpeta.newFile();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            // PNG keeps the exact gray values that the pixel checks rely on.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        return archivo;
    }

    /** Picks the image with the main button and waits for binarization. */
    private Intent elijo(Uri uri) throws Exception {
        // This click picks only while the main button shows the pick icon; after a successful pick
        // the same button draws.
        activity.findViewById(R.id.floatingActionButton).performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivity();
        // Hands the chosen Uri back as the picker's result, the way a real gallery would.
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(uri));
        binarizado();
        return pedido;
    }

    /** Waits for the binarization that is running, if any, and delivers its results. */
    private void binarizado() throws InterruptedException {
        // Skipped while no binarization thread exists; join returns at once on a finished thread.
        if (activity.hiloImagen != null) {
            activity.hiloImagen.join();
        }
        // Runs the UI work the thread posted, so the views hold its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a bar and lifts the finger, then waits for binarization. */
    private void suelto(int id, int valor) throws Exception {
        SeekBar barra = activity.findViewById(id);
        barra.setProgress(valor);
        // setProgress alone does not fire the release callback, so it is called by hand to start
        // binarization.
        shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
        binarizado();
    }

    /** Draws the model with the main button and returns the view that shows it. */
    private STLView dibujo() throws Exception {
        STLView antes = activity.stlView;
        activity.findViewById(R.id.floatingActionButton).performClick();
        // Polls up to 500 times at 20 ms, about 10 seconds, for stlView to change, idling the
        // looper each round so the posted view lands.
        for (int i = 0; i < 500 && activity.stlView == antes; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.stlView;
    }

    private File guardo() throws Exception {
        activity.findViewById(R.id.fabSave).performClick();
        File archivo = carpeta.newFile();
        // The create-document request is answered with this new file.
        guardo(shadowOf(activity).getNextStartedActivity(), archivo);
        return archivo;
    }

    private void guardo(Intent pedido, File archivo) throws Exception {
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
        // Waits for the save thread, then runs what it posted, such as toasts, texts and dialogs.
        activity.hilo.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** min x, y, z then max x, y, z of the vertices in an STL file. */
    private static float[] caja(File stl) throws Exception {
        float[] caja = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (String linea : Files.readAllLines(stl.toPath())) {
            // Lines are trimmed first so indentation does not hide the vertex keyword; the numbers
            // are split on single spaces.
            String[] partes = linea.trim().split(" ");
            if (partes[0].equals("vertex")) {
                for (int i = 0; i < 3; i++) {
                    float v = Float.parseFloat(partes[i + 1]);
                    caja[i] = Math.min(caja[i], v);
                    caja[i + 3] = Math.max(caja[i + 3], v);
                }
            }
        }
        return caja;
    }

    private Bitmap vista() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
    }

    private int icono(int id) {
        // Gives the resource id the drawable was created from, so icons can be compared as
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
