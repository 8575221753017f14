// Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation is not served):
// segmenter options, recorded and honoured by SubjectSegmenter.
package com.google.mlkit.vision.segmentation.subject;

public final class SubjectSegmenterOptions {
    final SubjectResultOptions subjectOptions;

    private SubjectSegmenterOptions(SubjectResultOptions subjectOptions) { this.subjectOptions = subjectOptions; }

    public static final class Builder {
        private SubjectResultOptions subjectOptions;

        public Builder enableMultipleSubjects(SubjectResultOptions options) { subjectOptions = options; return this; }

        public SubjectSegmenterOptions build() { return new SubjectSegmenterOptions(subjectOptions); }
    }

    public static final class SubjectResultOptions {
        final boolean subjectBitmap;

        private SubjectResultOptions(boolean subjectBitmap) { this.subjectBitmap = subjectBitmap; }

        public static final class Builder {
            private boolean subjectBitmap;

            public Builder enableSubjectBitmap() { subjectBitmap = true; return this; }

            public SubjectResultOptions build() { return new SubjectResultOptions(subjectBitmap); }
        }
    }
}
