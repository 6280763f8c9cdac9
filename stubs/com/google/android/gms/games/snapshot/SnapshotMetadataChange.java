// Stand-in for Play Games' metadata change: the description and progress a commit writes.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String mDescription;
    private final long mProgressValue;

    private SnapshotMetadataChange(String description, long progressValue) {
        mDescription = description;
        mProgressValue = progressValue;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getProgressValue() {
        return mProgressValue;
    }

    public static final class Builder {
        /**
         * Unset fields give an empty description and -1 here, where Play Games reports unset
         * values as null.
         */
        private String mDescription = "";
        private long mProgressValue = -1;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            mProgressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription, mProgressValue);
        }
    }
}
