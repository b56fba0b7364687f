package com.android.pdf.media.player.service;

import android.net.Uri;

import com.android.pdf.media.player.extra.ExtraInfo;
import com.android.pdf.media.player.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a media file's subtitle side files: for /dir/movie.mp4 and each language L of
 * FILE_LANGUAGE, /dir/movie_L.srt (UTF-8 SRT: a number line, a "00:00:01,000 --> 00:00:03,500"
 * line and text lines per cue, cues separated by blank lines). A text starting "A:" or "B:" gives
 * the dialogue identifier "A" or "B"; a text "REP" marks a repeat span and a cue without text a
 * bookmark. These two are not shown as subtitles; those of the first file found make the bookmark
 * list. A file with a malformed cue is left out whole.
 */
public class ExtraInfoServices {
    /** The subtitle languages; the control toolbar's language button switches between [0] and [1]. */
    public static final String[] FILE_LANGUAGE = {"ENG", "KOR"};

    private static final Pattern TIME = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d)\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d).*");

    public interface ExtraInfoListener {
        public void onExtraInfoInitialized();
    }

    private volatile HashMap<String, ArrayList<ExtraInfo>> subtitles = new HashMap<String, ArrayList<ExtraInfo>>();
    private volatile String selectedLanguage;
    private ArrayList<String> languages;
    private ArrayList<ExtraInfo> bookmarkInfos;
    private boolean identifierInfo;

    /**
     * Reads the side files of uri's path and then calls the listener on this thread.
     */
    public void init(Uri uri, ExtraInfoListener listener) {
        HashMap<String, ArrayList<ExtraInfo>> found = new HashMap<String, ArrayList<ExtraInfo>>();
        languages = null;
        bookmarkInfos = null;
        identifierInfo = false;

        String path = uri.getPath();
        if (path != null) {
            int dot = path.lastIndexOf('.');
            String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
            for (String lang : FILE_LANGUAGE) {
                File file = new File(base + "_" + lang + ".srt");
                if (!file.isFile())
                    continue;
                try {
                    ArrayList<ExtraInfo> subtitle = new ArrayList<ExtraInfo>();
                    ArrayList<ExtraInfo> bookmarks = new ArrayList<ExtraInfo>();
                    identifierInfo |= readSRT(file, subtitle, bookmarks);
                    found.put(lang, subtitle);
                    if (languages == null) {
                        languages = new ArrayList<String>();
                        bookmarkInfos = bookmarks;
                    }
                    languages.add(lang);
                } catch (IOException e) {
                    LogUtil.error(e);
                }
            }
        }

        subtitles = found;
        selectedLanguage = languages != null ? languages.get(0) : null;
        if (listener != null)
            listener.onExtraInfoInitialized();
    }

    /**
     * Returns true when a cue has the identifier "A" or "B".
     */
    private boolean readSRT(File file, ArrayList<ExtraInfo> subtitle, ArrayList<ExtraInfo> bookmarks) throws IOException {
        boolean hasIdentifier = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                bytes.write(buf, 0, n);
        } finally {
            in.close();
        }
        String text = bytes.toString("UTF-8").replace("\uFEFF", "");
        for (String block : text.trim().split("\\r?\\n\\s*\\r?\\n")) {
            String[] lines = block.trim().split("\\r?\\n");
            Matcher m = lines.length > 1 ? TIME.matcher(lines[1].trim()) : null;
            if (m == null || !m.matches())
                throw new IOException("malformed cue in " + file + ": " + block);

            ExtraInfo info = new ExtraInfo();
            info.timeStart = toMillis(m, 1);
            info.timeEnd = toMillis(m, 5);
            StringBuilder contents = new StringBuilder();
            for (int i = 2; i < lines.length; i++)
                contents.append(i > 2 ? "\n" : "").append(lines[i]);
            info.contents = contents.toString();

            if (info.contents.length() == 0 || info.contents.equals("REP")) {
                info.identifier = info.contents.length() == 0 ? null : "REP";
                bookmarks.add(info);
                info.index = bookmarks.size();
            } else {
                if (info.contents.startsWith("A:") || info.contents.startsWith("B:")) {
                    info.identifier = info.contents.substring(0, 1);
                    hasIdentifier = true;
                }
                subtitle.add(info);
                info.index = subtitle.size();
            }
        }
        return hasIdentifier;
    }

    private static int toMillis(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /**
     * The selected language's cue showing at msec, or null.
     */
    public ExtraInfo getSeletedLanguageExtraInfo(int msec) {
        ArrayList<ExtraInfo> subtitle = subtitles.get(selectedLanguage);
        if (subtitle != null) {
            for (ExtraInfo info : subtitle) {
                if (info.timeStart <= msec && msec < info.timeEnd)
                    return info;
            }
        }
        return null;
    }

    public void setSeletedLanguageExtraInfo(String lang) {
        selectedLanguage = lang;
    }

    /** The languages with a side file, in FILE_LANGUAGE order; null when there is none. */
    public ArrayList<String> getLanguages() {
        return languages;
    }

    public ArrayList<ExtraInfo> getBookmarkInfos() {
        return bookmarkInfos;
    }

    /** True when some cue has the identifier "A" or "B". */
    public boolean getIdentifierInfo() {
        return identifierInfo;
    }

    public int getHasSRTCount() {
        return languages != null ? languages.size() : 0;
    }
}
