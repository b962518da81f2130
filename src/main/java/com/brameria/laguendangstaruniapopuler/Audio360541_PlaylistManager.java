/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * keeping the working playlist in a static field that all callers share. Each step records its
 * progress in a volatile field and also as a name string in private shared preferences, so other
 * components can poll it through the static status helpers. Outcomes go out as local broadcasts.
 * Expanding works on whatever playlist a prior load or setCurrentPlaylist left in place, and can
 * chain straight into a save; a CANCEL intent is caught in onStartCommand so it can reach the
 * loader or builder that a queued request is using.
 */
package com.brameria.laguendangstaruniapopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360541_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; only a successful load or expand replaces it.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand on the main thread writes its command while the worker thread
   * is using it; a new loader replaces it for every load and save, so a cancel reaches only the
   * latest one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL and never reset, so every later LOAD or EXPAND handled by the same instance
   * ends as cancelled; SAVE does not read it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written by updateStatus; the error broadcasts and onDestroy read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio360541_PlaylistManager()
  {
    super("Audio360541_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any handler runs, because every outcome is reported through it; onCreate
    // always runs before onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME");
        // An absent extra means 86400000 ms, which is 24 hours; createLoadIntent always sends 0,
        // which turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancel flags wins over the result, so a playlist that did load is
          // dropped and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null playlist without a cancel carries whatever status loadPlaylist left, such as
            // STALE or NOT_FOUND, so receivers can tell why nothing loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the file name is missing or empty.
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Reads the static field once, so a concurrent setCurrentPlaylist cannot change which
        // playlist this request expands.
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; the chained savePlaylist then rejects it and
          // reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field rather than a local so that onStartCommand and onDestroy can
              // cancel a build in progress.
              this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder playlistExpander = this.expander;
                playlistExpander.description = currentPlaylist.description;
                playlistExpander.location = currentPlaylist.location;
                playlistExpander.creator = currentPlaylist.creator;
                playlistExpander.image = currentPlaylist.image;
                playlistExpander.folder = currentPlaylist.folder;
                // The four resource arrays are passed to addTracks as parallel lists.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during the build takes precedence over any playlist the builder returned.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, because
            // loadedPlaylist is replaced only afterwards.
            AudioService.onPlaylistExpanded(currentPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The chained save moves the status on to SAVED or ERROR_SAVING, so EXPANDED is not
              // the final stored status.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever the static field holds; if it is null, the request ends with
        // ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      "com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, while onHandleIntent waits behind
    // queued work, so this is the only place a cancel can reach a running request.
    if ((intent != null) && ("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which cancels the loader and builder again unless a save is
      // running.
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent, where
    // no branch acts on it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Like the helpers below, this reads the stored status, so it works even when no service
   * instance is alive.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      try
      {
        // The time is taken before reading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with the 24-hour default, a file saved 10 hours ago has an age of 36000000,
          // which is within 86400000, so it is FRESH. At 30 hours it is STALE and no playlist is
          // returned. A timestamp in the future gives a negative age and also counts as STALE.
          long age = now - this.loader.lastModified;
          // A non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            updateStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // The save also replaces the loader field, so a CANCEL during the save flags this loader;
      // onDestroy skips the flag while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        updateStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty name, or a failed write.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void updateStatus(PlaylistStatus newStatus)
  {
    // The field is set before the write so any broadcast sent next carries the new status.
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call made right after this returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  public static String getActionPrefix()
  {
    return "com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.";
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // Explicit intent aimed at this service class, with no data URI.
    Intent intent = new Intent("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.action.LOAD", null, context, Audio360541_PlaylistManager.class);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Takes the STATUS extra from the current field, so callers run updateStatus first; null
   * arguments just leave those extras out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.brameria.laguendangstaruniapopuler.Audio360541.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
}
