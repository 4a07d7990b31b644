/*
 * Immutable video dimensions that the player passes to its listeners, copied from ExoPlayer's own
 * size report.
 */
package com.ts.lib.player.model;

/**
 * The size of the video, as the engine reports it.
 */
public final class VideoSize {
    public final int width;
    public final int height;
    /** Clockwise rotation the renderer has not applied, in degrees. */
    public final int unappliedRotationDegrees;
    /**
     * The width of one pixel divided by its height; 1 means square pixels.
     */
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.unappliedRotationDegrees = unappliedRotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
