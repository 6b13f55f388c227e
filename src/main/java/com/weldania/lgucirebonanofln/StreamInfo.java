/*
 * Holds the numbers from a stream status line plus the song title. It is built only by parse or as
 * the shared empty instance. parse strips the tags, splits the line and converts six numeric
 * fields. Anything else fails with IllegalArgumentException.
 */
package com.weldania.lgucirebonanofln;

/**
 * What a stream server's status page (7.html) reports: a comma-separated line of current
 * listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate and song
 * title.
 */
public class StreamInfo
{
    /**
     * All fields stay 0 and the title empty. Every caller of empty() shares this one object, so
     * changing its public fields changes them for all of them.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream has a source, 0 while it is down. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for no stream info; compared by reference. */
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    /** What plays on the stream now, or "". */
    public String getDescription()
    {
        return songTitle;
    }

    /**
     * Reads the status line, with or without the page's HTML around it.
     *
     * @throws IllegalArgumentException when it is not such a line
     */
    static StreamInfo parse(String page)
    {
        // Removing every tag keeps the text between them. For example,
        // <body>12,1,30,100,8,128,Song, Part 2</body> becomes 12,1,30,100,8,128,Song, Part 2.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: the example above gives six numbers and
        // the title Song, Part 2.
        String[] fields = line.split(",", 7);
        // A line with fewer than six fields is rejected before any number is parsed; an empty page
        // splits into a single field.
        if (fields.length < 6)
            throw new IllegalArgumentException("Not a stream status line: " + line);
        StreamInfo info = new StreamInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // A non-numeric field is reported as the same IllegalArgumentException, with the parse
            // error attached as its cause.
            throw new IllegalArgumentException("Not a stream status line: " + line, e);
        }
        // With exactly six fields the description is empty rather than null.
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
