/*
 * Stand-in for the host system's media provider (authority "media"), used by the start screen and
 * the tests only; it is not in the app's manifest. Each query indexes the image files under
 * external storage into an in-memory table and answers from it; openFile opens one of those files
 * read-only.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class MediaProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {

		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_taken INTEGER, _data TEXT, mime_type TEXT)");
		return true;

	}

	// An item URI (…/images/media/ID) ends in its id.
	private static boolean isItem(Uri uri) {return TextUtils.isDigitsOnly(uri.getLastPathSegment());}

	private void index(File dir) {

		final File[] files = dir.listFiles();
		if (files == null) {return;}
		for (File f : files) {

			final String mime = URLConnection.guessContentTypeFromName(f.getName());
			if (f.isDirectory()) {index(f);} else if (mime != null && mime.startsWith("image/")) {

				final ContentValues v = new ContentValues();
				// Ids come from the paths, so a file keeps its id across queries.
				v.put("_id", f.getPath().hashCode() & 0x7fffffff);
				v.put("bucket_id", dir.getPath().hashCode());
				v.put("bucket_display_name", dir.getName());
				v.put("date_added", f.lastModified() / 1000);
				v.put("date_taken", f.lastModified());
				v.put("_data", f.getPath());
				v.put("mime_type", mime);
				db.insert("images", null, v);

			}

		}

	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// The table is emptied and rebuilt from the files on every query, so it holds exactly the
		// files present now, unlike the platform provider, which keeps a lasting index.
		db.delete("images", null, null);
		index(Environment.getExternalStorageDirectory());
		if (isItem(uri)) {

			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});

		}
		final Cursor c = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		// Reads the rows now, before another query replaces them.
		c.getCount();
		return c;

	}

	@Override
	public String getType(Uri uri) {

		if (!isItem(uri)) {return "vnd.android.cursor.dir/image";}
		final Cursor c = query(uri, new String[] {"mime_type"}, null, null, null);
		try {return c.moveToFirst() ? c.getString(0) : null;} finally {c.close();}

	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		final Cursor c = query(uri, new String[] {"_data"}, null, null, null);
		try {if (isItem(uri) && c.moveToFirst()) {return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);}} finally {c.close();}
		throw new FileNotFoundException(uri.toString());

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {throw new UnsupportedOperationException("read-only");}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {throw new UnsupportedOperationException("read-only");}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {throw new UnsupportedOperationException("read-only");}

}
