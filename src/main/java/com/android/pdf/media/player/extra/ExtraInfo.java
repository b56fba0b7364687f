package com.android.pdf.media.player.extra;

/**
 * One cue of a subtitle side file: its text, its identifier ("A" or "B" for a dialogue role,
 * "REP" for a repeat span, null otherwise), its span in ms and its 1-based index.
 */
public class ExtraInfo {
    public String contents;
    public String identifier;
    public int timeStart;
    public int timeEnd;
    public int index;
}
