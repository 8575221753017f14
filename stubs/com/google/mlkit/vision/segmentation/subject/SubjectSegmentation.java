// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation is not served):
// only the members LocalCutouts calls.
package com.google.mlkit.vision.segmentation.subject;

public final class SubjectSegmentation {
    private SubjectSegmentation() {}

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return new SubjectSegmenter(options);
    }
}
