// Stand-in for Play Games' metadata buffer: the loaded list.
package com.google.android.gms.games.snapshot;

import java.util.Iterator;
import java.util.List;

public class SnapshotMetadataBuffer implements Iterable<SnapshotMetadata> {
    private final List<SnapshotMetadata> mList;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> list) {
        mList = list;
    }

    @Override
    public Iterator<SnapshotMetadata> iterator() {
        return mList.iterator();
    }

    /**
     * Does nothing; Play Games' buffer frees its data.
     */
    public void release() {
    }
}
