/*
 * Stand-in for the phone's media store (MediaProvider), which Robolectric doesn't have: the
 * images and thumbnails tables behind content://media/external/images/..., kept in SQLite. As on
 * a phone, a row's bucket (album) follows the folder of its file, on insert and when _data is
 * updated, and the caller's selection is wrapped in parentheses, so "1=1) group by (bucket_id"
 * works. Register it with Phone.setUp().
 */
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1;
	private static final int IMAGE = 2;
	private static final int THUMBNAILS = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/images/media", IMAGES);
		MATCHER.addURI("media", "*/images/media/#", IMAGE);
		MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
		// A thumbnail URI with an id maps to the whole thumbnails table: query, update and delete
		// add no _id filter for it, whereas Android's media store limits such a URI to that one
		// row.
		MATCHER.addURI("media", "*/images/thumbnails/#", THUMBNAILS);
	}
	private static final Set<String> COLUMNS = new HashSet<String>(Arrays.asList("_data",
			"_display_name", "title", "description", "mime_type", "bucket_id", "bucket_display_name",
			"date_added", "date_modified", "date_taken", "_size", "width", "height", "orientation",
			"is_pending"));

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The tables live in an in-memory database, so rows last only as long as this provider
		// object; Android's media store keeps them in a database file.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT, bucket_id TEXT,"
				+ " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
				+ " date_taken INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
				+ " orientation INTEGER, is_pending INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table(uri));
		if (MATCHER.match(uri) == IMAGE)
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = columns(values);
		long now = System.currentTimeMillis() / 1000;
		if (!row.containsKey("date_added"))
			row.put("date_added", now);
		if (!row.containsKey("date_modified"))
			row.put("date_modified", now);
		long id = db.insert(table(uri), null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), columns(values), where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) != IMAGE)
			return "vnd.android.cursor.dir/image";
		String type = field(uri, "mime_type");
		return type != null ? type : "image/jpeg";
	}

	/**
	 * A row's picture file: read for thumbnails, written by MediaStore.Images.Media.insertImage,
	 * which inserts a row without a file (the file then goes to Pictures).
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != IMAGE)
			throw new FileNotFoundException(uri.toString());
		String data = field(uri, "_data");
		if (data == null) {
			File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
			dir.mkdirs();
			String name = field(uri, "_display_name");
			data = new File(dir, (name != null ? name : String.valueOf(ContentUris.parseId(uri)))
					+ ".jpg").getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put("_data", data);
			update(uri, values, null, null);
		}
		return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.parseMode(mode));
	}

	private String field(Uri uri, String column) {
		Cursor c = db.query("images", new String[] { column }, "_id=?",
				new String[] { String.valueOf(ContentUris.parseId(uri)) }, null, null, null);
		try {
			if (!c.moveToFirst())
				throw new IllegalArgumentException("no image " + uri);
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	private String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case IMAGES:
		case IMAGE:
			return "images";
		case THUMBNAILS:
			return "thumbnails";
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
	}

	private String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != IMAGE)
			return selection;
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null ? id : id + " AND (" + selection + ")";
	}

	/**
	 * The values the tables hold; a file's folder gives its bucket, its name the display name and
	 * title when they are missing.
	 */
	private ContentValues columns(ContentValues values) {
		ContentValues row = new ContentValues();
		for (String key : values.keySet()) {
			if (COLUMNS.contains(key) || "image_id".equals(key) || "kind".equals(key))
				row.put(key, values.getAsString(key));
		}
		String data = values.getAsString("_data");
		if (data != null) {
			File file = new File(data);
			File folder = file.getAbsoluteFile().getParentFile();
			row.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
			row.put("bucket_display_name", folder.getName());
			if (!row.containsKey("_display_name"))
				row.put("_display_name", file.getName());
			if (!row.containsKey("title")) {
				String name = file.getName();
				row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
			}
		}
		return row;
	}
}
