/*
 * Reads mobile_config.json from AppConfig.DEFAULT_CONTENTS_DIR into Ebook records and caches them
 * in a static map keyed by each entry's resolved ebook path. Each record also collects paths found
 * next to the ebook: a thumbnail folder, a pds file, a lesson file and a popup file. getEbookInfo
 * loads the map lazily and falls back to a bare Ebook when the path is not listed.
 * AppConfig.initExternalDir must run before the first lookup, because new File with a null
 * DEFAULT_CONTENTS_DIR throws NullPointerException.
 */
package udk.android.visangviewer.conf;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import udk.android.visangviewer.utils.CryptUtil;
import udk.android.visangviewer.utils.FileUtil;

public class EbookConfig {

    /**
     * Keyed by the full resolved path, for example DEFAULT_CONTENTS_DIR + "/a/b.pdf". The map is
     * never cleared, so a reload replaces entries with new Ebook objects and leaves older entries
     * in place.
     */
    private static HashMap<String, Ebook> ebookMap = new HashMap<String, Ebook>();

    public static class Ebook {
        public String 학교;
        public String 학년;
        public String 과목;
        public String 제목;
        public String 단원;
        public String 파일;
        public String 이북;
        public boolean isThumbnail = false;
        public String thumbnailDirPath = null;
        public boolean noQuickMenu = false;
        public String pdsFilePath = null;
        public String lessonFilePath = null;
        public File contentsRootDir = null;

        public String gotoPopup = null;
        public String 팝업파일;
        /**
         * 팝업 파일 경로까지 포함해 만든 key
         */
        private String keyEx;

        private String key;

        /**
         * Builds the key once and then caches it, so field changes made after the first call do
         * not change the result. For example, 파일 "a.pdf" and 단원 "1" with every other field null
         * hash the string "a.pdf1".
         */
        public String getKey() {
            if (key != null) {
                return key;
            }

            StringBuilder keyBuilder = new StringBuilder();
            if (파일 != null)
                keyBuilder.append(파일);
            if (단원 != null)
                keyBuilder.append(단원);
            if (제목 != null)
                keyBuilder.append(제목);
            if (과목 != null)
                keyBuilder.append(과목);
            if (학년 != null)
                keyBuilder.append(학년);
            if (학교 != null)
                keyBuilder.append(학교);

            key = CryptUtil.makeMd5Hash(keyBuilder.toString());
            return key;
        }

        /**
         * Stays null until setPopupPath has been called with a non-null path.
         */
        public String getKeyEx() {
            return keyEx;
        }

        /**
         * Uses the same field order as getKey, with 팝업파일 first. Unlike getKey, it is not cached
         * and is recomputed on every call.
         */
        private void makeKeyEx() {
            StringBuilder keyBuilder = new StringBuilder();
            if (팝업파일 != null)
                keyBuilder.append(팝업파일);
            if (파일 != null)
                keyBuilder.append(파일);
            if (단원 != null)
                keyBuilder.append(단원);
            if (제목 != null)
                keyBuilder.append(제목);
            if (과목 != null)
                keyBuilder.append(과목);
            if (학년 != null)
                keyBuilder.append(학년);
            if (학교 != null)
                keyBuilder.append(학교);

            keyEx = CryptUtil.makeMd5Hash(keyBuilder.toString());
        }

        public void setPopupPath(String popupPath) {
            if (popupPath != null) {
                // Stores the path relative to the contents dir. With a dir of "/x/VISANG",
                // "/x/VISANG/p/a.html" becomes "/p/a.html", while a path outside the dir is kept
                // whole.
                팝업파일 = popupPath.startsWith(AppConfig.DEFAULT_CONTENTS_DIR) ? popupPath.substring(AppConfig.DEFAULT_CONTENTS_DIR.length()) : popupPath;
                makeKeyEx();
            }
        }
    }

    /**
     * Returns without changes when the directory or the file is missing. A JSONException, such as
     * a missing "subject" array or an entry that is not an object, ends the loop, but entries
     * added before it stay in the map.
     */
    private synchronized static void loadConfig() {

        File confRootDir = new File(AppConfig.DEFAULT_CONTENTS_DIR);
        if (!confRootDir.exists()) {
            return;
        }

        File confFile = new File(confRootDir, "mobile_config.json");
        String filePath = null;
        if (confFile.exists()) {
            byte[] fileContents = FileUtil.getFileContent(confFile);
            JSONObject serverResultJson;
            try {
                // The bytes are decoded with the platform default charset.
                serverResultJson = new JSONObject(new String(fileContents, Charset.defaultCharset()));
                JSONArray subjectInfoArray = serverResultJson.getJSONArray("subject");
                for (int i = 0; i < subjectInfoArray.length(); i++) {
                    JSONObject subjectObj = subjectInfoArray.getJSONObject(i);

                    Ebook ebookInfo = new Ebook();
                    // optString returns "" for a missing key, so fields loaded here are never
                    // null, and getKey's null checks never skip them.
                    ebookInfo.학교 = subjectObj.optString("grade");
                    ebookInfo.학년 = subjectObj.optString("class");
                    ebookInfo.과목 = subjectObj.optString("subject");
                    ebookInfo.제목 = subjectObj.optString("title");
                    ebookInfo.단원 = subjectObj.optString("unit");
                    ebookInfo.파일 = subjectObj.optString("execute");
                    ebookInfo.이북 = subjectObj.optString("ebook");

                    // Path에 "./" 로 시작하는 경우가 있으므로 처리해줌
                    if (ebookInfo.이북.startsWith("./")) {
                        // All three forms resolve to the same path: "./a/b.pdf", "/a/b.pdf" and
                        // "a/b.pdf" each become DEFAULT_CONTENTS_DIR + "/a/b.pdf". A missing
                        // "ebook" gives "", which resolves to DEFAULT_CONTENTS_DIR + "/".
                        filePath = AppConfig.DEFAULT_CONTENTS_DIR + ebookInfo.이북.substring(1);
                    } else if (ebookInfo.이북.startsWith("/")) {
                        filePath = AppConfig.DEFAULT_CONTENTS_DIR + ebookInfo.이북;
                    } else {
                        filePath = AppConfig.DEFAULT_CONTENTS_DIR + "/" + ebookInfo.이북;
                    }

                    // When two entries resolve to the same path, the later one replaces the
                    // earlier one.
                    ebookMap.put(filePath, ebookInfo);

                    File contentsRootDir = new File(filePath).getParentFile();
                    ebookInfo.contentsRootDir = contentsRootDir;

                    File thumbnailDir = new File(contentsRootDir, "thumbnail");
                    if (thumbnailDir.exists()) {
                        // The file name check ignores case, so ".JPG" files also count.
                        String[] jpgFiles = thumbnailDir.list(new FilenameFilter() {

                            @Override
                            public boolean accept(File dir, String filename) {
                                if (filename.toLowerCase().endsWith(".jpg")) {
                                    return true;
                                }

                                return false;
                            }
                        });

                        // list may return null when the directory cannot be read, which leaves
                        // isThumbnail false.
                        if (jpgFiles != null && jpgFiles.length > 0) {
                            ebookInfo.isThumbnail = true;
                            ebookInfo.thumbnailDirPath = thumbnailDir.getAbsolutePath();
                        }
                    }

                    File pdsDir = new File(contentsRootDir, "pds");
                    if (pdsDir.exists()) {
                        for (File pdsFile : pdsDir.listFiles()) {
                            // The name match ignores case. If several names match, the last one
                            // listed wins.
                            if (pdsFile.getName().equalsIgnoreCase("pds.pdf")) {
                                ebookInfo.pdsFilePath = pdsFile.getAbsolutePath();
                            }
                        }
                    }

                    // Resolved with the same three rules as the ebook path, and left null when the
                    // key is absent.
                    String lessonFilePath = subjectObj.optString("funnylesson");
                    if (!lessonFilePath.isEmpty()) {
                        // Path에 "./" 로 시작하는 경우가 있으므로 처리해줌
                        if (lessonFilePath.startsWith("./")) {
                            ebookInfo.lessonFilePath = AppConfig.DEFAULT_CONTENTS_DIR + lessonFilePath.substring(1);
                        } else if (lessonFilePath.startsWith("/")) {
                            ebookInfo.lessonFilePath = AppConfig.DEFAULT_CONTENTS_DIR + lessonFilePath;
                        } else {
                            ebookInfo.lessonFilePath = AppConfig.DEFAULT_CONTENTS_DIR + "/" + lessonFilePath;
                        }
                    }
                    // Only "N" or "n" turns the quick menu off. A missing key gives "", which
                    // keeps the default of false.
                    if (subjectObj.optString("quickmenu").equalsIgnoreCase("N")) {
                        ebookInfo.noQuickMenu = true;
                    }

                    String gotoPopupFilePath = subjectObj.optString("gotopopup");
                    if (!gotoPopupFilePath.isEmpty()) {
                        // Path에 "./" 로 시작하는 경우가 있으므로 처리해줌, "/"로 시작하면 그대로 사용
                        if (gotoPopupFilePath.startsWith("./")) {
                            gotoPopupFilePath = AppConfig.DEFAULT_CONTENTS_DIR + gotoPopupFilePath.substring(1);
                        } else if (!gotoPopupFilePath.startsWith("/")) {
                            gotoPopupFilePath = AppConfig.DEFAULT_CONTENTS_DIR + "/" + gotoPopupFilePath;
                        }

                        ebookInfo.gotoPopup = gotoPopupFilePath;
                    }

                }

            } catch (JSONException e) {
                // The error is only printed, and entries after the failing one are not loaded.
                e.printStackTrace();
            }
        }
    }

    /**
     * A miss forces a full re-read of the file, even when the map is already full. If the path is
     * still unknown, the method returns a fresh Ebook with only 파일 set and does not store it, so
     * each call for that path gets a new object. filePath must match the resolved form exactly to
     * hit an entry.
     */
    public static Ebook getEbookInfo(String filePath) {
        if (ebookMap.isEmpty()) {
            loadConfig();
        }

        Ebook ebookInfo = ebookMap.get(filePath);

        if (ebookInfo == null) {
            loadConfig();
            ebookInfo = ebookMap.get(filePath);

            if (ebookInfo == null) {
                ebookInfo = new Ebook();
                ebookInfo.파일 = filePath;
            }
        }

        return ebookInfo;
    }
}
