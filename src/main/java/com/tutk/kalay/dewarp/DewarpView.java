/*
 * A GLSurfaceView that feeds camera bitmaps to the KIDewarp renderer and maps touch gestures to
 * pan, zoom and fling of the dewarped view. setBitmap loads a CamProfile for the current device
 * and frame size when the size changes, computing and saving a new one in the background if none
 * is stored. Every KIDewarp call goes to the GL thread through queueEvent followed by
 * requestRender, because the view only draws when asked. Mode, offsets, scale and zoom mode are
 * written to per-device preferences on surfaceDestroyed and read by loadPreferences. setDevice
 * must run before both, since it creates those preferences.
 */
package com.tutk.kalay.dewarp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.tutk.kalay.BitmapCallback;
import com.tutk.kalay.TaskExecutor;
import com.tutk.module.kidewarp.CamProfile;
import com.tutk.module.kidewarp.KIDewarp;
import com.tutk.module.kidewarp.KIRender;

import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class DewarpView extends GLSurfaceView {


    private final String TAG = DewarpView.class.getSimpleName();
    private KIRender renderer;
    private Context context;
    private GestureHandler gestureHandler;

    private CamProfile mCamProfile = null;
    private float mWidth = 0.f;
    private float mHeight = 0.f;
    /**
     * Set by surfaceCreated and the renderer's surface callback, cleared in surfaceDestroyed;
     * frames and most gestures are ignored while false.
     */
    private boolean mIsReady = false;

    /**
     * Makes the next frame upload also push mode, scale and offsets, so restored state reaches the
     * renderer after the surface is recreated.
     */
    private boolean needsModeSync = false;
    /**
     * Set on the caller's thread and consumed on the GL thread in onDrawFrame; nothing here
     * requests a render for it, so the capture waits for the next drawn frame.
     */
    private boolean needsCapture;
    private boolean mirror;
    private BitmapCallback callback;
    private boolean zoomMode = false;

    private String mDevice = null;
    private SharedPreferences prefs;

    private TimerTask scrollTask;
    private ScheduledFuture<?> scrollFuture;
    /**
     * Remaining ticks of the current fling animation.
     */
    private int steps = 0;

    private ScheduledExecutorService mScheduledExecutor = null;
    private TaskExecutor taskExecutor = null;
    private boolean mGLReady;


    private KIDewarp.KIDewarpMode mode = KIDewarp.KIDewarpMode.KIDewarp_Sphere;
    private float offsetX = 0.f;
    private float offsetY = 0.f;
    private float scale = 1.f;
    /**
     * Zoom used when a double tap enters zoom mode; setScaleMax switches it between 5.0 and 1.8.
     */
    private float maxScale = 5.0f;

    private SkwiGLViewListener mSkwiGLViewListener = null;
    private Handler mMainHandler = new Handler();

    public DewarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        Log.e(TAG, "init---Dewarp---1");
        this.context = context;
        gestureHandler = new GestureHandler(gestureCallback);

        (renderer = new KIRender() {
            @Override
            public void onDrawFrame(GL10 gl) {
                super.onDrawFrame(gl);

                // Runs after the superclass has drawn, so glReadPixels reads the frame just
                // rendered.
                if (needsCapture) {
                    Log.i(TAG, " 1111111 " + mWidth + " " + mHeight);
                    needsCapture = false;

                    // The output is scaled to the source frame size (mWidth x mHeight), not the
                    // view size; with no frame seen yet, nothing is captured.
                    Bitmap bitmap = mWidth > 0 && mHeight > 0 ? captureBitmap(gl, (int) mWidth, (int) mHeight) : null;
                    if (callback != null && bitmap != null && mWidth > 0 && mHeight > 0) {
                        callback.onCaptured(bitmap, mirror);
                    }
                }
            }
        }).setOnSurfaceCreatedListener(new KIRender.OnSurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                mIsReady = true;
                needsModeSync = true;
                mGLReady = true;
                Log.i(TAG, "[OnSurfaceCreated]");
            }
        });

        // OpenGL ES 3 context, drawn only on requestRender.
        this.setEGLContextClientVersion(3);
        this.setRenderer(renderer);
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);
        Log.e("Toco", "init---Dewarp---2");
        // Two core threads with a 10 000 ms keep-alive; used for computing a missing camera
        // profile.
        taskExecutor = new TaskExecutor(2, 3, 10000);
        // Daemon threads run the fling ticks and do not keep the process alive on their own.
        mScheduledExecutor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void loadPreferences() {
        // The mode is stored by ordinal and restored by indexing values(). prefs is null until
        // setDevice has run.
        this.mode = KIDewarp.KIDewarpMode.values()[prefs.getInt("mode_int", KIDewarp.KIDewarpMode.KIDewarp_Sphere.ordinal())];
        this.offsetX = prefs.getFloat("offset_x_float", 0.f);
        this.offsetY = prefs.getFloat("offset_y_float", 0.f);
        this.scale = prefs.getFloat("scale_float", 1.f);
        this.zoomMode = prefs.getBoolean("is_zoom_mode_boolean", false);
    }

    public void setCallback(final BitmapCallback callback) {
        this.callback = callback;
    }

    /**
     * width and height are the target size; the pixels are read from the whole view (w x h).
     */
    public Bitmap captureBitmap(GL10 gl, int width, int height) {

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) {
            return null;
        }

        // Four bytes per RGBA pixel; a 1080x720 view needs 3 110 400 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(w * h * 4);
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);
        Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tmp.copyPixelsFromBuffer(byteBuffer);

        Matrix matrix = new Matrix();
        // The negative Y factor flips the bottom-up GL rows. For a 1080x720 view and a 1920x1080
        // target, the factors are 1.78 and -1.5.
        matrix.postScale(((float) width) / w, -((float) height) / h);

        // scale to width x height and flip the bottom-up GL rows
        Bitmap result = Bitmap.createBitmap(tmp, 0, 0, w, h, matrix, true);
        // The matrix is never identity, because the Y factor is negative, so result is a separate
        // bitmap and tmp can be freed.
        tmp.recycle();

        Log.e("FisheyeLiveViewActivity", "--test 3-- mWidth = " + w + " mHeight = " + h);

        return result;
    }

    public void requestCapture(boolean mirror) {
        this.mirror = mirror;
        this.needsCapture = true;
    }

    public KIDewarp.KIDewarpMode getMode() {
        return mode;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // All touches go to GestureHandler, which reports through gestureCallback below.
        return gestureHandler.handleTouch(e);
    }

    /**
     * synchronized so that concurrent callers do not interleave the profile check and the frame
     * queueing.
     */
    public synchronized void setBitmap(final Bitmap bitmap) {
        if (!mIsReady) {
            Log.e(TAG, "---Dewarp---setBitmap-----mIsReady:" + mIsReady);
            return;
        }
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }

        try {
            // The profile is reloaded only for the first frame or when the resolution changes,
            // e.g. 1920x1080 followed by 1280x720.
            if ((mCamProfile == null) || (mWidth != bitmap.getWidth()) || (mHeight != bitmap.getHeight())) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                // load
                mCamProfile = ProfileStore.load(context, mDevice,
                        (int) mWidth, (int) mHeight);

                // With no stored profile, adjustCenter derives one from this frame on a pool
                // thread, saves it, and then installs it on the GL thread. Frames queued in the
                // meantime render before the profile is installed.
                if (mCamProfile == null) {
                    taskExecutor.submit(new Runnable() {
                        public void run() {
                            Log.i(TAG, "[setBitmap]-1");
                            mCamProfile = new CamProfile();
                            KIDewarp.adjustCenter(bitmap, mCamProfile);

                            // Save Profile for later use
                            ProfileStore.save(context, mDevice, (int) mWidth,
                                    (int) mHeight, mCamProfile);

                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    KIDewarp.setCamProfile(mCamProfile);
                                }
                            });

                            requestRender();
                        }
                    });
                } else {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "[setBitmap]-2");
                            KIDewarp.setCamProfile(mCamProfile);
                        }
                    });
                    requestRender();
                }
            }

            // queueEvent runs events in order, so on the stored-profile path the profile is set
            // before this frame is uploaded.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    KIDewarp.updateFrame(bitmap);
                    // Restored view state is pushed once, together with the first frame after the
                    // surface is created.
                    if (needsModeSync) {
                        KIDewarp.setMode(mode.ordinal());
                        KIDewarp.setScale(scale);
                        KIDewarp.offsetFrame(offsetX, offsetY);
                        needsModeSync = false;
                    }
                }
            });
            requestRender();
        } catch (Exception ex) {
        }
    }

    public void setDevice(String device) {
        mDevice = device;
        // Preferences are kept per device in a file named "dewarp" followed by the device string.
        prefs = context.getSharedPreferences("dewarp" + mDevice, Context.MODE_PRIVATE);
    }

    public void setMode(final KIDewarp.KIDewarpMode mode) {
        Log.i(TAG, "[setMode]-mode = " + mode + ", mIsReady = " + mIsReady);
        // Ignored until the surface is ready. A mode change resets zoom to 1 but keeps the
        // offsets.
        if (!mIsReady) return;

        this.mode = mode;
        Log.e(TAG, "mGestureListener--KIDewarpMode---:" + this.mode);
        scale = 1.f;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                KIDewarp.setMode(DewarpView.this.mode.ordinal());
                KIDewarp.setScale(scale);
                KIDewarp.offsetFrame(offsetX, offsetY);
            }
        });
        requestRender();

    }

    public void setScaleMax(boolean Scale_max) {
        if (Scale_max) {
            maxScale = 5.0f;
        } else {
            maxScale = 1.8f;
        }
        Log.e("Toco", "setSCALE_MAX--SCALE_MAX---:" + maxScale);
    }

    public void setSkwiGLViewListener(SkwiGLViewListener listener) {
        this.mSkwiGLViewListener = listener;
    }

    private GestureHandler.GestureCallback gestureCallback = new GestureHandler.GestureCallback() {
        @Override
        public void onMove(float offX, float offY) {
            if (!mIsReady) return;
            Log.e("Toco", "mGestureListener--onMove---:");
            // Any drag stops a running fling.
            if (scrollTask != null) scrollTask.cancel();
            if (scrollFuture != null) scrollFuture.cancel(false);

            if (mode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
                Log.e("Toco", "mGestureListener--onMove---mMode == KIDewarp_Sphere:");
                // Drag distance is normalized by view size. On a 1080-px-wide view, a 540 px drag
                // adds 1.5 to offsetX. Vertical movement is divided by scale, so it slows when
                // zoomed in, and offsetY never goes below 0.
                offsetX += 3.f * offX / (float) renderer.getViewWidth();
                offsetY += 2.f * offY / (float) renderer.getViewHeight() / scale;

                if (offsetY < 0) offsetY = 0;

            } else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
                // Panorama pans horizontally only, at a sixth of the sphere rate. Flat and other
                // modes leave the offsets unchanged but still send them.
                offsetX += 0.5f * offX / (float) renderer.getViewWidth();
            } else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Flat) {
            } else {
            }

            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // offsetFrame may return adjusted offsets; writing them back keeps the local
                    // values in step with the renderer.
                    float offsets[] = KIDewarp.offsetFrame(offsetX, offsetY);
                    if (offsets != null) {
                        offsetX = offsets[0];
                        offsetY = offsets[1];
                    }
                }
            });
            requestRender();
        }

        @Override
        public void onClick() {
            if (!mIsReady) return;

            if (mSkwiGLViewListener != null) {
                // The listener runs on the thread whose Looper mMainHandler was created with.
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mSkwiGLViewListener.OnClick();
                    }
                });
            }
        }

        @Override
        public void onDoubleClick() {
            if (!mIsReady) return;
            // A double tap toggles between maxScale and 0.1. The value setScale returns then
            // replaces scale.
            if (zoomMode) {
                zoomMode = false;
                scale = 0.1f;
            } else {
                zoomMode = true;
                scale = maxScale;
            }


            Log.e("Toco", "SCALE_MAX:" + maxScale + "----setSCALE_MAX--SCALE_MAX---:" + scale);
            Log.e("Toco", "mGestureListener--onDoubleClick---mScale:" + scale);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    scale = KIDewarp.setScale(scale);
                }
            });
            requestRender();
        }

        @Override
        public void onZoom(float scaleFactor) {
            if (!mIsReady) return;
            // Pinch factors multiply the current scale, e.g. 1.0 × 1.2 × 1.1 = 1.32. The
            // renderer's returned scale is then stored.
            scale = scale * scaleFactor;
            Log.e("Toco", "mGestureListener--onZoom---:");
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    scale = KIDewarp.setScale(scale);
                }
            });
            requestRender();
        }

        @Override
        public void onFling(float velocityX, float velocityY) {
            if (scrollTask != null) scrollTask.cancel();
            if (scrollFuture != null) scrollFuture.cancel(false);

            // 25 moving ticks every 33 ms, roughly 0.8 s. Each step is divided by the view height
            // on both axes. In sphere mode, 16 ticks move velocityX/3/H, then 5 ticks move /5,
            // then 4 ticks move /10. With velocityX = H, the total is about 6.73.
            steps = 25;
            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    if (steps <= 0) {
                        // Once steps reaches 0, later ticks do nothing.
                        cancel();
                    } else {
                        steps--;
                        if (mode == KIDewarp.KIDewarpMode.KIDewarp_Sphere) {
                            if (steps <= 3) {
                                offsetX += velocityX / 10.f / (float) renderer.getViewHeight();
                            } else if (steps <= 8 && steps > 3) {
                                offsetX += velocityX / 5.f / (float) renderer.getViewHeight();
                            } else {
                                offsetX += velocityX / 3.f / (float) renderer.getViewHeight();
                            }
                        } else if (mode == KIDewarp.KIDewarpMode.KIDewarp_Pano) {
                            if (steps <= 3) {
                                offsetX += velocityX / 25.f / (float) renderer.getViewHeight();
                            } else if (steps <= 8 && steps > 3) {
                                offsetX += velocityX / 23.f / (float) renderer.getViewHeight();
                            } else {
                                offsetX += velocityX / 20.f / (float) renderer.getViewHeight();
                            }
                        }

                        // Offsets are sent and rendered on the GL thread for each tick. Modes
                        // other than sphere and panorama only re-send the unchanged offsets.
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                float offsets[] = KIDewarp.offsetFrame(offsetX, offsetY);
                                if (offsets != null) {
                                    offsetX = offsets[0];
                                    offsetY = offsets[1];
                                }
                                requestRender();
                            }
                        });
                    }
                }
            };

            // about 30 steps per second
            scrollFuture = mScheduledExecutor.scheduleAtFixedRate(scrollTask,
                    0, 33, TimeUnit.MILLISECONDS);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        Log.i(TAG, "[surfaceCreated]");

        // Marks the view ready and forces restored state to be pushed with the next frame.
        mIsReady = true;
        needsModeSync = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        // Cleared first so frames and gestures stop. The current view state is then saved
        // asynchronously with apply(), which needs setDevice to have run.
        mIsReady = false;

        // save dewarp data
        prefs.edit()
                .putInt("mode_int", mode.ordinal())
                .putFloat("offset_x_float", offsetX)
                .putFloat("offset_y_float", offsetY)
                .putFloat("scale_float", scale)
                .putBoolean("is_zoom_mode_boolean", zoomMode)
                .apply();

        Log.i(TAG, "[surfaceDestroyed]");
    }

}
