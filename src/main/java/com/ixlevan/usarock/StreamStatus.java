package com.ixlevan.usarock;

/**
 * The status of a SHOUTcast v1 stream, one field per value of its /7.html line:
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
final class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** STREAMSTATUS: 1 while the stream is on air, 0 otherwise. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamStatus(int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream status" value. Screens compare with it by reference and then show the
     * item's own title and description only.
     */
    static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * The current song title, never null; empty when the server gives none.
     */
    String getSongTitle() {
        return songTitle;
    }
}
