/*
 * Tracks the Surface a player should draw into, whether it comes from a raw Surface, a
 * SurfaceHolder or a TextureView, and reports changes to an OnSurfaceListener. Each set call first
 * detaches callbacks from the previous holder or texture view, then goes through
 * setVideoOutputInternal, which releases any Surface built here, stores the new output and sends
 * size and availability notifications. Platform surface callbacks feed that same path, so surface
 * creation, resizing and destruction reach the listener just as explicit calls do. After release()
 * the listener is dropped, so no further notifications are delivered.
 */
package com.ts.lib.player.common;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.Nullable;

import com.ts.lib.common.Logger;
import com.ts.lib.player.Player;

public class VideoSurfaceLifeCycle implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener, Player.VideoSurface {

    /**
     * Set only in the constructor and nulled by release(), after which every notify step is
     * skipped.
     */
    private OnSurfaceListener mListener;
    /**
     * Last size sent to onSurfaceChanged; starts at 0, so the first non-zero size always notifies,
     * and release() resets it to 0.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    public VideoSurfaceLifeCycle(OnSurfaceListener listener) {
        this.mListener = listener;
    }

    public interface OnSurfaceListener {
        void onSurfaceAvailable(@Nullable Surface surface, int surfaceWidth, int surfaceHeight);

        void onSurfaceChanged(int width, int height);
    }

    /**
     * Passes the new Surface and its frame size to the listener as soon as the platform creates
     * it.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.w("-------------surfaceCreated--------------");
        Rect frame = surfaceHolder.getSurfaceFrame();
        setVideoOutputInternal(surfaceHolder.getSurface(), frame.width(), frame.height());
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.w("-------------surfaceChanged--------------" + width + "x" + height);
        maybeNotifySurfaceSizeChanged(width, height);
    }

    /**
     * Passing null with 0x0 clears the output and, if a size was known, also reports a change to
     * 0x0.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.w("-------------surfaceDestroyed--------------");
        setVideoOutputInternal(null, 0, 0);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.w("onSurfaceTextureAvailable------------>" + surfaceTexture.hashCode() + "  [" + width + ", " + height + "]");
        setSurfaceTextureInternal(surfaceTexture, width, height);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.w("onSurfaceTextureSizeChanged--->" + width + "x" + height);
        maybeNotifySurfaceSizeChanged(width, height);
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; the Surface wrapping
     * it is released in setVideoOutputInternal because it is the owned one.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.w("-------------onSurfaceTextureDestroyed--------------");
        setVideoOutputInternal(null, 0, 0);
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Nullable
    private Surface videoOutput;

    /**
     * Set only when a Surface is built here from a SurfaceTexture; this class releases no other
     * Surface.
     */
    @Nullable
    private Surface ownedSurface;

    @Nullable
    private SurfaceHolder surfaceHolder;

    private TextureView textureView;

    @Override
    public void setVideoSurface(@Nullable Surface surface, int width, int height, boolean forceKeepCurrentFrame) {
        removeSurfaceCallbacks();
        setVideoOutputInternal(surface, width, height);
    }

    @Override
    public void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder, int width, int height) {
        if (surfaceHolder == null) {
            clearVideoSurface();
        } else {
            removeSurfaceCallbacks();
            this.surfaceHolder = surfaceHolder;
            // Registers before reading the surface, so later create, change and destroy events are
            // followed.
            this.surfaceHolder.addCallback(this);

            Surface holderSurface = surfaceHolder.getSurface();
            // If the holder's Surface is not yet valid, the output is cleared now and
            // surfaceCreated supplies it later.
            if (holderSurface != null && holderSurface.isValid()) {
                Rect frame = surfaceHolder.getSurfaceFrame();
                setVideoOutputInternal(holderSurface, frame.width(), frame.height());
            } else {
                setVideoOutputInternal(null, 0, 0);
            }
        }
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        setVideoSurfaceHolder(surfaceView == null ? null : surfaceView.getHolder(),
                surfaceView == null ? 0 : surfaceView.getWidth(),
                surfaceView == null ? 0 : surfaceView.getHeight());
    }

    @Override
    public void setVideoTextureView(@Nullable TextureView textureView) {
        if (textureView == null) {
            clearVideoSurface();
        } else {
            removeSurfaceCallbacks();
            this.textureView = textureView;
            if (textureView.getSurfaceTextureListener() != null) {
                Logger.w("Note: 将替换外部已经设置的 SurfaceTextureListener");
            }

            // Read before this listener is installed; if the view is not yet available,
            // onSurfaceTextureAvailable delivers the texture once it is ready.
            SurfaceTexture surfaceTexture = textureView.isAvailable()
                    ? textureView.getSurfaceTexture()
                    : null;
            textureView.setSurfaceTextureListener(this);
            if (surfaceTexture != null) {
                setSurfaceTextureInternal(surfaceTexture, textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    @Override
    public void clearVideoSurface() {
        removeSurfaceCallbacks();
        setVideoOutputInternal(null, 0, 0);
    }

    @Override
    public void clearVideoSurface(@Nullable Surface surface) {
        // Compared by identity, so a clear for a Surface that is no longer the current output is
        // ignored.
        if (surface != null && surface == this.videoOutput) {
            clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null && surfaceHolder == this.surfaceHolder) {
            clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        clearVideoSurfaceHolder(surfaceView == null ? null : surfaceView.getHolder());
    }

    @Override
    public void clearVideoTextureView(@Nullable TextureView textureView) {
        if (textureView != null && textureView == this.textureView) {
            clearVideoSurface();
        }
    }

    /**
     * Notifies only when the size differs, e.g. two 1920x1080 callbacks in a row produce one
     * onSurfaceChanged.
     */
    private void maybeNotifySurfaceSizeChanged(int width, int height) {
        if (width != surfaceWidth
                || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            if (mListener != null) {
                mListener.onSurfaceChanged(surfaceWidth, surfaceHeight);
            }
        }
    }

    /**
     * ownedSurface is assigned after setVideoOutputInternal, so the release check there still
     * matches the previous owned Surface and frees it, not the new one.
     */
    private void setSurfaceTextureInternal(SurfaceTexture surfaceTexture, int width, int height) {
        Surface surface = new Surface(surfaceTexture);
        setVideoOutputInternal(surface, width, height);
        ownedSurface = surface;
    }

    /**
     * The size notification is sent before onSurfaceAvailable, so the listener already has the new
     * size when the output arrives.
     */
    private void setVideoOutputInternal(@Nullable Surface surface, int width, int height) {
        // Release the previous output only if it was created here from a SurfaceTexture
        if (videoOutput != null
                && videoOutput != surface
                && videoOutput == ownedSurface) {
            ownedSurface.release();
            ownedSurface = null;
        }
        videoOutput = surface;
        maybeNotifySurfaceSizeChanged(width, height);
        if (mListener != null) {
            mListener.onSurfaceAvailable(videoOutput, width, height);
        }
    }

    private void removeSurfaceCallbacks() {
        if (textureView != null) {
            // Clears the listener only if it is still this object, so a listener someone else
            // installed later is left in place.
            if (textureView.getSurfaceTextureListener() != this) {
                Logger.i("SurfaceTextureListener already unset or replaced.");
            } else {
                textureView.setSurfaceTextureListener(null);
            }
            textureView = null;
        }
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder = null;
        }
    }


    public int getSurfaceWidth() {
        return this.surfaceWidth;
    }

    public int getSurfaceHeight() {
        return this.surfaceHeight;
    }

    @Nullable
    public Surface getVideoOutput() {
        return this.videoOutput;
    }

    public boolean isSurfaceAvailable() {
        // Returns true only when an output Surface is set.
        if ((surfaceHolder != null || textureView != null) && videoOutput == null) {
            return false;
        }
        return this.videoOutput != null;
    }

    public void release() {
        mListener = null;
        Logger.d("SurfaceLifeCycle-->release");
        removeSurfaceCallbacks();
        // Only an owned Surface clears videoOutput here; an externally supplied Surface stays
        // referenced.
        if (ownedSurface != null) {
            ownedSurface.release();
            ownedSurface = null;
            videoOutput = null;
        }
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
    }

}
