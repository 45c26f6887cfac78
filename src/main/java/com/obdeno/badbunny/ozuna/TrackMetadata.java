/*
 * parse takes the first body from a status page, using a case-insensitive regex that spans lines,
 * and splits it into seven comma fields to build the figures. A page with no body, too few fields
 * or a non-numeric figure yields null. empty() hands out the shared all-zero instance.
 */
package com.obdeno.badbunny.ozuna;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream server's figures, as its status page (7.html) gives them in its body:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A status of 0 is offline, any other value online.
 */
final class TrackMetadata {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Every figure is zero, so its status reads as offline, and its title is blank.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(new String[]{"0", "0", "0", "0", "0", "0", ""});

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private TrackMetadata(String[] fields) {
        // Trimming lets figures with spaces around them, such as " 3", still parse.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /** The one instance that stands for no metadata; the screens compare it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The figures of a status page, or null when the page is none. */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may hold commas itself.
        String[] fields = body.group(1).split(",", 7);
        try {
            return fields.length == 7 ? new TrackMetadata(fields) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getSongTitle() {
        return songTitle;
    }
}
