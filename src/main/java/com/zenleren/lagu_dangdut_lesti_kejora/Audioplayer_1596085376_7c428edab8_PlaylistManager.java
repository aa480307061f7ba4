/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks a branch by action: LOAD reads a file through a
 * PlaylistLoader and checks the saved age, EXPAND builds a new playlist from the held one plus
 * four string-array resources, and SAVE writes the held playlist. The working playlist lives in
 * the static loadedPlaylist, and the success broadcasts replace it. Each status change is also
 * stored in SharedPreferences, so the static helpers can report progress without a service
 * instance. CANCEL is acted on in onStartCommand, so it reaches a running loader or builder before
 * the queued intent is handled.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596085376_7c428edab8_PlaylistManager extends IntentService
{
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread; both loading and saving reuse this one field.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Last value given to setStatus; it goes into the STATUS extra of error and not-loaded
    * broadcasts, and onDestroy checks it so that a save is not marked cancelled.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Only a CANCEL intent sets this, and nothing here clears it, so it holds for the rest of this
    * service instance; LOAD checks it after loading and EXPAND checks it before building.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   // The last loaded or expanded playlist.
   private static Playlist loadedPlaylist;

   /**
    * Static, so the playlist is shared across service instances in the process; EXPAND and SAVE
    * both work on whatever was set here or by the last successful broadcast.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   public Audioplayer_1596085376_7c428edab8_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audioplayer_1596085376_7c428edab8_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Needed before any intent is handled, since every broadcast helper sends through it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A busy loader is marked cancelled unless the status is SAVING, so a save is left alone; a
      // builder that has started or is running is cancelled.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if(expander != null && (expander.isStarted() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         // onStartCommand runs on the main thread at once, while onHandleIntent would wait behind
         // the current job, so the flags are set here for the worker to see. The intent is still
         // passed to super and is queued, so it later reaches the empty CANCEL branch.
         if("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.CANCEL".equals(intent.getAction()))
         {
            cancelled = true;
            if(loader != null)
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.LOAD".equals(action))
         {
            // Load a playlist and return it to the sender.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default is one day, 86,400,000 ms; createLoadIntent
            // passes 0, which turns the age check off.
            long maxAgeMilliSecs = intent.getLongExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 1 day
            // An empty or missing filename fails before any loader is created, with status
            // ERROR_LOADING in the error broadcast.
            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation wins over a result: even when loadPlaylist returned a playlist, a
            // cancel from any of the three sources reports CANCELLED_LOADING and skips the loaded
            // broadcast.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if(playlist != null)
               broadcastPlaylistLoaded(playlist, filename);
            else
               broadcastNotLoaded(filename);
         }
         else if("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.EXPAND".equals(action))
         {
            // Expand the loaded playlist with the tracks from the given resources.
            setStatus(PlaylistStatus.EXPANDING);
            // Read into a local once, so a later setLoadedPlaylist does not change the playlist
            // while it is being expanded.
            Playlist playlist = loadedPlaylist;
            if(playlist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            // Kept so the error broadcasts after the build still carry the original id.
            String playlistId = playlist.id;
            Playlist result = null;
            // Each resource id is 0 when its extra is absent, so callers must supply all four
            // arrays.
            int filesResourceId = intent.getIntExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, because "" does not equal null, but savePlaylist
            // then rejects it and broadcasts ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if(cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if(playlist != null)
            {
               Resources resources = getResources();
               if(resources != null)
               {
                  // Stored in the field so that CANCEL or onDestroy can cancel it. It keeps the
                  // original id and name, and the lines below copy type, source, options and
                  // extras, so the expanded playlist differs from the original only in its added
                  // tracks.
                  expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                  if(expander != null)
                  {
                     // Gather the track data in String arrays.
                     String[] files = resources.getStringArray(filesResourceId);
                     String[] titles = resources.getStringArray(titlesResourceId);
                     String[] descriptions = resources.getStringArray(descriptionsResourceId);
                     String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                     expander.type = playlist.type;
                     expander.source = playlist.source;
                     expander.options = playlist.options;
                     expander.extras = playlist.extras;
                     result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Checked again after build because a cancel can arrive while addTracks is running.
            if(expander != null && expander.isCancelled()) // cancelled while expanding
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if(result != null)
            {
               setStatus(PlaylistStatus.EXPANDED);

               // AudioService receives the expanded result. broadcastPlaylistExpanded then
               // replaces loadedPlaylist with it, and only after that is the result saved.
               AudioService.onPlaylistExpanded(result);
               if(result != null)
                  broadcastPlaylistExpanded(result);

               // Save the expanded playlist if requested.
               if(save)
                  savePlaylist(result, filename);
            }
            else
            {
               // Reached when no resources were available, so no result was built.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.SAVE".equals(action))
         {
            // Save the loaded playlist to the given file.
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes the current static playlist; if none is held, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
         }
         else if("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.CANCEL".equals(action))
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Returns a playlist only when the load succeeded and the file is fresh; otherwise it returns
    * null and the status gives the reason: NOT_FOUND, ERROR_LOADING, STALE, or LOADING left in
    * place after a cancel.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            // Taken before the load, so the time spent reading does not add to the age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            // Null is returned. A cancelled load keeps LOADING here, and the caller reports it.
            if(loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
               return playlist;

            // Example: saved at 1,000 and now 5,000 gives an age of 4,000, which is fresh under
            // the one-day default. A saved time later than now gives a negative age, which counts
            // as stale unless the maximum is 0 or less.
            long age = now - loader.savedAtMillis;

            // If max age is not positive, skip checking its age against it.
            if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
            {
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told before the caller broadcasts; loadedPlaylist itself is set
               // only in broadcastPlaylistLoaded.
               AudioService.onPlaylistLoaded(playlist);
            }
            else
               setStatus(PlaylistStatus.STALE);
         }
         catch(FileNotFoundException exf)
         {
            // The caller then sends the not-loaded broadcast with NOT_FOUND as its status.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException exi)
         {
            exi.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Only success returns early, after the SAVED broadcast. A null playlist, a null or empty
    * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so while the status is SAVING, onDestroy finds this saving
         // loader and leaves it alone.
         loader = new Playlist.PlaylistLoader(playlist);
         if(loader == null)
            return;
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
         }
         catch(IOException exi)
         {
            exi.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates the in-memory field that broadcasts read, and stores the same value for the static
    * readers.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences pref;
      pref = getSharedPreferences("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager", Context.MODE_PRIVATE);
      if(pref != null)
      {
         SharedPreferences.Editor editor = pref.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());
            // commit writes before it returns, so a receiver of the broadcast that follows reads
            // the new status.
            editor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences pref;
      pref = context.getSharedPreferences("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager", Context.MODE_PRIVATE);
      if(pref != null && pref.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * True while a LOAD or EXPAND is in progress, as last stored by setStatus.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Builds an explicit LOAD intent for this service; the caller passes it to startService.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.action.LOAD",
         null,
         context,
         Audioplayer_1596085376_7c428edab8_PlaylistManager.class);
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // load it always, don't check for its age
      return intent;
   }

   private void broadcastNotLoaded(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistLoaded(Playlist playlist, String filename)
   {
      if(playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Set here, so only a successful load replaces the shared playlist.
         loadedPlaylist = playlist;
         intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);
         intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if(playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         loadedPlaylist = playlist; // the original playlist is replaced by the expanded one
         // Only the id travels in the intent; receivers get the playlist itself from
         // getLoadedPlaylist.
         intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * A null filename or id is left out of the intent, and the status extra names the cause, such
    * as CANCELLED_EXPANDING.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
         intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);
      if(playlistId != null)
         intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Each action and broadcast string above begins with this prefix; the extra keys use a
    * different one.
    */
   public static String getActionPrefix()
   {
      return "com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596085376_7c428edab8.PlaylistManager.";
   }
}
