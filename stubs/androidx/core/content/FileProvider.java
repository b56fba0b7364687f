/*
 * Stand-in for androidx.core's FileProvider, which no registry here serves: a real ContentProvider
 * that shares files under the roots listed in its "android.support.FILE_PROVIDER_PATHS" xml
 * meta-data (files-path, cache-path, external-path, external-files-path, external-cache-path) as
 * content://<authority>/<root name>/<relative path>. getUriForFile maps a file to such a Uri;
 * openFile, query and getType serve it back. Written from the project's callers and the manifest.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves files from the directories named in the provider's xml meta-data as content Uris, and
 * maps such Uris back to files. getUriForFile turns a file into a Uri, and openFile, query,
 * getType and delete resolve a Uri back to a file through fileForUri. Both directions use the root
 * map that getRoots builds. A file that resolves to a path outside its root is rejected.
 */
public class FileProvider extends ContentProvider {

    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";

    private ProviderInfo providerInfo;
    private String authority;
    /** This provider's roots (name -> canonical directory), read on first use. */
    private Map<String, File> roots;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Unlike androidx, which throws a SecurityException when the provider is exported or does
        // not grant Uri permissions, this stub does not check either flag.
        super.attachInfo(context, info);
        providerInfo = info;
        authority = info.authority;
        if (authority != null && authority.indexOf(';') >= 0) {
            authority = authority.substring(0, authority.indexOf(';'));
        }
    }

    /**
     * Returns content://authority/name/relative-path for a file under one of the roots configured
     * for the authority. Throws IllegalArgumentException when the file is under none of them.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        // The roots are parsed again on every call, whereas androidx caches the parsed roots for
        // each authority in a static map.
        Map<String, File> roots = getRoots(context, authority, null);
        File target;
        try {
            target = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve the canonical path of " + file);
        }
        String targetPath = target.getPath();

        // The deepest matching root wins.
        String bestName = null;
        String bestRoot = null;
        for (Map.Entry<String, File> entry : roots.entrySet()) {
            String rootPath = entry.getValue().getPath();
            if (isUnder(targetPath, rootPath)
                    && (bestRoot == null || rootPath.length() > bestRoot.length())) {
                bestName = entry.getKey();
                bestRoot = rootPath;
            }
        }
        if (bestName == null) {
            throw new IllegalArgumentException(
                    "Failed to find configured root that contains " + targetPath);
        }

        String relative;
        if (targetPath.length() == bestRoot.length()) {
            relative = "";
        } else if (bestRoot.endsWith("/")) {
            relative = targetPath.substring(bestRoot.length());
        } else {
            relative = targetPath.substring(bestRoot.length() + 1);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .encodedPath(Uri.encode(bestName) + "/" + Uri.encode(relative, "/"))
                .build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileForUri(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = fileForUri(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int n = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[n] = OpenableColumns.DISPLAY_NAME;
                values[n++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[n] = OpenableColumns.SIZE;
                values[n++] = file.length();
            }
        }
        String[] outColumns = new String[n];
        Object[] outValues = new Object[n];
        System.arraycopy(columns, 0, outColumns, 0, n);
        System.arraycopy(values, 0, outValues, 0, n);
        MatrixCursor cursor = new MatrixCursor(outColumns, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileForUri(uri);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileForUri(uri).delete() ? 1 : 0;
    }

    /** Maps content://authority/name/relative back to a file inside the named root. */
    private File fileForUri(Uri uri) {
        Map<String, File> map = roots(uri);
        String path = uri.getEncodedPath();
        if (path == null) {
            throw new IllegalArgumentException("No path in " + uri);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int slash = path.indexOf('/');
        String name = Uri.decode(slash < 0 ? path : path.substring(0, slash));
        String relative = slash < 0 ? "" : Uri.decode(path.substring(slash + 1));
        File root = map.get(name);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file;
        try {
            file = new File(root, relative).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!isUnder(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    private synchronized Map<String, File> roots(Uri uri) {
        if (roots == null) {
            roots = getRoots(getContext(), authority != null ? authority : uri.getAuthority(),
                    providerInfo);
        }
        return roots;
    }

    private static boolean isUnder(String path, String rootPath) {
        if (path.equals(rootPath)) {
            return true;
        }
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return path.startsWith(prefix);
    }

    /**
     * Reads the roots from the provider's xml meta-data. Not cached across calls: the app's
     * directories belong to the Context, which may change (e.g. between Robolectric tests).
     */
    private static Map<String, File> getRoots(Context context, String authority, ProviderInfo info) {
        PackageManager pm = context.getPackageManager();
        XmlResourceParser parser = null;
        if (info != null && info.metaData != null) {
            parser = info.loadXmlMetaData(pm, META_DATA_PATHS);
        }
        if (parser == null) {
            ProviderInfo resolved = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
            if (resolved == null) {
                throw new IllegalArgumentException(
                        "Couldn't find meta-data for provider with authority " + authority);
            }
            parser = resolved.loadXmlMetaData(pm, META_DATA_PATHS);
            if (parser == null && resolved.metaData != null) {
                int id = resolved.metaData.getInt(META_DATA_PATHS, 0);
                if (id != 0) {
                    parser = context.getResources().getXml(id);
                }
            }
        }
        if (parser == null) {
            throw new IllegalArgumentException(
                    "Missing " + META_DATA_PATHS + " meta-data for authority " + authority);
        }

        Map<String, File> roots = new LinkedHashMap<>();
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                File base = baseDir(context, tag);
                if (base == null || name == null) {
                    continue;
                }
                File dir = (path == null || path.isEmpty()) ? base : new File(base, path);
                roots.put(name, dir.getCanonicalFile());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_PATHS, e);
        } finally {
            parser.close();
        }
        return roots;
    }

    private static File baseDir(Context context, String tag) {
        switch (tag) {
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path": {
                File[] dirs = context.getExternalFilesDirs(null);
                return dirs != null && dirs.length > 0 ? dirs[0] : null;
            }
            case "external-cache-path": {
                File[] dirs = context.getExternalCacheDirs();
                return dirs != null && dirs.length > 0 ? dirs[0] : null;
            }
            default:
                // This stub ignores a root-path tag, whereas androidx maps it to the device root
                // directory.
                return null; // the <paths> element itself, or an unknown tag
        }
    }
}
