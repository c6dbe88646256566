/*
 * Maps files under the cache folders named in the paths XML to content URIs and back, and serves
 * them read-only. getUriForFile and fileFor both get folder names from roots, which parses the XML
 * again on every call. A URI's first segment is the folder name and the rest is the path inside
 * that folder. openFile, getType and query answer for such URIs, while insert, update and delete
 * always throw.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stands for androidx's FileProvider, which is not served here: it shares, read-only, the files
 * under the folders that the provider's android.support.FILE_PROVIDER_PATHS meta-data names, as
 * content://<authority>/<name>/<path>. Only cache-path entries are read, the kind the app declares.
 */
public class BaseProvider extends ContentProvider {
    /**
     * Canonical paths on both sides make symbolic links and ".." compare as the real folders. A
     * file equal to a root itself fails the "/" test and is not shared.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        // Roots are tried in XML order, and the first folder that contains the file gives the URI.
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = canonical(root.getValue());
            if (path.startsWith(rootPath + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(root.getKey()) + "/" + Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    /** Name to folder, from the cache-path entries of the paths XML. */
    private static Map<String, File> roots(Context context, String authority) {
        PackageManager manager = context.getPackageManager();
        // info is null when no provider is registered for the authority, and that case ends in the
        // missing meta-data error below.
        ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        Map<String, File> roots = new LinkedHashMap<>();
        XmlResourceParser xml = info == null ? null : info.loadXmlMetaData(manager, "android.support.FILE_PROVIDER_PATHS");
        if (xml == null) {
            throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data for " + authority);
        }
        try {
            for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
                if (type == XmlPullParser.START_TAG && "cache-path".equals(xml.getName())) {
                    // A later entry with the same name replaces an earlier one. A cache-path
                    // without a path attribute makes the File constructor throw, which the catch
                    // turns into the parse error.
                    roots.put(xml.getAttributeValue(null, "name"), new File(context.getCacheDir(), xml.getAttributeValue(null, "path")));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
        } finally {
            // The parser is closed whether parsing succeeded or failed.
            xml.close();
        }
        return roots;
    }

    private static String canonical(File file) {
        try {
            // Resolves ".." and symbolic links, and turns an I/O failure into an unchecked
            // IllegalArgumentException.
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Fewer than two segments leaves no file after the folder name, and an unknown folder name
        // gives null. Both cases end in FileNotFoundException.
        File root = segments.size() < 2 ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root != null) {
            // The path segments are already decoded, so joining them rebuilds the relative path
            // inside the root.
            File file = new File(root, String.join("/", segments.subList(1, segments.size())));
            // A path that climbs out of its folder ("..") names no shared file.
            if (canonical(file).startsWith(canonical(root) + "/")) {
                return file;
            }
        }
        throw new FileNotFoundException("No shared file for " + uri);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare, because roots are read on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // looked up.
        if (!"r".equals(mode)) {
            throw new IllegalArgumentException("Read-only: " + mode);
        }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // A path ending in .apk gets the package-archive type, and anything else is generic
        // binary.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    /** Display name and size, the columns a receiving app asks an opened file for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // An unknown or escaping URI answers with no cursor instead of an exception.
            return null;
        }
        // A null projection gets both columns, and any other requested column gets a null value.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            // Example: for a 2048-byte file a.apk and a null projection, the single row is
            // ("a.apk", 2048).
            row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
                    : OpenableColumns.SIZE.equals(column) ? (Object) file.length() : null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, updates and deletes all throw, so the shared files can only be read.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
