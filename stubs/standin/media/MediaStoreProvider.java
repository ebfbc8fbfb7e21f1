// Stand-in for Android's media provider (MediaStore), which Robolectric lacks: MediaStore.Audio.Media
// rows for the audio files under external storage. Register: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

/**
 * Serves MediaStore.Audio.Media rows from an in-memory SQLite table that each query refills by
 * walking external storage, so files written straight to disk show up at once, while the platform
 * provider lists them only after its media scanner has seen them. Only external audio media URIs
 * are served, where the platform also serves images, video, albums, artists and the rest.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final Map<String, String> MIME_TYPES = Map.of("mp3", "audio/mpeg", "wav", "audio/x-wav",
            "m4a", "audio/mp4", "ogg", "audio/ogg", "flac", "audio/flac", "wma", "audio/x-ms-wma");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, album TEXT, album_id INTEGER, artist TEXT, duration INTEGER, mime_type TEXT, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, relative_path TEXT, is_music INTEGER DEFAULT 1,"
                + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** -1 for URIs other than external audio media (album art and the rest: none), 0 for the collection, else the row id. */
    private static long match(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 3 || s.size() > 4 || !s.get(0).startsWith("external") || !s.get(1).equals("audio")
                || !s.get(2).equals("media")) {
            return -1;
        }
        return s.size() == 4 ? Long.parseLong(s.get(3)) : 0;
    }

    /** The collection hides pending rows; an id URI reaches its row. */
    private static String where(long id, String selection) {
        return DatabaseUtils.concatenateWhere(id > 0 ? "_id=?" : "is_pending=0", selection);
    }

    private static String[] args(long id, String[] selectionArgs) {
        return id > 0 ? DatabaseUtils.appendSelectionArgs(new String[]{Long.toString(id)},
                selectionArgs != null ? selectionArgs : new String[0]) : selectionArgs;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long id = match(uri);
        if (id < 0) {
            return null;
        }
        scan();
        return db.query("audio", projection, where(id, selection), args(id, selectionArgs), null, null, sortOrder);
    }

    /**
     * A new row for the file at _data, or else at relative_path (Music by default) + _display_name, with
     * " (n)" added to the name while a file has it; the file is created empty.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File file;
        if (values.containsKey(MediaStore.MediaColumns.DATA)) {
            file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        } else {
            String relative = values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)
                    ? values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_MUSIC;
            File dir = Environment.getExternalStoragePublicDirectory(relative);
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            int dot = name.contains(".") ? name.lastIndexOf('.') : name.length();
            file = new File(dir, name);
            for (int n = 1; file.exists(); n++) {
                file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = describe(file);
        row.putAll(values);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        }
        long id = db.insertWithOnConflict("audio", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = match(uri);
        if (id < 0) {
            return 0;
        }
        int count = db.update("audio", values, where(id, selection), args(id, selectionArgs));
        notifyChange(uri);
        return count;
    }

    /** Removes the rows and their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = match(uri);
        if (id < 0) {
            return 0;
        }
        try (Cursor c = db.query("audio", new String[]{"_data"}, where(id, selection), args(id, selectionArgs), null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        int count = db.delete("audio", where(id, selection), args(id, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = match(uri);
        if (id > 0) {
            try (Cursor c = db.query("audio", new String[]{"_data"}, "_id=?", new String[]{Long.toString(id)}, null, null, null)) {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
                }
            }
        }
        throw new FileNotFoundException("No media file for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider returns a MIME type for audio item and
        // collection URIs.
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(List.of(uri, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), null, 0);
    }

    /** Brings the table in line with the audio files under external storage; rows keep their _id. */
    private void scan() {
        Map<String, Long> sizes = new HashMap<>();
        try (Cursor c = db.query("audio", new String[]{"_data", "_size"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                sizes.put(c.getString(0), c.getLong(1));
            }
        }
        List<File> files = new ArrayList<>();
        for (File root : roots()) {
            collect(root, files);
        }
        for (File file : files) {
            Long size = sizes.remove(file.getPath());
            if (size == null) {
                db.insert("audio", null, describe(file));
            } else if (size != file.length()) {
                ContentValues changed = new ContentValues();
                changed.put("_size", file.length());
                changed.put("duration", duration(file));
                changed.put("date_modified", file.lastModified() / 1000);
                db.update("audio", changed, "_data=?", new String[]{file.getPath()});
            }
        }
        for (String path : sizes.keySet()) {
            if (!new File(path).exists()) {
                db.delete("audio", "_data=?", new String[]{path});
            }
        }
    }

    /** External storage's root: one on a device, where Robolectric keeps the public folders (Music ...) apart. */
    private static List<File> roots() {
        File root = Environment.getExternalStorageDirectory();
        File publicRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile();
        return root.equals(publicRoot) ? List.of(root) : List.of(root, publicRoot);
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    collect(file, out);
                } else if (MIME_TYPES.containsKey(extension(file.getName()))) {
                    out.add(file);
                }
            }
        }
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** A file's row: untagged, so the album is its folder's name and the artist unknown. */
    private static ContentValues describe(File file) {
        // Title, album and artist come only from the file and folder names here, while the
        // platform provider reads them from the file's tags.
        String name = file.getName();
        String album = file.getParentFile().getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("album", album);
        values.put("album_id", album.hashCode() & 0x7fffffff);
        values.put("artist", MediaStore.UNKNOWN_STRING);
        values.put("duration", duration(file));
        values.put("mime_type", MIME_TYPES.get(extension(name)));
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        for (File root : roots()) {
            if ((file.getParent() + "/").startsWith(root.getPath() + "/")) {
                values.put("relative_path", (file.getParent() + "/").substring(root.getPath().length() + 1));
            }
        }
        return values;
    }

    /** Milliseconds: from the header of a .wav, from the first frame of an .mp3, else 0. */
    private static long duration(File file) {
        try {
            if (file.getName().toLowerCase().endsWith(".wav")) {
                return wavDuration(file);
            }
            if (file.getName().toLowerCase().endsWith(".mp3")) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    Bitstream bitstream = new Bitstream(in);
                    Header header = bitstream.readFrame();
                    return header == null ? 0 : (long) header.total_ms((int) (file.length() - bitstream.header_pos()));
                }
            }
        } catch (Exception e) {
            // an unreadable file has no known duration
        }
        return 0;
    }

    /** Data chunk size over the fmt chunk's byte rate. */
    private static long wavDuration(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long byteRate = 0;
            long pos = 12;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.seek(pos + 16);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data")) {
                    return byteRate == 0 ? 0 : Math.min(size, in.length() - pos - 8) * 1000 / byteRate;
                }
                pos += 8 + size + (size & 1);
            }
            return 0;
        }
    }
}
