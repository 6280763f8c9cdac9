// Stand-in for Play Games' snapshot: its metadata and contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    public Snapshot(SnapshotMetadata metadata, byte[] contents) {
        mMetadata = metadata;
        mContents = new SnapshotContents(contents);
    }

    /**
     * Not in Play Games' Snapshot; bytes cloned, metadata shared.
     */
    public Snapshot copy() {
        return new Snapshot(mMetadata, mContents.getBytes());
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
