/*
 * Binds grid cells that let the user pick images from one folder, up to maxPicCount (3 unless
 * changed through setMaxPicCount). Picks are kept as full paths, dirPath + "/" + name, in a static
 * list shared by every instance, so they outlive any one adapter or folder. Each tap toggles one
 * item and reports the new count to the hosting ImageLoaderActivity.
 */
package com.zaldevel.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldevel.commutils.R;

import java.util.LinkedList;
import java.util.List;

public class ImageLoaderQYZPAdapter extends CommonAdapter<String> {
	/**
	 * 用户选择的图片
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	/**
	 * 文件夹路径
	 */
	private String mDirPath;
	
	/**
	 * 最多选择的图片个数
	 */
	private int maxPicCount=3;

	public ImageLoaderQYZPAdapter(Context context, List<String> mDatas,
			int itemLayoutId, String dirPath) {
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;

	}
	/**
	 * 设置需要选择图片的个数
	 * @param maxPicCount
	 */
	public void setMaxPicCount(int maxPicCount){
		this.maxPicCount=maxPicCount;
	}

	@Override
	public void convert(final ViewHolder helper, final String item) {
		// 设置no_pictures
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		// 设置no_selected
		helper.setImageResource(R.id.id_item_select,
				R.drawable.picture_unselected);
		// 设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);
		
		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);

		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener() {
			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v) {
				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item)) {
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				} else
				// 未选择该图片
				{
					// 控制最多选中几张图片，默认3张
					if (mSelectedImage.size() >= maxPicCount) {
						Toast.makeText(mContext,
								"最多只能选择" + maxPicCount + "张", Toast.LENGTH_SHORT)
								.show();
					} else {
						mSelectedImage.add(mDirPath + "/" + item);
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color
								.parseColor("#77000000"));
					}
				}
				((ImageLoaderActivity) mContext).setEnterText(mSelectedImage
						.size());

			}
		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item)) {
			// Restores the darkened, marked look for a path picked earlier, including picks made
			// in another folder or another adapter.
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}

}
