package data.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.jzplatform.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * One dynamic per row: thumbnail, title and date. Two map shapes are shown:
 * the member search screens' (DynamicID, MTitle, Date, PhotoPath = local path without the "s"
 * thumbnail suffix) in layout item_search_dyn, and DynamicListActivity's (MSysID, RelateType,
 * RelateID, MTitle, Date, PhotoPath = OSS key) in item_app_dyn, whose thumbnail is the key plus "s"
 * under the common directory when RelateType is "1" or "2".
 */
public class SearchDynamicAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, String>> mData;

    public SearchDynamicAdapter(Context context, List<Map<String, String>> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mData != null && mData.size() > position ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).containsKey("RelateType") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> map = mData.get(position);
        boolean appShape = map.containsKey("RelateType");
        if (convertView == null)
            convertView = mInflater.inflate(appShape ? R.layout.item_app_dyn : R.layout.item_search_dyn, parent, false);
        ImageView ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);

        String thumb = "";
        String photo = map.get("PhotoPath");
        if (photo != null && !"".equals(photo)) {
            if (!appShape) {
                thumb = photo + "s";
            } else if ("1".equals(map.get("RelateType")) || "2".equals(map.get("RelateType"))) {
                thumb = BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "") + photo + "s";
            }
        }
        // The thumbnail is downloaded by the screen; until it is there a placeholder shows.
        if (!"".equals(thumb) && new File(thumb).exists()) {
            ivPic.setImageURI(Uri.parse(thumb));
        } else {
            ivPic.setImageResource(R.drawable.pictures_no);
        }
        tvName.setText(map.get("MTitle"));
        tvDate.setText(map.get("Date"));
        return convertView;
    }
}
