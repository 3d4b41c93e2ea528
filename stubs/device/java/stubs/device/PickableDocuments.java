// Stand-in for the device's documents provider under Robolectric (the phone's Downloads, as the system file picker hands
// out what the user picks from ACTION_GET_CONTENT / OPEN_DOCUMENT): content://stubs.device.documents/<name> answers the
// openable columns (display name, size) and serves the file's bytes.
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

public class PickableDocuments extends ContentProvider {

	public static final String AUTHORITY = "stubs.device.documents";
	private static final Map<String, File> FILES = new HashMap<>();

	/** Puts a file on the device (installing the provider in this test's process) and gives its content Uri. */
	public static Uri put(String name, byte[] bytes) throws IOException {
		if (!FILES.containsKey(name)) {
			File file = Files.createTempFile("picked", null).toFile();
			file.deleteOnExit();
			FILES.put(name, file);
		}
		Files.write(FILES.get(name).toPath(), bytes);
		Robolectric.setupContentProvider(PickableDocuments.class, AUTHORITY);
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = FILES.get(uri.getLastPathSegment());
		String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(columns);
		if (file != null) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment()
						: columns[i].equals(OpenableColumns.SIZE) ? (Object) file.length() : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = FILES.get(uri.getLastPathSegment());
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike a device's documents provider, which reports each document's
		// MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
