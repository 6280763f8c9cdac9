// Stand-in for Play Games' snapshot metadata: name, description and progress.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String mUniqueName;
    private final String mDescription;
    private final long mProgressValue;

    /**
     * Play Games' metadata is an interface with no such constructor.
     */
    public SnapshotMetadata(String uniqueName, String description, long progressValue) {
        mUniqueName = uniqueName;
        mDescription = description;
        mProgressValue = progressValue;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getProgressValue() {
        return mProgressValue;
    }
}
