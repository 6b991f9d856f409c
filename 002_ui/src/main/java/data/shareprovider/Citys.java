/*
 * Holds the authority, content URI, MIME type strings and column names used to address city
 * records through a content provider.
 */
package data.shareprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Citys {
	public static final String AUTHORITY = "data.shareprovider.citys";
    private Citys()
    {
    }

    public static final class City implements BaseColumns
    {
    	private City()
        {
        }
    	//用Uri封装了ContentProvider的Authority和path(City的Id)，组成了ContentProvider访问的入口。
    	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/city");
    	
    	//下列的内容是Table name,Table列名.主键是_ID,固定的.
    	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shareprovider.citys";
   		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shareprovider.citys";
        /**
         * These column names sit beside the _ID inherited from BaseColumns.
         */
        public static final String Id = "Id";
        public static final String Shortname = "Shortname";
        public static final String Areaname = "Areaname";
    }
}
