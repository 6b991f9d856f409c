/*
 * Reads and writes three home-page display flags in the app's default SharedPreferences.
 * getSetConfig builds a new SetConfig snapshot on each call, and the three setters each commit a
 * single key synchronously. A snapshot taken earlier does not see later writes, and changing a
 * SetConfig's own setters does not persist anything. Every method depends on
 * GlobalApp.getGlobalApp() already being set by GlobalApp.onCreate.
 */
package app.calverio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 论坛配置信息
 * 
 */
public class ForumConfig {
	private static final String Share_SetConfig_IfShowImage = "Map_Share_SetConfig_IfShowImage";// 首页是否显示图片
	private static final String Share_SetConfig_IfShowSelf = "Map_Share_SetConfig_IfShowSelf";// 首页是否显示自己的内容
	private static final String Share_SetConfig_OrderbyAsc = "Map_Share_SetConfig_OrderbyAsc";// 首页是否按照升序排序

	/**
	 * Non-static inner class, so it can only be created through a ForumConfig instance, which
	 * getSetConfig does.
	 */
	public class SetConfig {
		private boolean IfShowImage; // 首页是否显示图片
		private boolean IfShowSelf; // 首页是否显示自己的内容
		private boolean OrderbyAsc; // 首页是否按照升序排序

		public boolean getIfShowImage() {
			return IfShowImage;
		}

		public void setIfShowImage(boolean value) {
			IfShowImage = value;
		}

		public boolean getIfShowSelf() {
			return IfShowSelf;
		}

		public void setIfShowSelf(boolean value) {
			IfShowSelf = value;
		}

		public boolean getOrderbyAsc() {
			return OrderbyAsc;
		}

		public void setOrderbyAsc(boolean value) {
			OrderbyAsc = value;
		}
	}

	/**
	 * ForumConfig keeps no fields, so each new instance reads and writes the same preference keys.
	 */
	public static ForumConfig getForumConfig() {
		return new ForumConfig();
	}

	// 获取设置信息
	public SetConfig getSetConfig() {
		// Missing keys take these defaults: images shown (true), own content hidden (false),
		// ascending order (true).
		SetConfig pConfig = new SetConfig();
		// 手机端缓存
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(GlobalApp.getGlobalApp());
		// 配置信息
		pConfig.setIfShowImage(share.getBoolean(Share_SetConfig_IfShowImage,
				true));
		pConfig.setIfShowSelf(share.getBoolean(Share_SetConfig_IfShowSelf,
				false));
		pConfig.setOrderbyAsc(share.getBoolean(Share_SetConfig_OrderbyAsc,
				true));
		return pConfig;
	}

	// 保存配置
	public void setIfShowImage(boolean value) {
		// 手机端缓存
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(GlobalApp.getGlobalApp());
		// 配置信息
		share.edit().putBoolean(Share_SetConfig_IfShowImage, value).commit();
	}

	/**
	 * Like setIfShowImage, this uses commit, which blocks until written, and its boolean result is
	 * ignored.
	 */
	public void setIfShowSelf(boolean value) {
		// 手机端缓存
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(GlobalApp.getGlobalApp());
		// 配置信息
		share.edit().putBoolean(Share_SetConfig_IfShowSelf, value).commit();
	}

	/**
	 * Writes only the ordering key; the other two flags keep their stored values.
	 */
	public void setOrderbyAsc(boolean value) {
		// 手机端缓存
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(GlobalApp.getGlobalApp());
		// 配置信息
		share.edit().putBoolean(Share_SetConfig_OrderbyAsc, value).commit();
	}
}
