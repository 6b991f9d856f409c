package data.shareprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import data.database.CitysDBUtil;

/**
 * Read-only access to the local Citys table under the Citys contract, for the forum app, which
 * looks cities up by Id or Areaname (columns Id, Areaname, Shortname, Lng, Lat).
 */
public class CitysContentProvider extends ContentProvider
{
	private static final UriMatcher Urimatcher;
	private static final int CITY = 1;

	static
	{
		Urimatcher = new UriMatcher(UriMatcher.NO_MATCH);
		Urimatcher.addURI(Citys.AUTHORITY, "city", CITY);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (Urimatcher.match(uri) != CITY)
			throw new IllegalArgumentException("this is Unknown Uri：" + uri);
		SQLiteDatabase sqlitedb = CitysDBUtil.getInstance(getContext()).getReadableDatabase();
		return sqlitedb.query(CitysDBUtil.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri)
	{
		return Citys.City.CONTENT_TYPE;
	}

	// The city table is filled by InitDateActivity only; other apps may not change it.
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("read only: " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("read only: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("read only: " + uri);
	}
}
