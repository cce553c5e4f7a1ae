package com.tutk.module.kidewarp;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the dewarping library's renderer (com.tutk.module.kidewarp, not served): draws
 * KIDewarp's view of the last frame into the surface (a texture blitted to the screen).
 */
public class KIRender implements GLSurfaceView.Renderer {

    public interface OnSurfaceCreatedListener {
        void onSurfaceCreated();
    }

    private OnSurfaceCreatedListener listener;
    private int viewWidth, viewHeight;

    public KIRender setOnSurfaceCreatedListener(OnSurfaceCreatedListener listener) {
        this.listener = listener;
        return this;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (listener != null) listener.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Bitmap view = KIDewarp.render(viewWidth, viewHeight);
        if (view == null) return;
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, view, 0);
        GLES20.glGenFramebuffers(1, ids, 1);
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, ids[1]);
        GLES20.glFramebufferTexture2D(GLES30.GL_READ_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[0], 0);
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
        // bitmap rows run top-down, GL rows bottom-up
        GLES30.glBlitFramebuffer(0, 0, viewWidth, viewHeight, 0, viewHeight, viewWidth, 0,
                GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, ids, 1);
        GLES20.glDeleteTextures(1, ids, 0);
        view.recycle();
    }
}
