// Stand-in for Play Games' saved games: the snapshots of each account, by name, in memory, and
// the names of those opened and not yet closed.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class SnapshotsClient {
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;

    private static final HashMap<String, LinkedHashMap<String, Snapshot>> sStores = new HashMap<>();
    private static final HashMap<String, ArrayList<String>> sOpen = new HashMap<>();

    private final LinkedHashMap<String, Snapshot> mStore;
    private final ArrayList<String> mOpen;

    SnapshotsClient(String accountId) {
        if (!sStores.containsKey(accountId)) {
            sStores.put(accountId, new LinkedHashMap<String, Snapshot>());
        }
        mStore = sStores.get(accountId);
        if (!sOpen.containsKey(accountId)) {
            sOpen.put(accountId, new ArrayList<String>());
        }
        mOpen = sOpen.get(accountId);
    }

    // Test-only: the names of this account's snapshots that were opened and not yet closed.
    public static List<String> getOpen(String accountId) {
        List<String> open = sOpen.get(accountId);
        return open == null ? new ArrayList<String>() : open;
    }

    /**
     * Carries only data here; Play Games' DataOrConflict also has isConflict and getConflict for a
     * conflicting save.
     */
    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    // The stored snapshot, a new empty one (progress -1) when create is set, else not found.
    public Task<DataOrConflict<Snapshot>> open(String name, boolean create, int conflictPolicy) {
        // The conflict policy is ignored and a conflict is never returned, while Play Games can
        // hand one back for the caller to resolve.
        Snapshot stored = mStore.get(name);
        if (stored != null) {
            mOpen.add(name);
            return Tasks.forResult(new DataOrConflict<>(stored.copy()));
        }
        if (create) {
            mOpen.add(name);
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name, "", -1), new byte[0])));
        }
        return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "Snapshot not found: " + name)));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        SnapshotMetadata metadata = new SnapshotMetadata(name, change.getDescription(), change.getProgressValue());
        mStore.put(name, new Snapshot(metadata, snapshot.getSnapshotContents().getBytes()));
        mOpen.remove(name);
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        mOpen.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    /**
     * forceReload is ignored; every load reads the in-memory store, in insertion order.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        for (Snapshot snapshot : mStore.values()) {
            list.add(snapshot.getMetadata());
        }
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        mStore.remove(metadata.getUniqueName());
        return Tasks.forResult(metadata.getUniqueName());
    }
}
