/*
 * Keeps a process-wide registry of KRRequest objects keyed by id. Services create and register
 * requests, later find them by type or by mExtra to mark them done or failed, and the game polls
 * by id for a status code and an error message. Every map access locks on the map, while the
 * requests' own fields are read and written outside that lock. A request stays in the map until
 * deleteRequest removes it.
 */
package com.elrozo.android.kr.service;

import java.util.ArrayList;
import java.util.HashMap;

public class KRRequestsManager {
    /**
     * Created lazily in getInstance; that method is synchronized, so concurrent first calls still
     * share one instance.
     */
    private static KRRequestsManager singleton;

    /**
     * HashMap is not thread-safe, so each method locks on this map before touching it.
     */
    private final HashMap<Integer, KRRequest> requests;

    private KRRequestsManager () {
        requests = new HashMap<Integer, KRRequest>();
    }

    static synchronized public KRRequestsManager getInstance() {
        if (singleton == null) {
            singleton = new KRRequestsManager();
        }
        return singleton;
    }

    /**
     * The returned request is already registered, so getRequest(req.mId) finds it immediately.
     */
    public KRRequest createRequest(int srv, int type) {
        KRRequest req = new KRRequest(srv, type);
        this.putRequest(req);
        return req;
    }

    /**
     * Removing an unknown id does nothing; after removal getRequestStatus reports -1 for that id.
     */
    public void deleteRequest(int reqId) {
        synchronized (requests) {
            requests.remove(reqId);
        }
    }

    public KRRequest getRequest(int reqId) {
        KRRequest req = null;

        synchronized (requests) {
            req = requests.get(reqId);
        }

        return req;

    }

    /**
     * Returns "" for an unknown id, a pending request, a success or a negative count. Only a
     * finished request with a nonzero code yields its message, which is null if setError was given
     * null.
     */
    public String getRequestErrorMessage(int reqId) {
        KRRequest req = getRequest(reqId);

        if (req == null) {
            return "";
        }

        if (req.mPending > 0) {
            return "";
        }

        if (req.mPending == 0 && req.mErrorCode != 0) {
            return req.mErrorMsg;
        }

        return "";
    }

    /**
     * Collapses state into one int: -1 for an unknown id or a negative count, 1 while pending, 0
     * on success, otherwise the error code; e.g. after setError(REQ_ERR_HTTPS, msg) it returns 60.
     */
    public int getRequestStatus(int reqId) {
        KRRequest req = getRequest(reqId);

        if (req == null) {
            return -1;
        }

        if (req.mPending > 0) {
            return 1;
        }

        if (req.mPending == 0) {
            if (req.mErrorCode != 0) {
                return req.mErrorCode;
            }

            return 0;
        }

        return -1;
    }

    /**
     * Copies matches under the lock into a new list, so callers can iterate it while callbacks add
     * or remove requests. Requests with a null mExtra are skipped, and a null argument matches
     * none.
     */
    public ArrayList<KRRequest> getRequestsByExtra(String extra) {
        ArrayList<KRRequest> res = new ArrayList<KRRequest>();

        synchronized (requests) {
            for (KRRequest req : requests.values()) {

                if (req.mExtra == null) {
                    continue;
                }

                if (req.mExtra.equals(extra)) {
                    res.add(req);
                }
            }
        }

        return res;
    }

    /**
     * Returns a snapshot list built under the lock, so the mark methods below loop over it without
     * holding the lock.
     */
    public ArrayList<KRRequest> getRequestsByType(int type) {
        ArrayList<KRRequest> res = new ArrayList<KRRequest>();
        synchronized (requests) {
            for (KRRequest req : requests.values()) {
                if (req.mType == type) {
                    res.add(req);
                }
            }
        }

        return res;
    }

    /**
     * Only requests still pending are failed; finished ones keep their first result.
     */
    public void markPendingRequestsErrorByType(int srv, int type, int errorCode, String errorMsg) {
        ArrayList<KRRequest> lst = getRequestsByType(type);

        for (KRRequest request : lst) {
            if (request.mSrv == srv) {
                if (request.mPending > 0) {
                    request.setError(errorCode, errorMsg);
                }
            }
        }
    }

    /**
     * Resets each match to 0 even if it had been raised by incPending. An earlier error code stays
     * set, so a request that already failed still reports that error.
     */
    public void markRequestsDoneByType(int srv, int type) {
        ArrayList<KRRequest> lst = getRequestsByType(type);

        for (KRRequest request : lst) {
            if (request.mSrv == srv) {
                request.setDone();
            }
        }
    }

    /**
     * Unlike markPendingRequestsErrorByType, this also overwrites the result of requests that
     * already finished.
     */
    public void markRequestsErrorByType(int srv, int type, int errorCode, String errorMsg) {
        ArrayList<KRRequest> lst = getRequestsByType(type);

        for (KRRequest request : lst) {
            if (request.mSrv == srv) {
                request.setError(errorCode, errorMsg);
            }
        }
    }

    /**
     * A request whose id is already present replaces the old entry.
     */
    public void putRequest(KRRequest req) {
        synchronized (requests) {
            requests.put(req.mId, req);
        }
    }




}
