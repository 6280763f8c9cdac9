// Stand-in for Play Games' snapshot contents: the bytes of an open snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public byte[] getBytes() {
        return mBytes.clone();
    }

    public byte[] readFully() throws IOException {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] bytes) {
        mBytes = bytes.clone();
        return true;
    }
}
