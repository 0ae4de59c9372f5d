/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome by broadcast. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can answer
 * status queries from other components without a running service. A successful load or expand
 * replaces the static current playlist, which later EXPAND and SAVE requests read. A CANCEL intent
 * is acted on at once in onStartCommand: it flags the service and cancels any loader or expander
 * that the worker thread checks.
 */
package com.belmeno.new12;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio193862_PlaylistManager extends IntentService {

	// Default constructor required by system
	public Audio193862_PlaylistManager() {
		// The name only labels the worker thread that IntentService creates.
		super("Audio193862_PlaylistManager");
	}  
	
  	// Current playlist
    private static Playlist currentPlaylist = null;
    
    /**
     * The field is static, so the playlist set by a successful LOAD or EXPAND outlives this
     * service instance, and the next EXPAND or SAVE works on it.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * it handles takes the cancelled branch.
     */
    private volatile boolean cancelled;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// Cancel unfinished work unless a save is in progress
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    	}
    	// The expander is cancelled even during SAVING, because the save check above guards only
    	// the loader.
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent reaches the worker queue, so a CANCEL takes effect
     * while a long LOAD or EXPAND is still being handled. Every intent, CANCEL included, is still
     * passed to super so that IntentService queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// CANCEL
    	if (intent != null && "com.belmeno.new12.Audio193862.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
    /**
     * Writes the playlist to the named file through a new PlaylistLoader and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException from the write all end in ERROR_SAVING and an ERROR broadcast carrying the
     * filename, which may be null. It also replaces the shared loader field, so a CANCEL marks
     * this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    		// Signal that we have saved the playlist
		        Intent theIntent = new Intent();
		        theIntent.setAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
				theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(theIntent);
			    // Returning here keeps the success path from also sending the error broadcast
			    // below.
			    return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to below
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory status and stores its enum name under STATUS with a synchronous
     * commit, so readStatus in another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.belmeno.new12.Audio193862.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null) {
	        SharedPreferences.Editor ed = settings.edit();
	        if (ed != null) {
	        	ed.putString("STATUS", newStatus.name());
	        	ed.commit();
	        }
		}
    }
    
    /**
     * Sends a single ERROR broadcast for a failure or cancellation. It carries the current status
     * name, so setStatus must run first, and it adds the filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent theIntent = new Intent();
        theIntent.setAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.ERROR");
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
	    sendBroadcast(theIntent);
    }
    
    /**
     * Reads the stored status, or UNKNOWN when none has been stored yet. The stored text goes
     * through PlaylistStatus.valueOf, which throws IllegalArgumentException if it is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.belmeno.new12.Audio193862.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
    }
    
    /*
	 * STATUS INDICATOR FUNCTIONS.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// These helpers report the last stored status, not whether the service is running, so a
		// stored LOADING or EXPANDING stays until the next setStatus.
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.EXPANDING;
	} 
	
    
    
    /**
     * Loads the named file and returns its playlist only when the load succeeds and its timestamp
     * is within staleAge milliseconds of now. Otherwise it returns null and the status gives the
     * reason: STALE, NOT_FOUND, ERROR_LOADING, or the caller's LOADING after a cancel. A staleAge
     * of zero or less turns off the age test.
     */
    private Playlist loadPlaylist(String filename, long staleAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// now is taken before the load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or has an error here, nothing is built; a cancel leaves
				// the status as the caller set it and an error sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasError()) {
					// Check the "age" of the playlist to see if it should be invalidated
					long age = now - loader.timestamp;
					// age < 0 -- saved date is in the future
					if (staleAge > 0 && (age < 0 || age > staleAge)) {
						// Example with the default staleAge of 86400000 ms (24 hours): a timestamp
						// 25 hours old gives an age of 90000000, which is over the limit, so the
						// data is marked STALE and not built. A timestamp 1 ms ahead of now gives
						// an age of -1 and is also STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// getPlaylist is called only on the fresh path, so a stale file yields
						// null even though it loaded.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
	    		} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; in the reverse order the second catch would be unreachable and would
				// not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	return playlist;
    }
	
	/**
	 * Each branch sets a status when it starts and ends with one outcome broadcast. EXPAND with
	 * saving adds the save's own broadcast, and CANCEL sends none here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
        final String action = intent.getAction();
        if ("com.belmeno.new12.Audio193862.PlaylistManager.action.LOAD".equals(action)) {
			
			// Indicate that we are loading a playlist
    		setStatus(PlaylistStatus.LOADING);
    		
			String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, that is 24 hours; a value of zero or less
			// accepts a playlist of any age.
			long staleAge = intent.getLongExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			
			// A null or empty filename skips loading and ends in ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, staleAge);
				
				// A cancel flag or a cancelled loader counts as cancelled, and any built
				// playlist is then dropped.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The expander test also sees an expander left from an earlier EXPAND in this
					// instance, because the field is not cleared between intents.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Signal that we have loaded the playlist
				        Intent theIntent = new Intent();
				        theIntent.setAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // currentPlaylist is replaced only on this success path, so a failed or
				        // cancelled load keeps the previous playlist.
				        currentPlaylist = playlist;
						theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
					    sendBroadcast(theIntent);
					}
				} else {
					// Signal that the playlist could not be loaded
					Intent theIntent = new Intent();
			        theIntent.setAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status extra is whatever loadPlaylist left, such as STALE or NOT_FOUND,
			        // so receivers can tell why nothing loaded.
			        theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.STATUS", status.name());
					theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", filename);
				    sendBroadcast(theIntent);
				}   			
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
        } else if ("com.belmeno.new12.Audio193862.PlaylistManager.action.EXPAND".equals(action)) {
    		// Indicate that we are expanding the playlist
    		setStatus(PlaylistStatus.EXPANDING);
    		
			// EXPAND works on the static current playlist, so a LOAD must have succeeded, or
			// setCurrentPlaylist been called, first; otherwise it ends in ERROR_EXPANDING with no
			// ids.
			Playlist playlist = currentPlaylist;
	        if (playlist != null) {
		        String playlistId = playlist.id;
	    		// Expand the basic playlist with another layer of data
		        int filesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", 0);
		        int titlesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", 0);
		        int descsResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        int typesResId = intent.getIntExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        String filename = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME");
		        // A null filename passes the empty-string test and still requests a save, which
		        // savePlaylist then rejects with ERROR_SAVING.
		        boolean saveAfterExpanding = !"".equals(filename) &&
		        		intent.getBooleanExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
		        
				Playlist expanded = null;
				// A cancel that arrived before this point stops here without touching the
				// playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
			    	Resources res = getResources();
			        if (res != null) {
						// The expander is kept in the field so that a CANCEL or onDestroy on the
						// main thread can cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
				        	// Get the resources
							String[] files = res.getStringArray(filesResId);
				            String[] titles = res.getStringArray(titlesResId);	
				    		String[] descriptions = res.getStringArray(descsResId);
				        	String[] types = res.getStringArray(typesResId);	 
				        	// Expand and build the playlist object
				        	expander.baseUrl = playlist.baseUrl;
				        	expander.quality = playlist.quality;
				        	expander.format = playlist.format;
				        	expander.type = playlist.type;
				        	expanded = expander.expand(files, titles, descriptions, types).build();
						}
			        }
				}
				
				// Check status
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						// Signal that we have loaded the expanded playlist
				        Intent theIntent = new Intent();
				        theIntent.setAction("com.belmeno.new12.Audio193862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Only a successful expansion replaces currentPlaylist, and the broadcast
					    // carries its id rather than a filename.
					    currentPlaylist = expanded;
					    theIntent.putExtra("com.belmeno.new12.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					    sendBroadcast(theIntent);
		             }
				    // Save after expanding? Broadcast messages will be sent related to this 
					if (saveAfterExpanding) {
				    	// Saving runs after the EXPANDED broadcast and moves the status on to
				    	// SAVING and then to SAVED or ERROR_SAVING, so readers of the stored
				    	// status see EXPANDED only briefly.
				    	savePlaylist(expanded, filename);
				    }
				} else {
					// Reached when no Resources object was available or the build returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	        } else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
	        }
        } else if ("com.belmeno.new12.Audio193862.PlaylistManager.action.SAVE".equals(action)) {
        	 // Indicate that we are saving the current playlist
    		setStatus(PlaylistStatus.SAVING);
			// SAVING is set here and again inside savePlaylist; a null current playlist or a
			// missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME"));
        } else if ("com.belmeno.new12.Audio193862.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
	}
}
