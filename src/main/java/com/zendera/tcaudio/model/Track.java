/*
 * A plain record for one audio file or folder entry that can be passed between Android components
 * as a Parcel. The two field constructors differ only in how the id and favorite tag are set.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. The
 * CREATOR field is what Android uses to rebuild an instance from that stream. Folder-listing data
 * (isDir, fileCount), play order, row id and the selection flag are set through setters after
 * construction.
 */
package com.zendera.tcaudio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * Only some fields go into the Parcel: isDir, fileCount, playOrder, rowId and
 * selected are not written, so they come back as defaults after a round trip.
 */
public class Track  implements Comparable, Comparator, Parcelable {
    private long albumId;
    private long isDir;
    private long fileCount;
    private long trackId;
    private long mediaId;
    private long duration;
    private long favoriteTag;
    private long playOrder;
    private long rowId;
    private String dirName;
    private boolean selected;
    private String fileName;
    private String fileFullPath;
    private String genre;
    private String composer;
    private String albumArtPath;
    private String dateAdded;
    private String subtitle;
    private String artist;
    private String album;

    /**
     * Rebuilds each Track through the Parcel constructor. newArray returns an array of the
     * requested size with every slot null.
     */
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
     * Constructor for a record that already has an id; favoriteTag always starts at 0 here.
     */
    public Track(long trackId, String fileName, String fileFullPath, String dirName, long albumId,
                 String genre, String composer, String albumArtPath, long duration, String subtitle,
                 String artist, String album, String dateAdded, long mediaId) {
        this.trackId = trackId;
        this.fileName = fileName;
        this.fileFullPath = fileFullPath;
        this.dirName = dirName;
        this.albumId = albumId;
        this.genre = genre;
        this.composer = composer;
        this.albumArtPath = albumArtPath;
        this.duration = duration;
        this.subtitle = subtitle;
        this.artist = artist;
        this.album = album;
        this.dateAdded = dateAdded;
        this.mediaId = mediaId;
        this.favoriteTag = 0;
    }

    /**
     * Use for a record that has no id yet. trackId stays 0 until setTrackId is called, and the
     * caller chooses the initial favoriteTag.
     */
    public Track(String fileName, String fileFullPath, String dirName, long albumId, String genre,
                 String composer, String albumArtPath, long duration, String subtitle, String artist,
                 String album, String dateAdded, long mediaId, long favoriteTag) {
        this.trackId = 0;
        this.fileName = fileName;
        this.fileFullPath = fileFullPath;
        this.dirName = dirName;
        this.albumId = albumId;
        this.genre = genre;
        this.composer = composer;
        this.albumArtPath = albumArtPath;
        this.duration = duration;
        this.subtitle = subtitle;
        this.artist = artist;
        this.album = album;
        this.dateAdded = dateAdded;
        this.mediaId = mediaId;
        this.favoriteTag = favoriteTag;
    }

    /**
     * Reads values strictly in the order writeToParcel wrote them, because a Parcel has no field
     * names. If one side swaps two entries, every later value lands in the wrong field. For
     * example, moving albumId ahead of dirName would read the folder name's bytes as a long.
     * Fields that are not read keep their Java defaults: 0, null or false.
     */
    public Track(Parcel in) {
        this.fileName = in.readString();
        this.fileFullPath = in.readString();
        this.dirName = in.readString();
        this.albumId = in.readLong();
        this.genre = in.readString();
        this.composer = in.readString();
        this.albumArtPath = in.readString();
        this.duration = in.readLong();
        this.subtitle = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.dateAdded = in.readString();
        this.mediaId = in.readLong();
        this.favoriteTag = in.readLong();
        // trackId is the last entry in the stream, matching the last write in writeToParcel.
        this.trackId = in.readLong();
    }

    /**
     * Anything that prints the object shows the file name, which is null when no file name is set.
     */
    public String toString() {
        return this.fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFileFullPath() {
        return this.fileFullPath;
    }

    public String getDirName() {
        return this.dirName;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    /**
     * When both arguments are Comparable, the result comes from the first argument's compareTo,
     * which is 0 when that argument is a Track. Otherwise the result is -1 whichever order the
     * arguments are given in, so compare(a, b) and compare(b, a) both return -1.
     */
    public int compare(Object o1, Object o2) {
        if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
            final Comparable first = (Comparable) o1;
            final Comparable second = (Comparable) o2;
            return first.compareTo(second);
        } else {
            return -1;
        }
    }

    /**
     * Returns 0 for any argument, so a Track ranks equal to every other object. A stable sort
     * therefore leaves a list of tracks in its existing order.
     */
    public int compareTo(Object o) {
        return 0;
    }

    public long getTrackId() {
        return this.trackId;
    }

    public String getAlbumArtPath() {
        return this.albumArtPath;
    }

    public long getMediaId() {
        return this.mediaId;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public long getFavoriteTag() {
        return this.favoriteTag;
    }

    public long getPlayOrder() {
        return this.playOrder;
    }

    public long getFileCount() {
        return this.fileCount;
    }

    public long getIsDir() {
        return this.isDir;
    }

    public long getRowId() {
        return this.rowId;
    }

    /**
     * selected exists only in memory and is lost when the object is sent as a Parcel.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setFileFullPath(String fileFullPath) {
        this.fileFullPath = fileFullPath;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This order is the wire format read back by the Parcel constructor; adding a field means
     * adding it at the same position on both sides.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(fileFullPath);
        dest.writeString(dirName);
        dest.writeLong(albumId);
        dest.writeString(genre);
        dest.writeString(composer);
        dest.writeString(albumArtPath);
        dest.writeLong(duration);
        dest.writeString(subtitle);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(dateAdded);
        dest.writeLong(mediaId);
        dest.writeLong(favoriteTag);
        dest.writeLong(trackId);
    }

    public void setPlayOrder(long playOrder) {
        this.playOrder = playOrder;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public void setIsDir(long isDir) {
        this.isDir = isDir;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public void setFavoriteTag(long favoriteTag) {
        this.favoriteTag = favoriteTag;
    }

    public void setAlbumArtPath(String albumArtPath) {
        this.albumArtPath = albumArtPath;
    }

}
