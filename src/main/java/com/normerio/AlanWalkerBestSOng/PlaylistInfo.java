/*
 * Holds the playlist fields that a Playlist and its builder both carry, and moves them as one
 * group. copyInfo hands them from one holder to another, writeInfo puts them into a playlist
 * file's JSON, and readInfo takes them back out under the same keys. The ten text fields may be
 * null and come back null. The three modes are stored by constant name and must be present when
 * read.
 */
package com.normerio.AlanWalkerBestSOng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids, metadata and modes that a Playlist and its PlaylistBuilder share, and their form in a
 * saved playlist file.
 */
public abstract class PlaylistInfo {
    public String playlistId;
    public String playlistName;
    /** The folder of asset items: uri "one.wav" in folder "audio" opens "audio/one.wav". */
    public String folderPath;
    public String filePath;
    public String sourceName;
    public String tag;
    public String description;
    public String category;
    public String author;
    public String version;
    /**
     * The modes start at OFF, SEQUENTIAL and AUTOMATIC, so a fresh instance has no null mode for
     * writeInfo's name() calls.
     */
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;

    /**
     * Copies every field of the other.
     */
    void copyInfo(PlaylistInfo other) {
        // Strings and enum constants cannot change, so the copy shares no mutable state with
        // other.
        playlistId = other.playlistId;
        playlistName = other.playlistName;
        folderPath = other.folderPath;
        filePath = other.filePath;
        sourceName = other.sourceName;
        tag = other.tag;
        description = other.description;
        category = other.category;
        author = other.author;
        version = other.version;
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        expandMode = other.expandMode;
    }

    /**
     * Writes every field into the JSON of a playlist file.
     */
    void writeInfo(JSONObject json) throws JSONException {
        // org.json drops a key whose value is null, so a null field leaves no key and readInfo's
        // text() reads it back as null.
        json.put("playlistId", playlistId);
        json.put("playlistName", playlistName);
        json.put("folderPath", folderPath);
        json.put("filePath", filePath);
        json.put("sourceName", sourceName);
        json.put("tag", tag);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("version", version);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("expandMode", expandMode.name());
    }

    /**
     * Reads the fields that writeInfo wrote.
     *
     * @throws IllegalArgumentException for a mode name that matches no constant
     */
    void readInfo(JSONObject json) throws JSONException {
        playlistId = text(json, "playlistId");
        playlistName = text(json, "playlistName");
        folderPath = text(json, "folderPath");
        filePath = text(json, "filePath");
        sourceName = text(json, "sourceName");
        tag = text(json, "tag");
        description = text(json, "description");
        category = text(json, "category");
        author = text(json, "author");
        version = text(json, "version");
        // Unlike the text fields, a mode key must exist: getString throws JSONException when it is
        // missing.
        repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
        expandMode = Playlist.ExpandMode.valueOf(json.getString("expandMode"));
    }

    /** A string value, or null when the key is missing or null. */
    static String text(JSONObject json, String key) {
        // optString turns a non-string value into text, so a stored number 3 reads as "3".
        return json.isNull(key) ? null : json.optString(key);
    }
}
