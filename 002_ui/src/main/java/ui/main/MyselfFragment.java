/*
 * Builds the personal-centre tab. onCreateView inflates main_myself, looks up the header texts,
 * panels and buttons, and attaches click handlers. Most handlers first call ifLogin, which checks
 * the SysID held in GlobalApp's AppConfig, and then either open their target screen or send the
 * user to LoginActivity. onStart and onResume repaint the message button icon from GlobalApp's
 * message flag. onResume also rebuilds the header through getUserInfo, so a login finished in
 * another activity shows when the user comes back. All state read here comes from the GlobalApp
 * singleton; the fragment itself keeps only view references.
 */
package ui.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.entity.EtpInfo;
import app.entity.PersonalInfo;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;

import data.database.EtpInfoDBUtil;
import data.database.IntelligenceDBUtil;
import data.database.PersonalInfoDBUtil;
import data.database.PhotoDBUtil;

import ui.mcenter.MyCenterActivity;
import ui.member.DynamicActivity;
import ui.member.EtppreviewActivity;
import ui.member.EvalListActivity;
import ui.member.PersonalpreviewActivity;
import ui.product.MyListActivity;

public class MyselfFragment extends Fragment {
	// 页面控件
	View vwLine;
	TextView tvSetting; // 系统设置
	TextView tvLogin_UserName; // 登录者姓名
	TextView tvLogin_MemberNo; // 登录会员号
	TextView tvShow_UserName;
	LinearLayout myself_Layout_wdpj; // 我的评价面板
	LinearLayout myself_Layout_wdzl; // 我的资料面板
	LinearLayout myself_Layout_wdcp; // 我的产品面板
	LinearLayout myself_Layout_wddt; // 我的动态面板
	LinearLayout myself_Layout_wdjf; // 我的积分面板
	LinearLayout myself_Layout_pyq; // 朋友圈面板
	LinearLayout myself_Layout_sjhy; // 升级会员面板
	
	Button btnMessage; // 消息
	Button btnFavorite; // 包含, 联系人与群组
	Button btnBrowse; // 最近浏览
	ImageView ivLogin_logo; // 商家logo

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself;
		// every findViewById below searches this tree, so main_myself must contain each id used
		// here.
		View convertView = inflater
				.inflate(R.layout.main_myself, container, false);

		vwLine = convertView.findViewById(R.id.vwLine);

		// 系统设置
		tvSetting = (TextView) convertView.findViewById(R.id.tvSetting);
		// 登录姓名
		tvLogin_UserName = (TextView) convertView
				.findViewById(R.id.tvLogin_UserName);
		// 登录会员号
		tvLogin_MemberNo = (TextView) convertView
				.findViewById(R.id.tvLogin_MemberNo);
		// 展示登录姓名
		tvShow_UserName = (TextView) convertView
				.findViewById(R.id.tvShow_UserName);
		
		// 事件监听
		tvSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						SettingActivity.class);
				startActivity(intent);
			}
		});

		// 我的评价面板
		myself_Layout_wdpj = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_wdpj);
		myself_Layout_wdpj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reviews list is keyed by the logged-in member's own SysID, sent as the
				// EtpSysID extra; when logged out the user goes to LoginActivity, and the click is
				// not repeated after returning.
				if (ifLogin()) {
					Intent intent = new Intent();
					intent.putExtra("EtpSysID", GlobalApp.getGlobalApp().GetAppConfig().getSysID());
					intent.setClass(v.getContext(), EvalListActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// 我的资料面板
		myself_Layout_wdzl = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_wdzl);
		myself_Layout_wdzl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SysID is read before the login check; when the user is logged out the value goes
				// unused.
				String mSysid = GlobalApp.getGlobalApp().GetAppConfig()
						.getSysID();
				if (ifLogin()) {
					String memberType = GlobalApp.getGlobalApp().GetAppConfig()
							.getMemberType(); // 商家:2 个人:1
					// Member type picks the profile store: "1" reads PersonalInfo, "2" reads
					// EtpInfo, and any other value, null included, matches neither branch, so the
					// click does nothing; equals is called on the literal, so a null type does not
					// throw.
					if ("1".equals(memberType)) { // 个人
						PersonalInfo personalInfo = PersonalInfoDBUtil
								.getInstance(getActivity()).get(mSysid);
						// Photos are attached only when a record exists; a null record is still
						// put into the intent, so PersonalpreviewActivity can receive a null
						// personalInfo extra.
						if (personalInfo != null)
							personalInfo.setPhotoList(PhotoDBUtil.getInstance(
									getActivity()).getList(mSysid));

						Intent intent = new Intent(v.getContext(),
								PersonalpreviewActivity.class);
						intent.putExtra("personalInfo", personalInfo);
						startActivity(intent);
					}
					if ("2".equals(memberType)) { // 商家
						EtpInfo etpInfo = EtpInfoDBUtil.getInstance(
								getActivity()).get(mSysid);
						// For a business, both the photo list and the intelligence list are loaded
						// from their own tables under the same SysID before the object is passed
						// on; a null record skips both and is sent as null.
						if (etpInfo != null) {
							etpInfo.setPhotoList(PhotoDBUtil.getInstance(
									getActivity()).getList(mSysid));
							etpInfo.setIntelligenceList(IntelligenceDBUtil
									.getInstance(getActivity()).getList(mSysid));
						}

						Intent intent = new Intent(v.getContext(),
								EtppreviewActivity.class);
						intent.putExtra("etpInfo", etpInfo);
						startActivity(intent);
					}
				} else {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		// 我的产品面板
		myself_Layout_wdcp = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_wdcp);
		myself_Layout_wdcp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifLogin()) {
					Intent intent = new Intent();
					intent.setClass(v.getContext(), MyListActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		// 我的动态面板
		myself_Layout_wddt = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_wddt);
		myself_Layout_wddt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifLogin()) {
					Intent intent = new Intent();
					intent.setClass(v.getContext(), DynamicActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		// 我的积分面板
		myself_Layout_wdjf = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_wdjf);
		myself_Layout_wdjf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other panels, this one opens through ForumHelper with no ifLogin
				// check, so it runs the same way when logged out.
				ForumHelper.OpenMyShop(v.getContext());
			}
		});

		// 升级会员面板
		myself_Layout_sjhy = (LinearLayout) convertView
				.findViewById(R.id.myself_Layout_sjhy);
		myself_Layout_sjhy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same gate as the other panels: MyCenterActivity only with a non-empty SysID,
				// otherwise LoginActivity.
				if (ifLogin()) {
					Intent intent = new Intent();
					intent.setClass(v.getContext(), MyCenterActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// 消息
		btnMessage = (Button)convertView.findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three buttons in the header row (message, favourites, recent browsing) all
				// open through ForumHelper with the view's context, each behind the same login
				// gate.
				if (ifLogin()) {
					ForumHelper.OpenMyMessage(v.getContext());
				} else {
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// 联系人
		btnFavorite = (Button)convertView.findViewById(R.id.btnFavorite);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifLogin()) {
					ForumHelper.OpenMyFavorite(v.getContext());
				} else {
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// 最近浏览
		btnBrowse = (Button)convertView.findViewById(R.id.btnBrowse);
		btnBrowse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ifLogin()) {
					ForumHelper.OpenMyBrowse(v.getContext());
				} else {
					Intent intent = new Intent(v.getContext(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		
		//图标
		ivLogin_logo = (ImageView)convertView.findViewById(R.id.ivLogin_logo);
		ivLogin_logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}

	@Override
	public void onStart() {
		super.onStart();
		initForumState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// onStart has already set the icon; onResume sets it again and also refreshes the header,
		// so both follow the current GlobalApp state each time the fragment becomes visible.
		initForumState();
		getUserInfo();
	}

	/* 论坛需要的初始化 */
	public void initForumState() {
		GlobalApp gApp = GlobalApp.getGlobalApp();

		// true selects the img_myself_zjlx_new drawable and false the plain img_myself_zjlx;
		// either way the icon is placed above the button text.
		if (gApp.getMessage()) {
			Drawable drawableMyselfZjlx = this.getResources().getDrawable(
					R.drawable.img_myself_zjlx_new);
			// setCompoundDrawables draws with the drawable's own bounds, which a freshly loaded
			// drawable does not have, so the bounds are set to its minimum size first; without
			// this step the icon would not show.
			drawableMyselfZjlx.setBounds(0, 0, drawableMyselfZjlx
					.getMinimumWidth(), drawableMyselfZjlx.getMinimumHeight());
			btnMessage.setCompoundDrawables(null, drawableMyselfZjlx, null, null);
		} else {
			Drawable drawableMyselfZjlx = this.getResources().getDrawable(
					R.drawable.img_myself_zjlx);
			drawableMyselfZjlx.setBounds(0, 0, drawableMyselfZjlx
					.getMinimumWidth(), drawableMyselfZjlx.getMinimumHeight());
			btnMessage.setCompoundDrawables(null, drawableMyselfZjlx, null, null);
		}
	}

	/* 获取用户信息 */
	private void getUserInfo() {
		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		// Logged out: only the tappable name text shows and it leads to LoginActivity. Logged in:
		// member number, user name and the divider show instead.
		if (!ifLogin()) { // 如果不是登录状态
			tvLogin_UserName.setVisibility(View.VISIBLE);
			// 点击姓名
			tvLogin_UserName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(),
							LoginActivity.class);
					startActivity(intent);
				}
			});

			tvLogin_MemberNo.setVisibility(View.GONE); // 会员号
			tvShow_UserName.setVisibility(View.GONE); // 展示用户名
			vwLine.setVisibility(View.GONE); // 分割线
		} else {
			tvLogin_UserName.setVisibility(View.GONE);

			tvLogin_MemberNo.setVisibility(View.VISIBLE);
			// The member number is appended to the str_888888 prefix string exactly as AppConfig
			// returns it.
			tvLogin_MemberNo.setText(getString(R.string.str_888888) + appcon.getMemberNo());

			tvShow_UserName.setVisibility(View.VISIBLE);
			tvShow_UserName.setText(appcon.getUserName());
			
			vwLine.setVisibility(View.VISIBLE);
		}
	}

	/* 判断是否登录 */
	private boolean ifLogin() {
		AppConfig appcon = GlobalApp.getGlobalApp().GetAppConfig();
		// Logged in means the AppConfig SysID is not empty; every gated click and getUserInfo rely
		// on this one test, so an empty SysID makes the whole fragment treat the user as logged
		// out.
		return (!appcon.getSysID().equals("")) ? true : false;
	}
}
