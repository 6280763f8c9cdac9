/*
 * Tracks one asynchronous service operation that the game polls until it ends. The constructor
 * takes a new process-wide id under a static lock and starts mPending at 1. Service callbacks end
 * the request with setDone or setError, or raise and lower the count with incPending and
 * decPending, while KRRequestsManager reads mPending, mErrorCode and mErrorMsg to answer the
 * game's status queries. The SRV_, REQ_TYPE_ and REQ_ERR_ constants fill mSrv, mType and
 * mErrorCode.
 */
package com.elrozo.android.kr.service;

public class KRRequest {

        /**
         * SRV_ values go into mSrv; KRRequestsManager's mark methods match mSrv and mType
         * together, so a callback only touches requests of its own service.
         */
        public static final int SRV_GPS = 1;
        public static final int SRV_GPIAB = 2;
        public static final int SRV_GLVL2 = 3;
        public static final int SRV_GUMP = 4;
        public static final int SRV_CHARTBOOST = 10;
        public static final int SRV_ADCOLONY = 11;
        public static final int SRV_ADMOB = 12;
        public static final int SRV_YODO1_ADS = 13;
        public static final int SRV_APPSFLYER = 21;
        public static final int SRV_FIREBASE_RC = 50;
    public static final int SRV_FIREBASE_A = 51;
        public static final int SRV_FIREBASE_M = 52;
        public static final int SRV_FIREBASE_DL = 53;
        public static final int SRV_HUAWEI_PMS = 61;
        public static final int SRV_HTTPS = 80;
        public static final int SRV_DEEP_LINKS = 90;
        public static final int SRV_CRASHLYTICS = 99;
        public static final int SRV_YODO1_SDK = 71;

        /**
         * REQ_TYPE_ values go into mType and are what getRequestsByType filters on.
         */
        public static final int REQ_TYPE_AD_REWARD_SHOW = 300;
        public static final int REQ_TYPE_RC_SYNC = 500;
        public static final int REQ_TYPE_CMP_SYNC = 801;
        public static final int REQ_TYPE_CMP_SHOW_FORM = 802;
        public static final int REQ_TYPE_CMP_SHOW_OPTIONS = 803;
        public static final int REQ_TYPE_HTTPS_REQUEST = 600;
        public static final int REQ_TYPE_LICENSE_CHECK = 700;
    public static final int REQ_TYPE_SIGNIN = 710;
    public static final int REQ_TYPE_QUIT = 711;

        public static final int REQ_TYPE_SAVEGAME_LOAD = 103;
        public static final int REQ_TYPE_SAVEGAME_PUSH = 104;
        public static final int REQ_TYPE_SAVEGAME_DELETE = 109;
        public static final int REQ_TYPE_IAP_QUERY_SKUS = 110;
        public static final int REQ_TYPE_IAP_PURCHASE_SKU = 111;
        public static final int REQ_TYPE_IAP_CONSUME_SKU = 112;
        public static final int REQ_TYPE_IAP_QUERY_PURCHASE_HISTORY = 113;
        public static final int REQ_TYPE_IAP_QUERY_PURCHASES = 114;
    public static final int REQ_TYPE_IAP_CHECK_DRM = 115;
    public static final int REQ_TYPE_IAP_ACK_SKU = 116;

        /**
         * None of the REQ_ERR_ codes is 0, 1 or -1, the values getRequestStatus uses for success,
         * pending and invalid, so a returned error code can't be mistaken for one of those states.
         */
        public static final int REQ_ERR_SAVEGAME_CACHE_SLOT = 12;
        public static final int REQ_ERR_SAVEGAME_DISABLED = 19;
        public static final int REQ_ERR_SAVEGAME_LOAD = 10;
        public static final int REQ_ERR_SAVEGAME_DELETE_SLOT = 14;
        public static final int REQ_ERR_SAVEGAME_PUSH_SLOT = 13;
        public static final int REQ_ERR_SAVEGAME_READ_SNAPSHOT = 11;
        public static final int REQ_ERR_LICENSE_CHECK = 70;
    public static final int REQ_ERR_QUIT = 72;
    public static final int REQ_ERR_SIGNIN = 71;
        public static final int REQ_ERR_HTTPS = 60;
        public static final int REQ_ERR_RC_SYNC = 50;
        public static final int REQ_ERR_CMP_SYNC = 81;
        public static final int REQ_ERR_CMP_SHOW_FORM = 82;
        public static final int REQ_ERR_CMP_SHOW_OPTIONS = 83;
        public static final int REQ_ERR_AD_REWARD_SHOW = 40;
    public static final int REQ_ERR_AD_REWARD_CLOSED_EARLY = 41;

        public static final int REQ_ERR_IAP_QUERY_SKUS = 24;
        public static final int REQ_ERR_IAP_PURCHASE_LAUNCH = 20;
        public static final int REQ_ERR_IAP_CONSUME_SKU = 25;
        public static final int REQ_ERR_IAP_QUERY_PURCHASE_HISTORY = 26;
        public static final int REQ_ERR_IAP_QUERY_PURCHASES = 27;
        public static final int REQ_ERR_IAP_PURCHASES_UPDATE = 23;
        public static final int REQ_ERR_IAP_PURCHASE_PENDING = 22;
        public static final int REQ_ERR_IAP_PURCHASE_UNKNOWN = 21;
    public static final int REQ_ERR_IAP_SIGNATURE_CHECK = 28;
    public static final int REQ_ERR_IAP_CHECK_DRM = 29;
    public static final int REQ_ERR_IAP_ACK_SKU = 30;

        /**
         * Key under which KRRequestsManager stores the request and by which the game polls it.
         */
        public final int mId;

        public final int mSrv;
        public final int mType;

        /**
         * 0 means no error; once mPending reaches 0, a nonzero value is what getRequestStatus
         * returns in place of 0.
         */
        public int mErrorCode;
        public String mErrorMsg;

        // held information
        public String mExtra;

        // Volatile: service callbacks change it while the game's thread polls.
        public volatile int mPending;	// 1 = waiting, 0 = completed, -1 = invalid

        /**
         * Shared by every instance; the first request gets id 1, so id 0 never appears, and after
         * Integer.MAX_VALUE requests the int increment wraps to negative ids.
         */
        static private int _lastRequestId = 0;

        /**
         * Ids are assigned under this lock because ++ on its own is not atomic, and two threads
         * building requests at once must not get the same id.
         */
        static private final Object lock = new Object();

        /**
         * Package-private, so outside code goes through KRRequestsManager.createRequest, which
         * also registers the request in the map.
         */
        KRRequest(int srv, int type) {
                mPending = 1;

                mErrorCode = 0;
                mErrorMsg = null;

                synchronized (lock) {
                        mId = ++_lastRequestId;
                }

                mSrv = srv;
                mType = type;
        }

        /**
         * Clamps at 0, so extra calls on a finished request leave it finished; e.g. after one
         * incPending the count goes 2, 1, 0, 0. A request set to -1 also ends up at 0 here.
         */
        public void decPending() {
                mPending--;
                if (mPending < 0) {
                        mPending = 0;
                }
        }

        /**
         * Lets one request wait on several callbacks: getRequestStatus treats any value above 0 as
         * pending, so each increment needs a matching decPending before the request completes.
         */
        public void incPending() {
                mPending++;
        }

        /**
         * Ends the request whatever the count is, leaving mErrorCode and mErrorMsg untouched.
         */
        public void setDone() {
                this.mPending = 0;
        }

        /**
         * Writes the raw value, with no clamping; any negative value makes getRequestStatus return
         * -1.
         */
        public void setPending(int v) {
                this.mPending = v;
        }

        public void setError(int code, String msg) {
                // The error goes in before the request completes, so a poller that sees it
                // complete also sees the error.
                this.mErrorCode = code;
                this.mErrorMsg = msg;
                // Goes straight to 0 even if incPending raised the count above 1, so an error ends
                // the request at once.
                this.mPending = 0;
        }


}
