/*
 * Holds the tracks that the screen shows and the service plays, and moves a current index through
 * them in list order or in a shuffled order. PlaylistBuilder turns parallel resource arrays into a
 * Playlist, and replaces each remote playlist track with the streams fetched from it over HTTP.
 * PlaylistLoader writes a Playlist to a JSON file and reads one back. Only these nested classes
 * and the private constructor create instances, so every Playlist arrives already filled.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current index, its shuffle and repeat modes and the state
 * of the player that plays it. The screen, its list adapter and AudioService share one instance,
 * so index and state changes are seen by all three. Bundled tracks live in the asset folder
 * {@code folder}; the owner {@code id} (the screen's class name) tells playlists apart. A screen's
 * playlist manager makes an expandable playlist on its worker thread (PlaylistBuilder fetches its
 * remote playlists) and keeps it as JSON in the app's private files (PlaylistLoader).
 */
public class Playlist {

    /**
     * SHUFFLE makes advance() and previous() follow shuffleOrder rather than the list's own order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * advance() and previous() act on ALL_TRACKS only; the other modes are stored and carried
     * along with the playlist.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** Why the playlist moves on: only the user's own next. */
    public enum Trigger { MANUAL }

    /**
     * Owner id that isSameAs() compares; PlaylistBuilder.build() also copies it into every item's
     * playlistId.
     */
    public String id;
    public String title;
    /**
     * Asset folder against which bundled track paths resolve.
     */
    public String folder;
    public Source source = Source.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Shared with AudioService through this instance, so every holder of the playlist sees the
     * same player state.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /** Metadata that the playlist managers carry over to an expanded playlist. */
    public String description, imageUrl, category, location, creator, image, url, createdAt, author,
            artwork, genre, version, rootDir, ownerId, fileName, extra, type, creationTime, options,
            originUrl, extras, directory, extension, mimeType, info, annotation, language;
    /**
     * Parallel resource arrays, kept by reference from the builder.
     */
    public String[] files, descriptions, titles, trackTypes;

    /**
     * The tracks in list order; only this class and its nested classes add to it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Starts at -1, meaning no current track; setCurrentIndex() stores any value without checking
     * it.
     */
    private int currentIndex = -1;
    /** The order of play while shuffling, as indexes into items. */
    private List<Integer> shuffleOrder;

    /**
     * Private so that instances come only from PlaylistBuilder.build() or
     * PlaylistLoader.fromJson().
     */
    private Playlist() {
    }

    /**
     * Whether the screen's playlist is made by its playlist manager rather than at once: true
     * when one of the tracks is a remote playlist, which has to be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        // Only the types array is read; trackFilesId goes unused.
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (AudioItem.Type.fromToken(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its playlist with the service's. The comparisons read the
     * playlists directly, so there is nothing to prepare.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Every lookup by index goes through this bounds check; an empty list has no valid index.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The first test keeps the "no track" value -1 from counting as current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        // Linear scan that returns the first match, so with duplicate URLs the lower index wins; a
        // null url never matches.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the same owner. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Lengths are checked first, so the pairwise walk below stays in bounds for both lists.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random order of play with the current track first, so that playing on from it
     * plays every other track once. The list's own order stays as it is: while the mode is
     * SHUFFLE, advance() and previous() follow this order, else the list's.
     */
    public void shuffle() {
        // Starts from the identity order 0..size-1 and permutes it.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Example: with 4 items and current index 2, a shuffled [3,0,2,1] loses 2 and becomes
        // [2,3,0,1]. With no current track the shuffled order is kept unchanged.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** The last track in the order of play. */
    public boolean isLastInOrder() {
        // With no current track the position is -1, so this is true only for an empty list; for a
        // one-track list it is true once that track is current.
        return orderPosition() >= items.size() - 1;
    }

    /** Moves to the next track; past the last one only when repeating all tracks, to the first. */
    public void advance(Trigger trigger) {
        // With no current track the position is -1, so a non-empty list moves to the first track
        // in play order.
        int position = orderPosition();
        // Example: 3 tracks in SEQUENTIAL mode with index 2 current: 3 < 3 fails, so the index
        // wraps to 0 under ALL_TRACKS and otherwise stays at 2.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = trackAt(0);
        }
    }

    /** Moves to the previous track; before the first one only when repeating all tracks, to the last. */
    public void previous() {
        int position = orderPosition();
        // With no current track the position is -1 and this branch is skipped.
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Wraps to the last track in play order, which under SHUFFLE is not always the list's
            // last track.
            currentIndex = trackAt(items.size() - 1);
        }
        else if (!items.isEmpty()) {
            // Without repeat, going back from the first track, or from no track, lands on the
            // first track in play order.
            currentIndex = trackAt(0);
        }
    }

    /** The shuffled order while the mode is SHUFFLE, made when first needed; else null. */
    private List<Integer> playOrder() {
        // Sequential play returns null, so callers use list indexes as positions directly.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // The order is rebuilt when the list has changed size, so every position in the order maps
        // to an existing track.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The current track's place in the order of play, -1 without one. */
    private int orderPosition() {
        // playOrder() runs before the index check, so a shuffle order can be made even while there
        // is no current track.
        List<Integer> order = playOrder();
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // Under SHUFFLE this searches the order for the current list index; shuffle() includes
        // every index, so the search finds it.
        return (order == null) ? currentIndex : order.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        List<Integer> order = playOrder();
        // position must lie in 0..size-1; the callers above check this first.
        return (order == null) ? position : order.get(position);
    }

    /**
     * Makes a playlist: the screen sets the owner id, asset folder, source and modes and adds its
     * tracks from its four parallel resource arrays. build() puts the entries of each remote
     * playlist track (.m3u or .pls over HTTP) in its place; the playlist manager runs it on its
     * worker thread and may cancel() it from the main thread.
     */
    public static class PlaylistBuilder {

        /**
         * Case-insensitive match for PLS lines: group 1 is File or Title, group 2 is the entry
         * number, group 3 is the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

        public String id;
        public String title;
        public String folder;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, imageUrl, category, location, creator, image, url, createdAt, author,
                artwork, genre, version, rootDir, ownerId, fileName, extra, type, creationTime, options,
                originUrl, extras, directory, extension, mimeType, info, annotation, language;
        public String[] files, descriptions, titles, trackTypes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Cleared when build() starts; running holds only while build() executes. Both are
         * volatile because another thread polls them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Set by cancel() on another thread and read by build() and fetchEntries().
         */
        private volatile boolean cancelled;
        /**
         * The connection now in flight, so that cancel() can disconnect it from another thread.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept; the caller sets the fields itself.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Arrays are passed in the order files, titles, descriptions, types, which differs from
         * the parameter order of isExpandable().
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds track i = (files[i], titles[i], descriptions[i], types[i]); each type is a token
         * of AudioItem.Type.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // The other three arrays must be at least as long as files, or indexing runs past
            // their ends.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.fromToken(types[i])));
            }
            return this;
        }

        /** The playlist, or null when a remote playlist can't be fetched or the build is cancelled. */
        public Playlist build() {
            // Set on the worker thread, so the main thread can see that the build has begun.
            pending = false;
            running = true;
            try {
                // A new list each call; playlist tracks expand in place, so entries keep their
                // position among the other tracks.
                Playlist playlist = new Playlist();
                for (AudioItem item : items) {
                    // A failed fetch throws out of the loop, so one unreachable remote playlist
                    // makes the whole build return null.
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        playlist.items.addAll(fetchEntries(item));
                    }
                    else {
                        playlist.items.add(item);
                    }
                }
                // Checked only after every fetch has finished, so a cancel that arrives after the
                // last fetch still discards the result.
                if (cancelled) {
                    return null;
                }
                playlist.id = id;
                // Non-playlist items are the builder's own objects, so their playlistId is set on
                // them as well.
                for (AudioItem item : playlist.items) {
                    item.playlistId = id;
                }
                playlist.title = title;
                playlist.folder = folder;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description; playlist.imageUrl = imageUrl; playlist.category = category;
                playlist.location = location; playlist.creator = creator; playlist.image = image;
                playlist.url = url; playlist.createdAt = createdAt; playlist.author = author;
                playlist.artwork = artwork; playlist.genre = genre; playlist.version = version;
                playlist.rootDir = rootDir; playlist.ownerId = ownerId; playlist.fileName = fileName;
                playlist.extra = extra; playlist.type = type; playlist.creationTime = creationTime;
                playlist.options = options; playlist.originUrl = originUrl; playlist.extras = extras;
                playlist.directory = directory; playlist.extension = extension; playlist.mimeType = mimeType;
                playlist.info = info; playlist.annotation = annotation; playlist.language = language;
                // The arrays are shared by reference with the builder, not copied.
                playlist.files = files; playlist.descriptions = descriptions;
                playlist.titles = titles; playlist.trackTypes = trackTypes;
                return playlist;
            }
            catch (IOException e) {
                // Covers both fetch failures and the IOException that a cancel triggers.
                e.printStackTrace();
                return null;
            }
            finally {
                running = false;
            }
        }

        /**
         * The live streams that a remote playlist lists, titled by its #EXTINF or TitleN lines,
         * else by the playlist track's own title.
         */
        private List<AudioItem> fetchEntries(AudioItem playlistItem) throws IOException {
            // The playlist track's URL is also the base for resolving relative entries below.
            URL base = new URL(playlistItem.url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // Published before the cancel check, so a cancel arriving now either sees this
            // connection or is caught by the check.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                // Any status other than 200 fails the build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + playlistItem.url);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Both maps are keyed by entry number and keep insertion order, so entries come
                // out in file order and each TitleN pairs with its FileN wherever it appears.
                Map<String, String> urls = new LinkedHashMap<String, String>();
                Map<String, String> titles = new LinkedHashMap<String, String>();
                String line;
                String extinfTitle = null;
                // Becomes true at a [playlist] header; after that only FileN and TitleN lines
                // count, and plain lines are ignored.
                boolean pls = false;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Example of PLS: after [playlist], File2=a.mp3 and Title2=B both use key "2",
                    // so the entry a.mp3 gets the title B.
                    Matcher plsLine = PLS_LINE.matcher(line);
                    if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    }
                    else if (pls && plsLine.matches()) {
                        (plsLine.group(1).equalsIgnoreCase("File") ? urls : titles).put(plsLine.group(2), plsLine.group(3).trim());
                    }
                    else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        // Held until the next non-comment line, which it titles; a second #EXTINF
                        // before that line replaces the first.
                        extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // M3U entries take their insertion count as key, so the first URL is "0",
                        // the second "1", and so on.
                        String key = String.valueOf(urls.size());
                        urls.put(key, line);
                        titles.put(key, extinfTitle);
                        extinfTitle = null;
                    }
                }
                List<AudioItem> entries = new ArrayList<AudioItem>();
                // A PLS TitleN without a matching FileN adds no entry.
                for (Map.Entry<String, String> entry : urls.entrySet()) {
                    String entryTitle = titles.get(entry.getKey());
                    // Relative entries resolve against the playlist's URL; a malformed entry
                    // throws MalformedURLException, which is an IOException.
                    entries.add(new AudioItem(new URL(base, entry.getValue()).toString(),
                            (entryTitle == null || entryTitle.length() == 0) ? playlistItem.title : entryTitle,
                            playlistItem.description, AudioItem.Type.STREAM));
                }
                return entries;
            }
            finally {
                // Cleared before disconnecting, so a later cancel() doesn't act on a connection
                // that has finished.
                connection = null;
                c.disconnect();
            }
        }

        /** Stops a running build from another thread; build() then returns null. */
        public void cancel() {
            // Set before the disconnect so that the IOException it causes ends the build as a
            // cancel.
            cancelled = true;
            // Read into a local once, since the worker may set the field to null at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet building. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's private files: its id, title, asset folder,
     * modes and tracks. Made empty to load, or with the playlist to save.
     */
    public static class PlaylistLoader {

        public enum LoaderCommand { CANCEL }

        /** Written from the main thread; CANCEL stops a load. */
        public volatile LoaderCommand command;
        /** The loaded file's write time, in epoch milliseconds. */
        public long lastModified;

        /**
         * The playlist to save, or the result of a load; null until a load succeeds when the
         * loader was made empty.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, one that holds no playlist
         * an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Flags are volatile and cleared in finally, so another thread polling isLoading()
            // sees the end even when the load fails.
            loading = true;
            try {
                // A missing file throws FileNotFoundException, which the catch below does not
                // convert.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The CANCEL command is checked between 8 KB chunks, so a cancel stops a long
                    // read early.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        text.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // Recorded even when the load was cancelled.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // A cancelled load leaves the playlist as it was, which is null for an empty
                // loader, so isFailed() then reports true.
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON, a missing required key, or an unknown mode name (valueOf throws
                // IllegalArgumentException) all come out as IOException.
                throw new IOException("No playlist in " + filename, e);
            }
            finally {
                loading = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // toJson writes only the id, title, folder, modes and tracks; the metadata
                    // fields and current index are not stored.
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {
                saving = false;
            }
        }

        /**
         * Returns the loaded playlist, or the one given to the constructor; the context is unused.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** No playlist came of the load. */
        public boolean isFailed() {
            return playlist == null;
        }

        public boolean isCancelled() {
            return command == LoaderCommand.CANCEL;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // The type is stored as the enum name and read back through AudioItem.Type.fromToken
            // in fromJson.
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            // Keys here must match the names that fromJson reads.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // A missing id, title or folder becomes null; optString's default would otherwise be
            // an empty string.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            // The modes are required; a name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // url and type are required; a missing title or description becomes an empty
                // string.
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.fromToken(track.getString("type")));
                // Every loaded track gets the playlist's owner id, as build() does.
                item.playlistId = playlist.id;
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
