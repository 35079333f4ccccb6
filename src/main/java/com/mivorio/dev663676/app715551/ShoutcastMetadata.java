package com.mivorio.dev663676.app715551;

/**
 * A live stream's status as its Shoutcast server's /7.html page gives it. A non-zero status means
 * the stream is online.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The numbers in the page's order: current listeners, status, peak, max, unique, bitrate. */
    ShoutcastMetadata(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        status = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /** The one "no status" value, which the screens compare by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song playing now; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
