/*
 * Runs playlist work on one worker thread as an IntentService. Queued intents ask it to load a
 * playlist from a file, to expand the current playlist with tracks from string-array resources, or
 * to save it, and each outcome is reported by a local broadcast. The loaded or expanded playlist
 * is kept in a static field that outlives the service instance. Each step's status is held in a
 * field and also written to private shared preferences, where the static helpers can read it
 * through any ContextWrapper. A cancel intent is caught in onStartCommand, ahead of the queue, so
 * it can stop a loader or expander that is already running.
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

public class Audio360549_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below is built from this prefix, so changing it renames them
     * for senders and receivers alike.
     */
    public static String getActionPrefix ()          { return ("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager."); }

    // Constantes con acciones...
    public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Constantes con broadcasts...
    public static final String BROADCAST_ERROR            = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED   = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load is not cancelled but yields no playlist, for example when the file is
     * stale, missing or unreadable; it carries the status name so receivers can tell which.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Nombre de la lista a cargar.
    public static final String EXTRA_FILENAME            = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILENAME";
    // Identificador de la última lista cargada o expandida.
    public static final String EXTRA_PLAYLIST_ID         = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.PLAYLIST_ID";
    // IDs de los recursos con los ficheros a utilizar.
    public static final String EXTRA_FILES_RES_ID        = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Duración máxima para considerar no caducado.
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Estado de la lista, para llenar el campo estado en un broadcast.
    public static final String EXTRA_STATUS              = "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.STATUS";
    // Indica si se debe guardar la lista después de expandir o no.
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.brameria.laguendangstaruniapopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;    // Para poder interrumpir una carga.
    private volatile Playlist.PlaylistBuilder playlistExpander; // Para poder interrumpir una expansión.
    private volatile boolean cancelled;    // Indica que se ha cancelado todo.
    private volatile PlaylistStatus status;
    /**
     * Static, so it survives the service being destroyed once its queue empties. Loads and
     * expansions replace it, and saves read it.
     */
    private static Playlist currentPlaylist;    // Lista con la que trabajar.

    private LocalBroadcastManager broadcaster;  // Para emitir broadcasts.

    static void setCurrentPlaylist (Playlist playlist)  { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist ()                { return (currentPlaylist); }

    public Audio360549_PlaylistManager ()
    {
        // The name given to the superclass is used for the worker thread.
        super(Audio360549_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A running load is cancelled but skipped while the status is SAVING, so a save under way
        // can finish. A running or pending expansion is cancelled in every case.
        if ((playlistLoader != null) && (status != PlaylistStatus.SAVING) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because the worker thread takes intents one at a time,
        // so a cancel queued behind a long load would arrive only after it. The cancelled flag is
        // never reset, so any later load or expand in this instance reports as cancelled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            // Se está pidiendo que borre todas las operaciones pendientes.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Se está pidiendo cargar una lista.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day, 60*60*24*1000 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the staleness check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename)))
                {
                    // Se intenta cargar la lista.
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals takes priority over the result. A playlist
                    // loaded just before a cancel is dropped, and currentPlaylist is left as it
                    // was.
                    if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Envía un broadcast para informar de que la lista está lista.
                        Intent bcastPlaylistLoadedIntent = new Intent();
                        bcastPlaylistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new list.
                        currentPlaylist = playlist;
                        bcastPlaylistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcastPlaylistLoadedIntent);
                    }
                    else
                    {
                        // Devuelve una indicación de que la lista actual no está lista para su uso.
                        Intent bcastPlaylistNotLoadedIntent = new Intent();
                        bcastPlaylistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader reported cancel or
                        // failure.
                        bcastPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bcastPlaylistNotLoadedIntent);
                    }
                }
                else
                {
                    // Error en la carga.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename,null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Lo primero es indicar que se está expandiendo.
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field, so the whole expansion works on one
                // playlist.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // Se pide expandir la lista de reproducción actual.
                    final String playlistId = playlist.id;
                    // Each extra must carry the id of a string-array resource; the four arrays are
                    // read and passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs the flag and a non-empty name. A null name
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;

                    // Cancellation is checked once before building. A cancel that arrives during
                    // the build is caught through the expander's own flag below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while the tracks are added and built. Metadata is copied from the
                            // current playlist; only the tracks come from resources.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistExpander != null)
                            {
                                // Recoge los datos.
                                String[] idList = resources.getStringArray(filesResId);
                                String[] titleList = resources.getStringArray(titlesResId);
                                String[] descriptionList = resources.getStringArray(descriptionsResId);
                                String[] typeList = resources.getStringArray(typesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                playlistExpander.category = playlist.category;
                                playlistExpander.folder = playlist.folder;
                                Playlist.PlaylistBuilder builder = playlistExpander.addTracks(idList, titleList, descriptionList, typeList);
                                // Crea la lista expandida con los datos del recurso.
                                expanded = builder.build();
                            }
                        }
                    }

                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        // Se cancela y se sale.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        // AudioService is given the playlist from before expansion.
                        // currentPlaylist is then switched to the expanded copy ahead of the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Envía un broadcast para informar de que la lista está lista.
                        Intent bcastPlaylistExpandedIntent = new Intent();
                        bcastPlaylistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        bcastPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(bcastPlaylistExpandedIntent);
                        // The save runs on the same worker thread after the broadcast, so the
                        // stored status moves on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else
                {
                    // No hay lista que expandir.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Lo primero es indicar que se está guardando.
                setStatus(PlaylistStatus.SAVING);
                // Se pide guardar la lista actual.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. With no playlist, or a null or empty name,
                // this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No se supone que debería.
            }
        }
    }

    private Playlist loadPlaylist (String filename, long maxAge)
    {
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can set its command while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            // The FileNotFoundException handler must stay ahead of the IOException one because it
            // is a subclass. A missing file reports NOT_FOUND; any other read error reports
            // ERROR_LOADING.
            try
            {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancel or failure leaves the result null without changing the status.
                if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed()))
                {
                    // La operación de carga fue cancelada o hubo un error en la lectura.
                }
                else
                {
                    long age = now - playlistLoader.lastModified;
                    // A maxAge of 0 or less accepts any age. A negative age, meaning a
                    // modification time in the future, counts as stale. Example: maxAge 86,400,000
                    // with lastModified 90,000,000 ms before now gives age 90,000,000 > maxAge, so
                    // STALE and null.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        // La lista obtenida ha caducado.
                    }
                    else
                    {
                        // A playlist is built only from a fresh file. AudioService is told before
                        // the caller stores it and broadcasts it.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // El fichero a cargar no existe.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Error en los ficheros de la lista.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    private void savePlaylist (Playlist playlist, String filename)
    {
        boolean res = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees a saving loader but leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                // SAVED and its broadcast happen only if save returns without throwing. An
                // IOException leaves res false and drops through to ERROR_SAVING.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                res = true;

                // Envía un broadcast para informar de que la lista ha sido guardada.
                Intent bcastPlaylistSavedIntent = new Intent();
                bcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcastPlaylistSavedIntent);
            }
            catch (IOException e)
            {
                // Error en los ficheros de la lista.
                e.printStackTrace();
            }
        }

        // Covers both rejected input and a failed write, so every unsuccessful save ends in
        // ERROR_SAVING plus an error broadcast.
        if (!res)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }        
    }
    
    /**
     * The field and the stored copy are updated together. commit writes synchronously on the
     * worker thread, so getStatus called from elsewhere reads the new value once it returns.
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException for
     * a string that is not a constant name, so the stored names and the enum must stay in step.
     */
    static PlaylistStatus getStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one setStatus writes to.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brameria.laguendangstaruniapopuler.Audio360549.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return (status);
    }
    
    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Sets a maximum age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent (Context context, String fileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio360549_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return (loadIntent);
    }

    /**
     * The status comes from the field, so callers set it first. The file name and id are added
     * only when they are not null.
     */
    private void sendError (String filename, String playlistId)
    {
        // Envía un broadcast para informar de error.
        Intent bcastErrorIntent = new Intent();
        bcastErrorIntent.setAction(BROADCAST_ERROR);
        bcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)    bcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(bcastErrorIntent);
    }
}
