// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation is not served):
// one subject: its bounding box in the input image and its cut-out (subject pixels, transparent elsewhere).
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;

public final class Subject {
    private final int startX, startY, width, height;
    private final Bitmap bitmap;

    Subject(int startX, int startY, int width, int height, Bitmap bitmap) {
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
    }

    public int getStartX() { return startX; }
    public int getStartY() { return startY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** Null unless the options enabled subject bitmaps. */
    public Bitmap getBitmap() { return bitmap; }
}
