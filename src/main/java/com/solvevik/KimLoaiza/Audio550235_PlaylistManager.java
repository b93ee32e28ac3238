/*
 * Runs playlist load, save and expand jobs as an IntentService, so each queued intent is handled
 * in turn on a worker thread. A load reads a file into a Playlist and rejects it if it is older
 * than an allowed age. An expand rebuilds the current playlist with tracks taken from string-array
 * resources and can then save it. Each step records a LoadStatus both in a field and in private
 * SharedPreferences, so other components can poll progress through the static is* helpers. Results
 * go out as local broadcasts, and the loaded or expanded playlist is kept in a static field. A
 * cancel intent is handled on the main thread by flagging the running reader or builder.
 */
package com.solvevik.KimLoaiza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.solvevik.KimLoaiza.Playlist.PlaylistBuilder;
import com.solvevik.KimLoaiza.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550235_PlaylistManager extends IntentService {
	/**
	 * Serves as the SharedPreferences file name and as the prefix for the action and broadcast
	 * names.
	 */
	private static final String PREFS = "com.solvevik.KimLoaiza.Audio550235"
			+ ".PlaylistManager";
	public static String getActionPrefix()
	{
		return PREFS + ".";
	}
	public static final String ACTION_PREFIX = PREFS + ".action.";

	private static final String EXTRA_PREFIX =
			"com.solvevik.KimLoaiza.PlaylistManager.extra.";

	public static final String BROADCAST_PREFIX = PREFS +
			".broadcast.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel a build that the worker thread is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled = false;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by every load and save, so a cancel or destroy only marks the file operation that
	 * is current.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Static, so it is shared with every caller in the process and outlives each service instance;
	 * load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;

	public Audio550235_PlaylistManager() {
		super("Audio550235_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio550235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure and reports the reason only through the status. A successful
	 * load is passed to AudioService before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		try {
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancelled or failed read yields null. A failed one is ERROR_LOADING; a cancelled
			// one keeps its status for the caller's cancel check.
			if (playlistFile.isCancelled() ||
					playlistFile.state == PlaylistFile.WriteState.FAILED) {
				playlist = null;
				if (playlistFile.state == PlaylistFile.WriteState.FAILED) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			else {
				// With maxAgeMillis 86,400,000 (one day), a file stamped 172,800,000 ms ago is
				// STALE. A negative age, meaning the file is stamped after now, is also STALE.
				long age =  now - playlistFile.timestamp;
				if (maxAgeMillis > 0 && (age < 0 ||
						age > maxAgeMillis)) { // saved in the future or older than allowed
					playlist = null;
					setStatus(LoadStatus.STALE);
				}
				else {
					playlist = new Playlist(playlistFile,this);
					setStatus(LoadStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this handler must come first
			// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
			playlist = null;
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, or UNKNOWN if none is stored. valueOf throws
	 * if the stored name matches no LoadStatus constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS",
					LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusName);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves to app-private storage, replacing any existing file of that name. Success sets SAVED
	 * and broadcasts the filename. A null playlist, a missing name or a write error sets
	 * ERROR_SAVING and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			try {
				playlistFile.state = PlaylistFile.WriteState.WRITING;
				DataOutputStream dataOut = null;
				// The inner try marks the PlaylistFile as FAILED and then rethrows, so the outer
				// catch alone sets the status and broadcasts. Its finally flushes before closing,
				// and closes even if the flush throws.
				try {
					dataOut = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename,0)));
					playlistFile.write(dataOut);
					playlistFile.state = PlaylistFile.WriteState.COMPLETE;
				}
				catch (IOException e) {
					playlistFile.state = PlaylistFile.WriteState.FAILED;
					throw e;
				}
				finally {
					if (dataOut != null) {
						try {
							dataOut.flush();
						}
						finally {
							dataOut.close();
						}
					}
				}
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * commit writes synchronously, so another component calling readStatus straight after this
	 * sees the new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this. A null filename
	 * or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING ||
				status == LoadStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING ||
				status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy, which lets a cancel reach a
	 * running job. The intent is still passed to super, so ACTION_CANCEL is also queued and
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.WriteState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Marks a read or write that is still running as cancelled, except while the status is
		// SAVING, so a save in progress is not cut off.
		if (status != LoadStatus.SAVING && playlistFile != null &&
				(playlistFile.state == PlaylistFile.WriteState.READING ||
						playlistFile.state ==
								PlaylistFile.WriteState.WRITING)) {
			playlistFile.state = PlaylistFile.WriteState.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.PlaylistBuilder.BuildState.PENDING ||
				expander.state == Playlist.PlaylistBuilder.BuildState.BUILDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The status is set at the start of each action, so pollers see work under way before any
		// file or resource access.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				// Used only when the intent has no max-age extra. createLoadIntent always supplies
				// 0 instead.
				int defaultMaxAge = 1000 * 60 * 60 * 24; // one day
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked first, so a read that finished but was then
					// cancelled still reports CANCELLED_LOADING instead of being loaded.
					if (cancelled || (playlistFile != null &&
							playlistFile.isCancelled()) ||
							(expander != null &&
									expander.isCancelled())) {
						setStatus(LoadStatus.
								CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (playlist == null) {
						Intent notFound = new Intent();
						notFound.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						notFound.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set (NOT_FOUND, STALE or
						// ERROR_LOADING), which tells receivers why nothing was loaded.
						notFound.putExtra(EXTRA_STATUS,status.name());
						notFound.putExtra(EXTRA_FILENAME,
								filename);
						broadcaster.sendBroadcast(notFound);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver that
						// calls getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME,
								filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				final String filename = intent.
						getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio550235_PlaylistManager.
						getCurrentPlaylist();
				savePlaylist(playlist,filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				String playlistId = null;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					Resources resources;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist then reports
					// ERROR_SAVING after the expand succeeds.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						playlist = null;
					}
					else if ((resources = getResources()) != null) {
						// Copies the current playlist's id, name, author, version, language and
						// cover, then adds the four resource arrays as tracks. The resource ids
						// default to 0 when their extras are absent.
						expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id,
								currentPlaylist.name);
						String[] files =
								resources.getStringArray(filesResId);
						String[] titles =
								resources.getStringArray(titlesResId);
						String[] descriptions =
								resources.getStringArray(descriptionsResId);
						String[] trackTypes =
								resources.getStringArray(trackTypesResId);
						PlaylistBuilder builder = expander;
						builder.author = currentPlaylist.author;
						builder.version = currentPlaylist.version;
						builder.language = currentPlaylist.language;
						builder.coverImage = currentPlaylist.coverImage;
						playlist = builder.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
					// A cancel that arrives during build() is detected through the builder, and
					// the error broadcast carries the playlist id but no filename.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (playlist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcast = new Intent();
						broadcast.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
						Audio550235_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcast);
						// Saving follows the EXPANDED broadcast and the update to the static
						// playlist, so listeners learn of the expansion before the save's own
						// SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					}
					else if (!cancelled) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else {
					// Reached when no playlist has been loaded or expanded yet, so the playlist id
					// sent is null.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
