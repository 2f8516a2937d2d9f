// Stand-in for Parse.ly's com.parsely.parselyandroid2.ParselyVideoMetadata (not served by any
// registry): the metadata of a tracked video, with its duration in seconds.
package com.parsely.parselyandroid2;

import java.util.ArrayList;
import java.util.Calendar;

public class ParselyVideoMetadata extends ParselyMetadata {

    public final int durationSeconds;

    public ParselyVideoMetadata(ArrayList<String> authors, String videoId, String section, ArrayList<String> tags,
                                String thumbUrl, String title, Calendar pubDate, int durationSeconds) {
        super(authors, videoId, section, tags, thumbUrl, title, pubDate);
        this.durationSeconds = durationSeconds;
    }
}
