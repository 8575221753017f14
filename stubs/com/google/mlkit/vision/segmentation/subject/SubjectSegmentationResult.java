// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation is not served):
// the subjects found in one image.
package com.google.mlkit.vision.segmentation.subject;

import java.util.Collections;
import java.util.List;

public final class SubjectSegmentationResult {
    private final List<Subject> subjects;

    SubjectSegmentationResult(List<Subject> subjects) { this.subjects = Collections.unmodifiableList(subjects); }

    public List<Subject> getSubjects() { return subjects; }
}
