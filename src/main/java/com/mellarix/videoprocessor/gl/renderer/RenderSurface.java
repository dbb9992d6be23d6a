/*
 * Wraps an external OES texture in a SurfaceTexture and a Surface so that a frame producer can
 * write into it, then draws each latched frame onto the current GL target with the crop, flip,
 * rotation, perspective and background colour taken from InputParams. A GL renderer drives the
 * lifecycle in order: onSurfaceCreated allocates the GL objects and notifies the creation
 * listener, onSurfaceChanged sizes the projection and offscreen framebuffer, onDrawFrame latches
 * and draws, and release frees everything. While a filter is set, the preview pass renders into
 * the offscreen framebuffer and the filter then draws that texture to the default framebuffer.
 * Filter swaps are queued and applied on the drawing thread; surface state is guarded by the
 * instance lock.
 */
package com.mellarix.videoprocessor.gl.renderer;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.mellarix.videoprocessor.gl.GlFramebufferObject;
import com.mellarix.videoprocessor.gl.GlSurfaceTexture;
import com.mellarix.videoprocessor.gl.GlUtil;
import com.mellarix.videoprocessor.gl.filter.GlFilter;
import com.mellarix.videoprocessor.gl.filter.PreviewFilter;
import com.mellarix.videoprocessor.util.VideoProcessorUtil;

import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

public class RenderSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = RenderSurface.class.getSimpleName();

    private final Size inputResolution;
    private final int inputOrientationRotation;
    /**
     * ModelMatrix stays identity, ViewMatrix is fixed in the constructor, and ProjectionMatrix is
     * rebuilt in each onSurfaceChanged; all three combine into a fresh MVP per frame.
     */
    private float[] ModelMatrix = new float[16];
    private float[] ViewMatrix = new float[16];
    private float[] ProjectionMatrix = new float[16];

    private Surface surface;
    private GlSurfaceTexture surfaceTexture;
    private PreviewFilter previewFilter;
    private GlFramebufferObject filterFramebufferObject;
    private InputParams inputParams = new InputParams();
    private GlFilter filter = new GlFilter();
    /**
     * -1 marks that no GL texture is held, which release() checks before deleting.
     */
    private int textureName = -1;

    private int rendererWidth;
    private int rendererHeight;

    /**
     * Set whenever the filter instance changes or the surface is recreated, so that onDrawFrame
     * calls setup() and setFrameSize() before the filter's first draw.
     */
    private boolean isNewFilter;

    private boolean renderingEnabled = true;

    private boolean surfaceAvailable = false;

    /**
     * Tasks may be queued from any thread under this queue's own lock; they run only at the start
     * of an enabled onDrawFrame, so GL work stays on the drawing thread.
     */
    private final Queue<Runnable> runOnDraw = new LinkedList<>();

    private HandlerThread handlerThread;

    private SurfaceCreationListener surfaceCreationListener;

    private FrameListener frameListener;

    public RenderSurface(Size inputResolution) {
        this(inputResolution, 0);
    }

    public RenderSurface(Size inputResolution, int inputOrientationRotation) {
        this.inputResolution = inputResolution;
        this.inputOrientationRotation = inputOrientationRotation;

        Matrix.setIdentityM(ModelMatrix, 0);
        // Camera sits at z=5 looking at the origin; with the near plane of 5 set in
        // onSurfaceChanged, geometry at z=0 lies on the near plane, where the visible range is x
        // in [-ratio, ratio] and y in [-1, 1].
        Matrix.setLookAtM(ViewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);
    }

    public void setSurfaceCreationListener(SurfaceCreationListener surfaceCreationListener) {
        this.surfaceCreationListener = surfaceCreationListener;
    }

    public void setRenderingEnabled(boolean renderingEnabled) {
        this.renderingEnabled = renderingEnabled;
    }

    public void setInputParams(InputParams inputParams) {
        this.inputParams = Objects.requireNonNull(inputParams);
    }

    /**
     * The swap is deferred to the next enabled draw, so the old filter's release runs on the
     * drawing thread; null installs a plain GlFilter, so the field stays non-null until release().
     */
    public void setFilter(GlFilter filter) {
        synchronized (runOnDraw) {
            runOnDraw.add(() -> {
                if (this.filter != null) {
                    this.filter.release();
                }
                this.filter = filter == null ? new GlFilter() : filter;
                isNewFilter = true;
            });
        }
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public Size getInputResolution() {
        return inputResolution;
    }

    public InputParams getInputParams() {
        return inputParams;
    }

    public boolean isSurfaceAvailable() {
        synchronized (this) {
            return surfaceAvailable;
        }
    }

    /**
     * Throws until onSurfaceCreated has run and again after release(); the nested
     * isSurfaceAvailable call re-enters the same monitor.
     */
    public Surface getSurface() {
        synchronized (this) {
            if (!isSurfaceAvailable()) {
                throw new IllegalStateException("Surface is not created.");
            }

            return surface;
        }
    }

    public GlSurfaceTexture getSurfaceTexture() {
        synchronized (this) {
            if (!isSurfaceAvailable()) {
                throw new IllegalStateException("Surface is not created.");
            }

            return surfaceTexture;
        }
    }

    /**
     * Issues GL calls, so it must run with a current context; a second call throws until release()
     * clears surfaceAvailable.
     */
    protected void onSurfaceCreated() {
        synchronized (this) {
            if (isSurfaceAvailable()) {
                throw new IllegalStateException("Surface is already created.");
            }

            int[] textureNames = new int[1];
            GLES20.glGenTextures(1, textureNames, 0);
            textureName = textureNames[0];
            surfaceTexture = new GlSurfaceTexture(textureName);

            // From API 21 the frame-available callback is delivered on a dedicated HandlerThread's
            // looper; older versions use the single-argument listener form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                handlerThread = new HandlerThread("HandlerThread");
                handlerThread.start();
                final Handler handler = new Handler(handlerThread.getLooper());
                surfaceTexture.setOnFrameAvailableListener(this, handler);
            } else {
                surfaceTexture .setOnFrameAvailableListener(this);
            }

            surface = new Surface(surfaceTexture);
            GLES20.glBindTexture(surfaceTexture.getTextureTarget(), textureName);
            GlUtil.setupSampler(surfaceTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            int[] maxTextureSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

            filterFramebufferObject = new GlFramebufferObject();

            previewFilter = new PreviewFilter(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            previewFilter.setup();

            // Marks the existing filter for setup on the first draw, since its GL program must be
            // built in this context.
            if (filter != null) {
                isNewFilter = true;
            }

            surfaceAvailable = true;

            // The listener runs while the instance lock is held, on the thread that called
            // onSurfaceCreated.
            if (surfaceCreationListener != null) {
                surfaceCreationListener.onSurfaceCreated(surface);
            }
        }
    }

    /**
     * Example: 1080x1920 gives ratio 0.5625, so the frustum spans x from -0.5625 to 0.5625 and y
     * from -1 to 1 at the near plane.
     */
    protected void onSurfaceChanged(int width, int height) {
        synchronized (this) {
            if (!isSurfaceAvailable()) {
                throw new IllegalStateException("Surface is not created.");
            }

            rendererWidth = width;
            rendererHeight = height;

            float ratio = (float) width / height;
            Matrix.frustumM(ProjectionMatrix, 0, -ratio, ratio, -1f, 1f, 5f, 7f);

            filterFramebufferObject.setup(width, height);
            previewFilter.setFrameSize(width, height);
            if (filter != null) {
                filter.setFrameSize(width, height);
            }
        }
    }

    /**
     * Order per frame: drain queued filter swaps, build the MVP as Projection x View x Model,
     * clear to the background colour, latch the newest image, set up a new filter, redirect to the
     * framebuffer if filtering, apply flip and rotation, draw the preview, then draw the filter to
     * screen.
     */
    protected void onDrawFrame() {
        synchronized (this) {
            if (!isSurfaceAvailable()) {
                throw new IllegalStateException("Surface is not created.");
            }

            // When disabled, neither queued swaps nor updateTexImage run, so frames stay unlatched
            // until rendering resumes.
            if (!renderingEnabled) {
                return;
            }

            synchronized (runOnDraw) {
                while (!runOnDraw.isEmpty()) {
                    runOnDraw.poll().run();
                }
            }

            float[] MVPMatrix = new float[16];
            Matrix.multiplyMM(MVPMatrix, 0, ViewMatrix, 0, ModelMatrix, 0);
            Matrix.multiplyMM(MVPMatrix, 0, ProjectionMatrix, 0, MVPMatrix, 0);

            // Colour ints are packed ARGB; each channel is scaled to 0..1, so 0xFF000000 clears to
            // opaque black.
            int colorInt = inputParams.backgroundColor;
            float red = Color.red(colorInt) / 255f;
            float green = Color.green(colorInt) / 255f;
            float blue = Color.blue(colorInt) / 255f;
            float alpha = Color.alpha(colorInt) / 255f;
            GLES20.glClearColor(red, green, blue, alpha);

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Latches the most recent frame into the external texture bound by textureName.
            surfaceTexture.updateTexImage();

            // Setup runs here, after the queue drain, with the renderer size recorded in
            // onSurfaceChanged.
            if (isNewFilter) {
                if (filter != null) {
                    filter.setup();
                    filter.setFrameSize(rendererWidth, rendererHeight);
                }
                isNewFilter = false;
            }

            // With a filter, the preview pass renders offscreen into the framebuffer sized in
            // onSurfaceChanged.
            if (filter != null) {
                filterFramebufferObject.enable();
                GLES20.glViewport(0, 0, filterFramebufferObject.getWidth(), filterFramebufferObject.getHeight());
            }

            // scaleM and rotateM post-multiply, so vertices are rotated first, then flipped, then
            // projected; the axis (0, 0, -1) makes positive degrees turn the content clockwise as
            // seen by the camera.
            Matrix.scaleM(MVPMatrix, 0, inputParams.isFlipHorizontal ? -1 : 1, inputParams.isFlipVertical ? -1 : 1, 1);
            Matrix.rotateM(MVPMatrix, 0, getTotalRotation(), 0, 0, -1.0f);

            RectF inputRenderRect = getInputRenderRect();
            previewFilter.draw(textureName, inputRenderRect, inputParams.rect,
                    inputParams.horizontalPerspectiveFactor, inputParams.verticalPerspectiveFactor, MVPMatrix, (float) rendererWidth / rendererHeight);

            if (filter != null) {
                // Back to the default framebuffer; the filter samples the offscreen texture only
                // over the rect the preview filled.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                filter.draw(filterFramebufferObject.getTexName(), getVerticesDataForFilter(inputRenderRect), null);
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (this.frameListener != null) {
            this.frameListener.onFrameAvailable(surfaceTexture);
        }
    }

    /**
     * Sum in degrees of the fixed orientation and the per-params rotation, not wrapped here; for
     * example 90 + 270 gives 360.
     */
    private int getTotalRotation() {
        return inputOrientationRotation + inputParams.rotation;
    }

    /**
     * The fit box uses the renderer's own aspect ratio.
     */
    private int[] getRenderSize() {
        return VideoProcessorUtil.getAspectFitSize(rendererWidth, rendererHeight, (float) rendererWidth / rendererHeight);
    }

    /**
     * Returns where the cropped input is letterboxed, centred, in renderer pixels with the origin
     * at top-left. For a quarter turn, the fit box is swapped so the content fits once
     * rotated. Example: input 1920x1080 with a crop of 0.5 x 1 gives an aspect of 960/1080 =
     * 0.889.
     */
    private RectF getInputRenderRect() {
        int[] renderSize = getRenderSize();
        int renderWidth = renderSize[0];
        int renderHeight = renderSize[1];
        if (isQuarterTurn()) {
            int temp = renderWidth;
            renderWidth = renderHeight;
            renderHeight = temp;
        }

        int[] regionSize = new int[]{inputResolution.getWidth(), inputResolution.getHeight()};

        float resultAspectRatio = (regionSize[0] * inputParams.rect.width()) / (regionSize[1] * inputParams.rect.height());
        int[] inputRenderSize = VideoProcessorUtil.getAspectFitSize(renderWidth, renderHeight, resultAspectRatio);

        int inputRenderWidth = inputRenderSize[0];
        int inputRenderHeight = inputRenderSize[1];

        // Centres the box on the renderer; for a 1080x1920 renderer and a 1080x608 box, top is 960
        // - 304 = 656.
        float left = (rendererWidth / 2f) - inputRenderWidth / 2f;
        float top = (rendererHeight / 2f) - inputRenderHeight / 2f;
        float right = left + inputRenderWidth;
        float bottom = top + inputRenderHeight;

        return new RectF(left, top, right, bottom);
    }

    /**
     * Builds a four-vertex strip of x, y, z, u, v in the order top-left, top-right, bottom-left,
     * bottom-right. Pixel y grows downward, so top maps to +1 in clip space and to v = 1 in the
     * framebuffer texture; for width 1080, x = 0 maps to -1 and x = 1080 to 1.
     */
    private float[] getVerticesDataForFilter(RectF rect) {
        float left, top, right, bottom;
        float leftU, topU, rightU, bottomU;

        if (isQuarterTurn()) {
            // Copied so that the caller's rect, also passed to the preview draw, is not changed.
            rect = new RectF(rect);
            mapRectForOrientationRotation(rect);
        }

        left = mapValueToNewRange(rect.left, 0, rendererWidth, -1f, 1f);
        top = mapValueToNewRange(rect.top, 0, rendererHeight, 1f, -1f);

        right = mapValueToNewRange(rect.right, 0, rendererWidth, -1f, 1f);
        bottom = mapValueToNewRange(rect.bottom, 0, rendererHeight, 1f, -1f);

        leftU = mapValueToNewRange(rect.left, 0, rendererWidth, 0f, 1f);
        topU = mapValueToNewRange(rect.top, 0, rendererHeight, 1f, 0f);

        rightU = mapValueToNewRange(rect.right, 0, rendererWidth, 0f, 1f);
        bottomU = mapValueToNewRange(rect.bottom, 0, rendererHeight, 1f, 0f);

        return new float[]{
                left, top, 0.0f, leftU, topU,
                right, top, 0.0f, rightU, topU,
                left, bottom, 0.0f, leftU, bottomU,
                right, bottom, 0.0f, rightU, bottomU,
        };
    }

    private boolean isQuarterTurn() {
        return VideoProcessorUtil.isQuarterTurn(getTotalRotation());
    }

    private void mapRectForOrientationRotation(RectF rect) {
        VideoProcessorUtil.mapRectForOrientationRotation(rect, getTotalRotation());
    }

    private float mapValueToNewRange(float oldValue, float lowerValueOld, float maxValueOld, float lowerValueNew, float maxValueNew) {
        return VideoProcessorUtil.mapFloatValueToNewRange(oldValue, lowerValueOld, maxValueOld, lowerValueNew, maxValueNew);
    }

    public int getRendererWidth() {
        return rendererWidth;
    }

    public int getRendererHeight() {
        return rendererHeight;
    }

    /**
     * Deletes GL objects, so it needs the context current; clearing surfaceAvailable lets Renderer
     * recreate this surface on its next callback. After release the filter is null until a queued
     * setFilter installs a new one.
     */
    public void release() {
        synchronized (this) {
            if (textureName != -1) {
                GlUtil.deleteTexture(textureName);
                textureName = -1;
            }

            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }

            if (previewFilter != null) {
                previewFilter.release();
                previewFilter = null;
            }

            if (filterFramebufferObject != null) {
                filterFramebufferObject.release();
                filterFramebufferObject = null;
            }

            if (filter != null) {
                filter.release();
                filter = null;
            }

            if (this.handlerThread != null) {
                this.handlerThread.quitSafely();
                this.handlerThread.quit();
                this.handlerThread = null;
            }

            surfaceAvailable = false;
        }
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Called from onSurfaceCreated with the new Surface, under the instance lock.
     */
    public static interface SurfaceCreationListener {
        void onSurfaceCreated(Surface surface);
    }

    /**
     * From API 21, called on the internal HandlerThread whenever the producer queues a frame.
     */
    public static interface FrameListener {
        void onFrameAvailable(SurfaceTexture surfaceTexture);
    }

}
