/*
 * Shows an STLObject through STLRenderer and turns touches into the renderer's angles and zoom.
 * onTouchEvent keeps the last finger position and the last two-finger distance, adds the change
 * since the previous event to anguloX, anguloY or zoom, then asks for a new frame. onDrawFrame
 * reads those fields to build the model-view matrix on every frame.
 */
package com.melrator.image2stl.Entidades;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 3D preview of an STLObject: a one-finger drag turns the model, a two-finger pinch zooms it.
 */
public class STLView extends GLSurfaceView {

    public final STLRenderer renderer;
    /**
     * Touch state carried between events: the last single-finger position and the last distance
     * between fingers 0 and 1.
     */
    private float previoX, previoY, distanciaPrevia;

    public STLView(Context context, STLObject stl) {
        super(context);
        renderer = new STLRenderer(stl);
        setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                previoX = event.getX();
                previoY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                distanciaPrevia = distancia(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays goes on turning from where it is.
                int queda = event.getActionIndex() == 0 ? 1 : 0;
                previoX = event.getX(queda);
                previoY = event.getY(queda);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    // Half a degree a pixel: a 60 px drag to the right adds 30 to the turn about
                    // y; dragging down turns about x.
                    renderer.anguloY += (event.getX() - previoX) / 2;
                    renderer.anguloX += (event.getY() - previoY) / 2;
                    previoX = event.getX();
                    previoY = event.getY();
                } else {
                    float distancia = distancia(event);
                    // The ratio to the previous distance compounds, so fingers going from 100 to
                    // 200 px apart double zoom, whatever it was before.
                    renderer.zoom *= distancia / distanciaPrevia;
                    distanciaPrevia = distancia;
                }
                requestRender();
                break;
        }
        return true;
    }

    private static float distancia(MotionEvent event) {
        // Uses pointers 0 and 1 only, so a third finger does not change the pinch.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /**
     * Draws every triangle, lit by its normal, centred and scaled so that the model fits the view.
     */
    public static class STLRenderer implements GLSurfaceView.Renderer {

        private final STLObject stl;
        /**
         * Degrees about x and y and a scale factor, written by onTouchEvent and read each frame;
         * zoom 1 shows the model at its fitted size.
         */
        float anguloX, anguloY, zoom = 1;

        STLRenderer(STLObject stl) {
            this.stl = stl;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(0.9f, 0.9f, 0.9f, 1);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            gl.glEnable(GL10.GL_COLOR_MATERIAL);
            // The model is scaled, so the normals are made unit length again.
            gl.glEnable(GL10.GL_NORMALIZE);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);
            // Height always spans -1 to 1 and width spans plus or minus ratio, so the fitted model
            // keeps its on-screen size whatever the surface's shape.
            float ratio = (float) width / height;
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // Depth -100 to 100: after scaling, every vertex lies within zoom of the centre, so
            // depth clipping starts only past zoom 100.
            gl.glOrthof(-ratio, ratio, -1, 1, -100, 100);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // These calls apply to the vertices in reverse order: the centre moves to the origin
            // first, then the scale, then the turns, so the model turns about its own centre.
            gl.glRotatef(anguloX, 1, 0, 0);
            gl.glRotatef(anguloY, 0, 1, 0);
            // The box's diagonal fits the view's height whichever way the model is turned.
            float escala = zoom * 2 / stl.getTamano();
            gl.glScalef(escala, escala, escala);
            float[] c = stl.getCentro();
            gl.glTranslatef(-c[0], -c[1], -c[2]);

            gl.glColor4f(0.3f, 0.6f, 0.9f, 1);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, stl.getVertices());
            gl.glNormalPointer(GL10.GL_FLOAT, 0, stl.getNormales());
            // Three vertices a triangle, as STLObject lays them out.
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, stl.getNormalCount() * 3);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
    }
}
