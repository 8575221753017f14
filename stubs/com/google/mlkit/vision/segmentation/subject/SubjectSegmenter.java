// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation is not served):
// each connected region whose colour differs from the image's border colour is a subject.
package com.google.mlkit.vision.segmentation.subject;

import android.graphics.Bitmap;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.norvibex.stubs.Regions;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class SubjectSegmenter implements OptionalModuleApi, Closeable {
    private final SubjectSegmenterOptions options;
    private volatile boolean closed;

    SubjectSegmenter(SubjectSegmenterOptions options) { this.options = options; }

    public Task<SubjectSegmentationResult> process(InputImage image) {
        Bitmap source = image.getBitmapInternal();
        if (closed) return Tasks.forException(new IllegalStateException("Segmenter is closed"));
        if (source == null) return Tasks.forException(new IllegalArgumentException("Only bitmap input is supported"));
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        Regions found = new Regions(pixels, w, h);
        boolean withBitmap = options.subjectOptions != null && options.subjectOptions.subjectBitmap;
        List<Subject> subjects = new ArrayList<>();
        for (Regions.Region r : found.regions) {
            Bitmap mask = null;
            if (withBitmap) {
                int[] cut = new int[r.width() * r.height()];
                for (int y = 0; y < r.height(); y++) {
                    for (int x = 0; x < r.width(); x++) {
                        int p = (r.minY + y) * w + r.minX + x;
                        if (found.label[p] == r.id) cut[y * r.width() + x] = pixels[p];
                    }
                }
                mask = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                mask.setPixels(cut, 0, r.width(), 0, 0, r.width(), r.height());
            }
            subjects.add(new Subject(r.minX, r.minY, r.width(), r.height(), mask));
        }
        return Tasks.forResult(new SubjectSegmentationResult(subjects));
    }

    @Override
    public Feature[] getOptionalFeatures() {
        return new Feature[] {new Feature("subject_segmentation", 1L)};
    }

    @Override
    public void close() { closed = true; }
}
