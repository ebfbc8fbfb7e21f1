package com.zendera.tcaudio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Only some fields go into the Parcel: bookmark, resumePosition, lastPlayed, dateModified and
 * selected are not written, so they come back as defaults after a round trip.
 */
public class Track  implements Comparable, Comparator, Parcelable {
    private long albumId;
    private long bookmark;
    private long resumePosition;
    private long trackId;
    private long fileSize;
    private long duration;
    private long playCount;
    private long lastPlayed;
    private long dateModified;
    private String album;
    private boolean selected;
    private String title;
    private String artist;
    private String genre;
    private String composer;
    private String path;
    private String dateAdded;
    private String displayName;
    private String mimeType;
    private String coverPath;

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public Track() {
    }

    /**
     * Constructor for a record that already has an id; playCount always starts at 0 here.
     */
    public Track(long trackId, String title, String artist, String album, long albumId,
                 String genre, String composer, String path, long duration, String displayName,
                 String mimeType, String coverPath, String dateAdded, long fileSize) {
        this.trackId = trackId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.genre = genre;
        this.composer = composer;
        this.path = path;
        this.duration = duration;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.coverPath = coverPath;
        this.dateAdded = dateAdded;
        this.fileSize = fileSize;
        this.playCount = 0;
    }

    /**
     * Constructor for a record without an id; trackId stays 0 until setTrackId is called.
     */
    public Track(String title, String artist, String album, long albumId, String genre,
                 String composer, String path, long duration, String displayName, String mimeType,
                 String coverPath, String dateAdded, long fileSize, long playCount) {
        this.trackId = 0;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.genre = genre;
        this.composer = composer;
        this.path = path;
        this.duration = duration;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.coverPath = coverPath;
        this.dateAdded = dateAdded;
        this.fileSize = fileSize;
        this.playCount = playCount;
    }

    /**
     * Reads must match writeToParcel field by field and type by type. Moving one read shifts every
     * later field and mixes strings with longs.
     */
    public Track(Parcel in) {
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.albumId = in.readLong();
        this.genre = in.readString();
        this.composer = in.readString();
        this.path = in.readString();
        this.duration = in.readLong();
        this.displayName = in.readString();
        this.mimeType = in.readString();
        this.coverPath = in.readString();
        this.dateAdded = in.readString();
        this.fileSize = in.readLong();
        this.playCount = in.readLong();
        // trackId is written last, so it is also read last.
        this.trackId = in.readLong();
    }

    /**
     * Anything that prints the object shows the title, which is null when no title is set.
     */
    public String toString() {
        return this.title;
    }

    public String getTitle() {
        return this.title;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public int compare(Object o1, Object o2) {
        if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
            final Comparable first = (Comparable) o1;
            final Comparable second = (Comparable) o2;
            return first.compareTo(second);
        } else {
            return -1;
        }
    }

    public int compareTo(Object o) {
        return 0;
    }

    public long getTrackId() {
        return this.trackId;
    }

    public String getPath() {
        return this.path;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public int describeContents() {
        return 0;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public long getPlayCount() {
        return this.playCount;
    }

    public long getLastPlayed() {
        return this.lastPlayed;
    }

    public long getResumePosition() {
        return this.resumePosition;
    }

    public long getBookmark() {
        return this.bookmark;
    }

    public long getDateModified() {
        return this.dateModified;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This field order is the Parcel format read back by Track(Parcel), so change both together.
     * flags is not used.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(albumId);
        dest.writeString(genre);
        dest.writeString(composer);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeString(displayName);
        dest.writeString(mimeType);
        dest.writeString(coverPath);
        dest.writeString(dateAdded);
        dest.writeLong(fileSize);
        dest.writeLong(playCount);
        dest.writeLong(trackId);
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public void setResumePosition(long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public void setBookmark(long bookmark) {
        this.bookmark = bookmark;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

}
