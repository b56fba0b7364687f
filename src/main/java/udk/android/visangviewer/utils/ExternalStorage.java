/*
 * Resolves app-specific storage folders, creating them on demand, and names files by MD5 hashes so
 * the same input maps to the same file each time. Board and HTML folders live in the external
 * files directory, falling back to the cache directory. Thumbnails live in the cache, which clean
 * wipes.
 */
package udk.android.visangviewer.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalStorage {

    /**
     * Null unless external storage is mounted.
     */
    public static File getRootDir(Context context) {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            return context.getExternalFilesDir( null );
        }
        return null;
    }
    public static File getExternalDir(Context context) {
        // Falls back to the cache dir when the files dir cannot be created
        File externalDir = context.getExternalFilesDir( null );
        if (externalDir == null || !externalDir.exists()) {
            if (externalDir == null || !externalDir.mkdirs())
                externalDir = getCacheDir( context );
        }
        return externalDir;
    }
    public static File getInternalDir(Context context) {
        return context.getFilesDir();
    }
    /**
     * Prefers the external cache and falls back to the internal one.
     */
    public static File getCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null)
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
    public static File getTempThumbDir(Context context) {
        File thumbDir = new File(getCacheDir(context), "thumb");
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
        return thumbDir;
    }

    /**
     * The key is the path plus "," plus the page, so each page of each document gets its own file;
     * a null page hashes as ",null".
     */
    public static String getThumbnailPath(Context context, String fullPath, Integer page ) {
        String hash = CryptUtil.makeMd5Hash( fullPath + "," + page);
        File thumbFile = new File(getTempThumbDir(context), hash);
        return thumbFile.getAbsolutePath();
    }

    public static File getBoardDir(Context context) {
        File boardDir = new File(getExternalDir(context), "board");
        if (!boardDir.exists()) {
            boardDir.mkdirs();
        }
        return boardDir;
    }

    public static File getBoardDir(Context context, String code) {
        File boardDir = new File(getBoardDir(context), code);
        if (!boardDir.exists()) {
            boardDir.mkdirs();
        }
        return boardDir;
    }

    /**
     * Hashing the code yields a subfolder name of hex digits whatever characters the code holds.
     */
    public static String getBoardFilePath(Context context, String code, String filename) {
        String hash = CryptUtil.makeMd5Hash( code );
        File boardFile = new File(getBoardDir(context, hash), filename);
        return boardFile.getAbsolutePath();
    }

    public static File getHtmlDir(Context context) {
        File htmlDir = new File(getExternalDir(context), "html");
        if (!htmlDir.exists()) {
            htmlDir.mkdirs();
        }
        return htmlDir;
    }

    /**
     * Repeat copies of one source go to the same folder, and files already there are overwritten
     * only when the source copy is larger.
     */
    public static File copyHtmlFile(Context context, File src) {

        String hash = CryptUtil.makeMd5Hash( src.getAbsolutePath() );
        File desc = new File( getHtmlDir(context), hash);
        FileUtil.copyDirectory( src, desc );
        return desc;
    }

    /**
     * The cache folder itself is deleted too; the next getCacheDir call recreates it.
     */
    public static void clean( Context context ) {

        File cacheDir = getCacheDir(context);
        if( cacheDir.exists() ) {
            FileUtil.deleteFileWithSub( cacheDir );
        }
    }
}
