/*
 * Wraps Google Play Games sign-in, achievements, leaderboards and Saved Games behind the game's
 * service interfaces, and keeps up to three save slots named slot_1.lua to slot_3.lua. Each
 * createRequest method gets a KRRequest from KRRequestsManager, starts asynchronous Play Games
 * tasks and returns the request id at once. The task callbacks later mark the request done, count
 * down its pending work, or set an error. Successful reads and writes fill slotCache, which
 * getCachedSlot hands back afterwards. initService must run first: it stores the Activity every
 * call uses and installs an uncaught-exception handler that fails pending save requests when Saved
 * Games is disabled.
 */
package com.elrozo.android.kr.service.impl.gps;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.elrozo.android.kr.service.IKRService;
import com.elrozo.android.kr.service.IKRServiceActivityEvents;
import com.elrozo.android.kr.service.IKRServiceSavegame;
import com.elrozo.android.kr.service.IKRServiceSignin;
import com.elrozo.android.kr.service.IKRServiceStats;
import com.elrozo.android.kr.service.KRRequest;
import com.elrozo.android.kr.service.KRRequestsManager;

import java.util.Hashtable;

/**
 * Every Play Games call first reads the last signed-in account. With none, the call does nothing,
 * returns -1, or returns an empty identity. Only doServiceSignIn can bring up the interactive
 * sign-in screen.
 */
public class KRGps implements
		IKRService, IKRServiceSignin,
		IKRServiceActivityEvents,
		IKRServiceSavegame,
		IKRServiceStats{


	/**
	 * Number of save slots; the sync loops are sized by it, so raising it also needs a longer
	 * slotCache initializer.
	 */
	private final static int MAX_SLOTS=3;

	private Hashtable<String,String> mServiceParams;

	/**
	 * Request codes for startActivityForResult. onActivityResult treats RC_SIGN_IN on its own and
	 * every larger code as a return from a games screen, so any new code must stay above it to get
	 * that handling.
	 */
	private static final int RC_SIGN_IN=9000;
	private static final int RC_ACHIEVEMENTS_UI=9002;
	private static final int RC_LEADERBOARD_UI = 9003;
	
	/**
	 * Set by gpsDoSilentSignIn and null until then; gpsDoSignOut skips while it is null.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	
	private static final String TAG = "services.KRGps";

	
	/**
	 * Slot files are numbered from one, while slot indexes start at zero.
	 */
	private static final String SLOT_NAME_FMT="slot_%d.lua";
	/**
	 * Copy of one slot as last read or written: mData holds the full snapshot contents decoded as
	 * a String, and mProgress holds the snapshot progress value cast to int.
	 */
	private static class CachedSlot {
		public int mIdx;
		public String mName;
		public int mProgress;
		public String mData;
		
		CachedSlot(int idx,String name,int prog,String data){
			mIdx = idx;
			mName = name;
			mProgress = prog;
			mData = data;
		}
		
	}

	/**
	 * One entry per slot index, where null means nothing is cached. Each request that touches a
	 * slot clears its entry before starting, so getCachedSlot yields null rather than an old copy
	 * until a callback stores a new one.
	 */
	private CachedSlot[] slotCache= { null,null,null };

	/**
	 * Set by initService; every account lookup and client creation except in showAchievements uses
	 * it.
	 */
	private Activity mActivity = null;
	
	/**
	 * Maps index 0 to "slot_1.lua" and index 2 to "slot_3.lua".
	 */
	private String getSlotName(int idx){
		return String.format(SLOT_NAME_FMT, idx+1);
	}
	/**
	 * Reads one named snapshot into slotCache[idx] as part of a larger request. It adds one
	 * pending unit to req, which the completion callback removes after caching; a read or open
	 * failure sets an error on req instead. createRequestSyncSlotsUsingLoad calls it only for
	 * slots whose remote progress is ahead.
	 */
	private void gpsAsyncCacheSlot(final KRRequest req,final int idx,final String name){

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		// With no account nothing is started and req's pending count is left unchanged.
		if (account == null ) return;
		Log.d(TAG,String.format("gpsAsyncCacheSlot: caching slot:%d name:%s",idx,name));
	
		req.incPending();
		
		// Cleared before the open, so a failed read leaves the slot uncached rather than holding
		// older data.
		slotCache[idx]= null;
	
		// The true argument lets the open create the snapshot if it does not exist.
		Games.getSnapshotsClient(mActivity,account)
			.open(name,true,4)
			.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
					
					@Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						try {
							
							// getResult throws when the task failed, and getData is null when the
							// open reports a conflict. In either case the code lands in the catch
							// below, which records a read error.
							Snapshot snapshot = task.getResult().getData();
							
							// Contents are decoded with the platform default charset, the same one
							// createRequestPushSlot uses to encode them.
							slotCache[idx] = new CachedSlot(idx,
									snapshot.getMetadata().getUniqueName(),
									(int)snapshot.getMetadata().getProgressValue(),
									new String( snapshot.getSnapshotContents().readFully()));
							// Only read: closed without changes, so later opens of the slot are free.
							Games.getSnapshotsClient(mActivity,account).discardAndClose(snapshot);
							
							// The pending unit is released only after the cache entry is stored,
							// so the data is in place before the count drops.
							req.decPending();
						}catch(Exception e){
							req.setError(KRRequest.REQ_ERR_SAVEGAME_READ_SNAPSHOT, String.format("gpsAsyncCacheSlot(%d,%s): %s",idx,name,e.toString()));
							Log.e(TAG,req.mErrorMsg);
						}
					};
			
			})
			.addOnFailureListener(new OnFailureListener(){
				@Override
				public void onFailure(Exception e) {
					req.setError(KRRequest.REQ_ERR_SAVEGAME_CACHE_SLOT,"gpsAsyncCacheSlot: " + e.toString());
					Log.e(TAG, req.mErrorMsg);
					

				}});
	}
	
	

	
	
	/**
	 * Signs out through the client from the last sign-in attempt. The outcome is only logged, so
	 * callers get no signal either way.
	 */
	private void gpsDoSignOut(){
		Log.d(TAG,"gpsDoSignOut");
		
		// Both checks are needed: an account can be remembered while mGoogleSignInClient is still
		// null because gpsDoSilentSignIn has not run yet.
		if ((GoogleSignIn.getLastSignedInAccount(mActivity) != null ) && (mGoogleSignInClient !=null) ){

			mGoogleSignInClient.signOut().addOnCompleteListener(
					mActivity,
					new OnCompleteListener<Void>() {
						@Override
						public void onComplete(Task<Void> task) {

							if (task.isSuccessful()) {
								Log.d(TAG, "gpsDoSignout success.");
							} else {
								Log.d(TAG, "gpsDoSignout failure: " + task.getException().toString());
							}
						}
					});
		}else {
			Log.d(TAG,"gpsDoSignOut: not signed in. skipping");
		}
		
	}
	
	/**
	 * Builds the games sign-in client with the player id and the app-folder Drive scope, stores
	 * it, and tries a silent sign-in. If that fails, doUISignInOnFailure true shows the
	 * interactive screen, whose outcome returns through onActivityResult with RC_SIGN_IN; false
	 * signs the remembered account out. doServiceSignIn passes true and initService passes false.
	 */
	private void gpsDoSilentSignIn(final boolean doUISignInOnFailure) {

		GoogleSignInOptions signInOptions =
	            new GoogleSignInOptions
	            	.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
	            	.requestId()
	            	.requestScopes(Drive.SCOPE_APPFOLDER)
	            	.build();
		
		// Replaces any earlier client, so later sign-outs go through the one built here.
		mGoogleSignInClient = GoogleSignIn.getClient(mActivity,signInOptions );
		
		Task<GoogleSignInAccount> task =mGoogleSignInClient.silentSignIn(); 
			
		// A task that already succeeded needs no listener. A task that already failed still gets
		// the listener below, which then runs at once.
		if (task.isSuccessful()) {
		     // There's immediate result available.
			Log.d(TAG,"signin successful.");
		} else {
		    // There's no immediate result ready, waits for the async callback.
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
		        @Override
		        public void onComplete(Task<GoogleSignInAccount> task) {
		        	   if (task.isSuccessful()) {
		        		   Log.d(TAG,"silent signin successful.");

		        	   }
		        	   else if (doUISignInOnFailure) {
		        		   Log.d(TAG,"silent signin failed. will show ui client");
		        		   Intent signInIntent = mGoogleSignInClient.getSignInIntent();

		        		   // The result comes back to the activity's onActivityResult with
		        		   // RC_SIGN_IN.
		        		   mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
		        	   }else {
		        		   Log.d(TAG,"silent signin failed. cleaning up acoount");
		        		   // The silent path shows no UI, so a failed refresh drops the remembered
		        		   // account, and getServiceStatus reports 0 once the sign-out completes.
		        		   gpsDoSignOut();
		        	   }
		        }});
						

		}

	}
	
	/**
	 * Writes data to slot idx under name unless the remote copy is further along, and returns the
	 * request id, or -1 with no account. Example: remote progress 12, local 10, overwrite false,
	 * and remote data containing "version_string": 12 <= 10 fails, so the remote is kept and
	 * cached. With overwrite true, the local data is written regardless.
	 */
	@Override
	public int createRequestPushSlot(final int idx, final String name, final int progress, final String data, final boolean overwrite) { 

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		if (account == null ) {
			return -1;
		}
		

	
		Log.d(TAG,String.format("gpsAsyncPushSlot: pushing slot:%d name:%s progress:%d overwrite:%b",idx,name,progress,overwrite));
		
		// A push is one of the kinds the uncaught-exception handler fails when Saved Games is
		// disabled.
		final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPS,KRRequest.REQ_TYPE_SAVEGAME_PUSH);
				
		// idx must be from 0 to MAX_SLOTS - 1, or this line throws.
		slotCache[idx]= null;
		
		final SnapshotsClient client = Games.getSnapshotsClient(mActivity, account);
		
		// Opens with creation allowed, so the first push to a slot creates its snapshot.
		client.open(name, true, 4).addOnCompleteListener(
				new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					
					@Override
					public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
						try {
							// A local copy is needed because the captured parameter is final and
							// the legacy check below may have to flip it.
							boolean forceOverwrite = overwrite;

							Snapshot snapshot = task.getResult().getData();
							
							// The old contents are read before any write, both for the legacy
							// check and so they can be cached if the push is skipped.
							String oldSnapshotData = new String( snapshot.getSnapshotContents().readFully());
							
							// Contents without "version_string" are treated as legacy and are
							// overwritten when the remote progress is at most three above the new
							// value. Example: remote 12 and local 10 gives 12 <= 13, so the write
							// is forced; remote 14 gives 14 <= 13, which fails, and the normal
							// comparison decides.
							if ( oldSnapshotData.contains("version_string") == false) {
								if (snapshot.getMetadata().getProgressValue() <= progress+3){
									// Force overwrite of old snapshots: their progress value scale was wrong before 3.0.26
									Log.d(TAG,"gpsAsyncPushSlot: forcing overwrite of snapshots older than kr2-3.0.26 release to fix wrong progress value.");
									forceOverwrite = true;
								}
							}
							
							// Equal progress does not count as behind, so a push at the same
							// progress replaces the remote.
							if ( forceOverwrite == true || snapshot.getMetadata().getProgressValue() <= progress){
								snapshot.getSnapshotContents().writeBytes(data.getBytes());
								SnapshotMetadataChange metaChange = new SnapshotMetadataChange.Builder()
										.setDescription(name)
										.setProgressValue(progress)
										.build();
								
								// The commit is started but not awaited; the cache is filled and
								// the request marked done before the commit's own outcome is
								// known.
								client.commitAndClose(snapshot, metaChange);
								
								slotCache[idx] = new CachedSlot(idx,name,progress,data);
								req.setDone();
							}else {
								Log.d(TAG,"gpsAsyncPushSlot: remote is further along. Skip, as overwrite is not set");
								// Nothing failed: the remote is kept, closed unchanged and cached, and
								// the request completes.
								client.discardAndClose(snapshot);
								slotCache[idx] = new CachedSlot(idx,name,(int)snapshot.getMetadata().getProgressValue(),oldSnapshotData);
								req.setDone();
							}
						}catch(Exception e){
							// Any throw in the callback, including a conflict that leaves getData
							// null, ends the request with the push error code.
							req.setError(KRRequest.REQ_ERR_SAVEGAME_PUSH_SLOT, "gpsAsyncPushSlot:" + e.toString());
							Log.e(TAG,req.mErrorMsg);
						}
					}
				}).addOnFailureListener(new OnFailureListener(){
					@Override
					public void onFailure(Exception e) {
						// A failed open gets the same error code as a failure inside the
						// completion callback.
						req.setError(KRRequest.REQ_ERR_SAVEGAME_PUSH_SLOT, "gpsAsyncPushSlot: " + e.toString());
						Log.d(TAG, req.mErrorMsg);
					}
					
				});
		return req.mId;
	}
	
	/**
	 * Sync uses per-slot opens, which cache every existing slot whatever its progress.
	 */
	@Override
	public int createRequestSyncSlots(int[] proglist) {
	
		return createRequestSyncSlotsUsingOpen(proglist);
	}

	
	/**
	 * Lists all snapshots with a forced server reload, then caches only the slots whose remote
	 * progress beats the caller's. proglist is indexed by slot and needs at least MAX_SLOTS
	 * entries. Example: with proglist {3, 5, 0} and a remote slot_2.lua at progress 7, slot 1 is
	 * cached; slot_1.lua at 3 is skipped because 3 > 3 fails.
	 */
	public int createRequestSyncSlotsUsingLoad(final int[] proglist) {

		final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		
		if (account == null ) {
			Log.d(TAG,"createRequestSyncSlotsUsingLoad: account null.");
			return -1;
		}

		Log.d(TAG,"createRequestSyncSlotsUsingLoad: loading snapshots list");
		
		final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPS,KRRequest.REQ_TYPE_SAVEGAME_LOAD);
		
		// All entries are cleared up front, so any slot that is not newer remotely reads as null
		// afterwards.
		for(int x =0;x< MAX_SLOTS;x++) {
			slotCache[x]= null;
		}
		
		SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, account);
		
		Task<AnnotatedData<SnapshotMetadataBuffer>> t = snapshotsClient.load(true);
		
		
		// gpsAsyncCacheSlot adds a pending unit for each matching slot before the decPending below
		// runs, so the count cannot fall to zero while slot reads are still being started.
		t.addOnSuccessListener(new OnSuccessListener<AnnotatedData<SnapshotMetadataBuffer>>() {
			@Override
			public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> annotatedData) {

				try {
					
					SnapshotMetadataBuffer meta = annotatedData.get();
					String name;
					int progress;

					for(SnapshotMetadata metadata : meta){

						name = metadata.getUniqueName();
						progress = (int) metadata.getProgressValue();

						Log.d(TAG,String.format("  createRequestSyncSlotsUsingLoad - found snapshot name:%s prog:%s",name,progress));

						// Snapshots named outside slot_1.lua to slot_3.lua match no index and are
						// ignored.
						for(int slotIdx=0;slotIdx<MAX_SLOTS;slotIdx++){

							if ( getSlotName(slotIdx).equals(name)){

								if (progress > proglist[slotIdx] ){
									// cache this slot. pending
									gpsAsyncCacheSlot(req,slotIdx,name);
								}
							}
						}
					}

					// The buffer can be released here because gpsAsyncCacheSlot takes only the
					// name string, not the metadata.
					meta.release();
					req.decPending();
					
				}catch(Exception e){
					
					req.setError(KRRequest.REQ_ERR_SAVEGAME_LOAD, String.format("createRequestSyncSlotsUsingLoad: error reading snapshots %s",e.toString()));
					Log.e(TAG,req.mErrorMsg);
					
					
				}

			}
		});
		
		t.addOnFailureListener(new OnFailureListener(){

			@Override
			public void onFailure(Exception e) {
				
				// a bit of a WORKAROUND for the situation 
				// when Google returns NETWORK_ERROR_NO_DATA
				// when loading an empty set of snapshots
				if ( e.getClass() == ApiException.class){
					// Only an exact ApiException passes the class check above; subclasses fall
					// through to the generic error below.
					ApiException ae = (ApiException)e;
					int status = ae.getStatus().getStatusCode();
					// With that status the request finishes like an empty list, leaving every slot
					// uncached.
					if ( status== 26504){
						// no data available
						req.decPending();
					
						Log.d(TAG,"createRequestSyncSlotsUsingLoad: WORKAROUND for empty snapshots returning with NETWORK_ERROR_NO_DATA");
						
						return;
					}
					
				}
				
				
				
				req.setError(KRRequest.REQ_ERR_SAVEGAME_LOAD,String.format("createRequestSyncSlotsUsingLoad: error loading snapshots %s",e.toString()));
				Log.e(TAG,req.mErrorMsg);
				
				
			}

		});
		return req.mId;
		
	}	

	/**
	 * Opens each slot snapshot in parallel without creating missing ones, and caches every slot it
	 * finds. Each open adds one pending unit, which is removed when the slot is read or reported
	 * missing; any other failure sets an error. Returns -1 with no account.
	 */
	public int createRequestSyncSlotsUsingOpen(final int[] progList) {

		final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		if (account == null ) {
			Log.d(TAG,"createRequestSyncSlotsUsingOpen: account null.");
			return -1;
		}
		
		for(int x =0;x< MAX_SLOTS;x++) {
			slotCache[x]= null;
		}
		Log.d(TAG,"createRequestSyncSlotsUsingOpen: loading snapshots list");
		final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPS,KRRequest.REQ_TYPE_SAVEGAME_LOAD);

		for( int idx=0;idx< MAX_SLOTS;idx++){
			final String name = getSlotName(idx);

			req.incPending();
			SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, account);

			final int i = idx;
			// Opening without creation makes an empty slot report a failure instead of producing a
			// new snapshot.
			snapshotsClient.open(name, false, 4)
				.addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
					@Override
					public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict) {
						try {
							
							Snapshot snapshot = dataOrConflict.getData();
							
							slotCache[i] = new CachedSlot(i,
									snapshot.getMetadata().getUniqueName(),
									(int)snapshot.getMetadata().getProgressValue(),
									new String( snapshot.getSnapshotContents().readFully()));
							
							Log.d(TAG,String.format("createRequestSyncSlotsUsingOpen: cached slot %d (%s) with progress %d",i,name,(int) snapshot.getMetadata().getProgressValue()));
							// A read-only close releases the snapshot without writing anything
							// back.
							snapshotsClient.discardAndClose(snapshot);
							req.decPending();
							
						}catch(Exception e){
							req.setError(KRRequest.REQ_ERR_SAVEGAME_READ_SNAPSHOT,String.format("createRequestSyncSlotsUsingOpen(%d,%s): %s",i,name,e.toString()));
							Log.e(TAG,req.mErrorMsg);
						}
						
					}
				}).addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// A missing slot just stays null in slotCache, so one empty slot does
							// not fail the whole sync.
							if ( e.getClass() == ApiException.class){
								ApiException ae = (ApiException)e;
								int status = ae.getStatusCode();
								if ( status== 26570){
									// snapshot not found
									req.decPending();
									
									Log.d(TAG,String.format("createRequestSyncSlotsUsingOpen : Slot %d (%s) not found %s",i,name,e.toString()));
									
									return;
								}
								
							}
							req.setError(KRRequest.REQ_ERR_SAVEGAME_CACHE_SLOT, "createRequestSyncSlotsUsingOpen: " + e.toString());
							Log.e(TAG,req.mErrorMsg);
						}
					});
		}
		// This decPending follows all three incPending calls, so opens that finish early cannot
		// drop the count before every slot is counted.
		req.decPending();
		
		return req.mId;
	}
	

	
	/**
	 * Deletes the snapshots named for slot idx after a forced metadata reload, and returns -1 with
	 * no account. The cache entry is cleared at once, even if the deletion later fails.
	 */
	@Override
	public int createRequestDeleteSlot(final int idx) {

		final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		
		if (account == null ) {
			return -1;
		}
		
		Log.d(TAG,String.format("gpsAsyncDeleteSlot: deleting slot:%d ",idx));
		
		slotCache[idx]= null;
		
		
		final KRRequest req = KRRequestsManager.getInstance().createRequest(KRRequest.SRV_GPS,KRRequest.REQ_TYPE_SAVEGAME_DELETE);
		final SnapshotsClient client = Games.getSnapshotsClient(mActivity, account);
		
		client.load(true)
			.continueWithTask(new Continuation<AnnotatedData<SnapshotMetadataBuffer>, Task<String>>() {

				@Override
				public Task<String> then(Task<AnnotatedData<SnapshotMetadataBuffer>> task) throws Exception {
					String name = getSlotName(idx);
					
					Task<String> ret = Tasks.forResult(null);
					
					// getResult rethrows a failed load, which fails the chained task and reaches
					// the failure listener below.
					for(SnapshotMetadata metadata : task.getResult().get()){
					
						if ( name.equals(metadata.getUniqueName())) {
							
							Log.d(TAG,String.format("  deleting snapshot %s",name));
							
							// If several snapshots share the name, each is deleted but only the
							// last delete is awaited. When none matches, there is nothing to
							// delete and the request succeeds.
							ret = client.delete(metadata);
						}
					}
					return ret;
				}
			})
			.addOnSuccessListener(new OnSuccessListener<String>(){
					@Override
					public void onSuccess(String result) {
						Log.d(TAG,String.format("  success deleting snapshot for slot %d",idx));
						req.setDone();
					}
				})
			.addOnFailureListener(new OnFailureListener(){
				@Override
				public void onFailure(Exception e) {
					req.setError(KRRequest.REQ_ERR_SAVEGAME_DELETE_SLOT, "gpsAsyncDeleteSlot: " + e.toString());
					Log.e(TAG, req.mErrorMsg);
				}
			});
		
		return req.mId;
	}

	/**
	 * Returns 1 when an account is remembered and 0 otherwise; only the local record is checked,
	 * not the server.
	 */
	@Override
	public int getServiceStatus() {

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		return ( account == null) ? 0 : 1;
	}

	
	/**
	 * Stores the activity and, when an account is remembered, refreshes it silently without UI; a
	 * failed refresh signs it out. Always returns true.
	 */
	@Override
	public boolean initService(Hashtable<String,String> serviceParams, Activity activity){

		// Install the custom handler once, keeping the previous default for other exceptions.
		if (androidDefaultUEH == null) {
			androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(androidUEH);
		}
		
		mServiceParams = serviceParams;
		mActivity = activity;

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

		if ( account != null) {
			gpsDoSilentSignIn(false);
		}
		
		return true;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onPause() {

	
	}

	@Override
	public void onNewIntent(Intent data) {
	}

	/**
	 * A successful sign-in needs no action here, since later calls read the account through
	 * getLastSignedInAccount. A failed one is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if ( requestCode == RC_SIGN_IN){
			
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if ( result.isSuccess()) {

			}else {
				Log.e(TAG,"Error with signin intent:" + result.getStatus().getStatusMessage());
			}

		}else if (requestCode > RC_SIGN_IN){

			// 10001: the user signed out from the games UI
			if ( resultCode == 10001){
				
				// Codes 9002 and 9003 both exceed RC_SIGN_IN, so leaving either the achievements
				// or the leaderboard screen with result 10001 signs out.
				gpsDoSignOut();
				
			}
		}

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onResume() {
		
	}
	@Override
	public void onDestroy() {
	
	}
	@Override
	public void onStop() {

	}
	@Override
	public void doServiceSignIn() {
		gpsDoSilentSignIn(true);
	
	}
	@Override
	public void doServiceSignOut() {
		gpsDoSignOut();
	
	}
	/**
	 * No request form of sign-in exists; doServiceSignIn does it directly. -1 matches what the
	 * request methods return without an account.
	 */
	@Override
	public int createRequestDoSignIn() {
		return -1;
	}
	/**
	 * Returns the account id requested through requestId in gpsDoSilentSignIn, or an empty string
	 * with no account.
	 */
	@Override
	public String getCloudIdentity() {

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		if ( account == null){
			Log.d(TAG,"getCloudIdentity: account null.");
			return "";
		}
		return account.getId();
	}
	
	/**
	 * The unlock is sent without a listener, so its outcome is never reported; with no account the
	 * call is dropped.
	 */
	@Override
	public void unlockAchievement(String achievementId) {

		Log.d(TAG, "unlockAchievement unlocking achievement " + achievementId);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);

		if ( account == null) return;

		Games.getAchievementsClient(mActivity,account)
				.unlock(achievementId);
		
		
		
	}
	/**
	 * Like unlockAchievement, the score is sent with no listener, and nothing is sent without an
	 * account.
	 */
	@Override
	public void submitScore(String leaderboardId, int score) {
		
		Log.d(TAG,"submitScore submitting score to leaderboard " + leaderboardId + " " + score);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		if ( account == null) return;
		
		Games.getLeaderboardsClient(mActivity,account)
				.submitScore(leaderboardId,score);
	}
	/**
	 * Reads the account through mActivity but starts the screen from the given activity, whose
	 * onActivityResult receives RC_LEADERBOARD_UI. Failures are logged and may sign out, as
	 * handled below.
	 */
	@Override
	public void showLeaderboard(final Activity activity, String leaderboardId) {
		
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
		
		
		if ( account == null ){
			return;
		}
		
		Games.getLeaderboardsClient(mActivity, account)
				.getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						activity.startActivityForResult(intent,RC_LEADERBOARD_UI);
					}
				}).addOnFailureListener(new OnFailureListener(){

					@Override
					public void onFailure(Exception e) {
						Log.d(TAG,"showLeaderboard failure: "+ e.toString());
						
						if ( e.getClass() == ApiException.class){
							ApiException ae = (ApiException)e;
							int status = ae.getStatusCode();
							// SIGN_IN_REQUIRED on the intent request drops the local sign-in.
							if ( status == CommonStatusCodes.SIGN_IN_REQUIRED){
								
								gpsDoSignOut();
									
							}
						}

					}
					
				});
		
	}
	/**
	 * Unlike showLeaderboard, it reads the account and builds the client from the activity
	 * argument, so it does not depend on mActivity. The screen's result arrives with
	 * RC_ACHIEVEMENTS_UI.
	 */
	@Override
	public void showAchievements(final Activity activity) {
		
		
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		if ( account == null) return;
		
		Games.getAchievementsClient(activity,account)
			.getAchievementsIntent()
			.addOnCompleteListener(new OnCompleteListener<Intent>(){

				@Override
				public void onComplete(Task<Intent> task) {
					if ( task.isSuccessful()) {
						
						activity.startActivityForResult(task.getResult(),RC_ACHIEVEMENTS_UI);
					}else {

						Exception e =task.getException();
						
						Log.d(TAG,"showAchievements failure: "+ e.toString());
						
						if ( e.getClass() == ApiException.class){
							ApiException ae = (ApiException)e;
							int status = ae.getStatusCode();
							// Same rule as the leaderboard: SIGN_IN_REQUIRED signs out.
							if ( status == CommonStatusCodes.SIGN_IN_REQUIRED){
								gpsDoSignOut();
									
							}
						}
						
					}
					
				}
				
				
			});
	}
	/**
	 * Returns the data cached for slot idx by the last sync or push, or null when nothing is
	 * cached, including while a request on that slot is still running. idx must be from 0 to
	 * MAX_SLOTS - 1.
	 */
	@Override
	public String getCachedSlot(int idx) {
		CachedSlot cs = slotCache[idx];
		if ( cs == null ) {
			Log.d(TAG,"getCachedSlot null for idx " + idx);
			return null;
		}
		return cs.mData;
	}
	
	/**
	 * The handler that was the default before initService installed androidUEH; it receives every
	 * exception androidUEH does not absorb.
	 */
	private Thread.UncaughtExceptionHandler androidDefaultUEH=null;
	/**
	 * Process-wide handler. When an uncaught exception's message contains the Saved Games-disabled
	 * text, it fails the pending GPS load, push and delete requests with REQ_ERR_SAVEGAME_DISABLED
	 * and returns, so the default handler never sees that exception. Any other exception, or one
	 * with no message, goes to the previous default handler.
	 */
	private Thread.UncaughtExceptionHandler androidUEH = new Thread.UncaughtExceptionHandler() {
	    @Override
	    public void uncaughtException(Thread thread, Throwable ex) {
	        Log.d(TAG, "++++++  CUSTOM Uncaught exception is: ", ex);
			String errorMsg = ex.getMessage();
			if (errorMsg != null) {
				if (errorMsg.contains("Cannot use snapshots without enabling the 'Saved Game' feature in the Play console")) {
					Log.e(TAG, "++++++  Uncaught Google Play Services exception: ", ex);
					// These three are the only request types this class creates, so any of its
					// requests still pending ends with the disabled error instead of staying
					// pending.
					int[] savegameTypes = {KRRequest.REQ_TYPE_SAVEGAME_LOAD, KRRequest.REQ_TYPE_SAVEGAME_PUSH, KRRequest.REQ_TYPE_SAVEGAME_DELETE};
					for(int type : savegameTypes) {
						KRRequestsManager.getInstance().markPendingRequestsErrorByType(
								KRRequest.SRV_GPS, type, KRRequest.REQ_ERR_SAVEGAME_DISABLED,
								"Google Play Saved Games disabled in Console");
					}
				} else {
					androidDefaultUEH.uncaughtException(thread, ex);
				}
			} else {
				androidDefaultUEH.uncaughtException(thread, ex);
			}
	    }
	};
}
