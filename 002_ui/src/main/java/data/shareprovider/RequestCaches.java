/*
 * Defines the authority, content URI, MIME type strings and column names that
 * RequestCacheContentProvider and its clients use for the RequestCache table.
 */
package data.shareprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class RequestCaches {
	public static final String AUTHORITY = "data.shareprovider.requestcaches";
    private RequestCaches()
    {
    }

    public static final class RequestCache implements BaseColumns
    {
    	private RequestCache()
        {
        }
    	//用Uri封装了ContentProvider的Authority和path，组成了ContentProvider访问的入口。
    	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/requestcache");
    	
    	//下列的内容是Table name,Table列名.主键是SysID,固定的.
    	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.shareprovider.requestcaches";
   		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.shareprovider.requestcaches";
        /**
         * Constant names and stored column names differ in case; RequestURL, for example, holds
         * "RequestUrl", and SQL uses the string value.
         */
        public static final String RequestXML = "RequestXml";
        public static final String RequestURL = "RequestUrl";
        public static final String FileURL = "FileUrl";
        public static final String OssFileUrl = "OssFileUrl";
        public static final String IsDelFile = "IsDelFile";
        public static final String CreateDate = "CreateDate";
    }
}
