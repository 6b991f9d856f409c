/*
 * Shows and sends a one-to-one chat with the friend whose ID arrives in the "FriendID" extra, on
 * top of an EMChat conversation shown through ChatFriendListAdapter. onCreate resolves a display
 * name, wires the views, loads the conversation and then attaches the adapter. Text, picture,
 * voice, video and location sends all take one path: build an EMMessage addressed to FriendID, add
 * it to the conversation, save it through GlobalApp.hxSDKHelper, scroll the adapter to the last
 * row and set RESULT_OK. SDK events arrive only between onResume, which registers this listener,
 * and onStop, which removes it. A pull-down loads older pages from the local store.
 */
package ui.friend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.AppConfig;
import app.calverio.GlobalApp;
import app.calverio.GlobalConstants;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.HXSDKHelper;
import com.easemob.applib.IMBaseImageActivity;
import com.easemob.applib.VoicePlayClickListener;
import com.easemob.applib.ZhappHXSDKHelper;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseConstants;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.SerializableLocation;
import com.zaldevel.contact.ContactActivity;
import com.zaldevel.emoji.EmojiRelativeLayout;
import com.zaldevel.forum.R;
import com.zaldevel.locsdk.RBaiduLocHelper;
import com.zaldevel.medias.AudioRecordActivity;
import com.zaldevel.medias.VideoRecordActivity;

import data.adapter.ChatFriendListAdapter;
import data.database.ChatFriendDBUtil;
import data.database.FriendMessageDBUtil;
import data.database.MyFriendDBUtil;
import data.entity.ChatFriendORM;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 
 * @类: ChatFriendActivity
 * @描述: 发送聊天消息
 *
 */
public class ChatFriendActivity extends IMBaseImageActivity implements EMEventListener {

	PullToRefreshListView ChatFriendMessage;
	EditText edtContext;
	Button btnSend;
	TextView tvSendImage, tvSendVideo, tvSendContact, tvSendLocation;

	TextView tvUserName;
	TextView tvEmoji, tvVoice, tvAdd;
	LinearLayout layoutAdd, layoutSend;

	InputMethodManager manager;

	EMConversation conversation;
	ChatFriendListAdapter adapter;
	RBaiduLocHelper bdLocHelper;

	public String playMsgId;

	/**
	 * Created in initData. obj carries a list position as text. what == 1 puts that message back
	 * to CREATE status; any other value removes it from the conversation.
	 */
	public Handler delChatAdapter;

	String FriendID, FriendName;

	/**
	 * loadContent runs a page load only while this is false; each load sets it back to false.
	 */
	boolean isloading;
	/**
	 * Page size for loadMoreMsgFromDB. A page shorter than this means no older messages remain.
	 */
	final int pagesize = 20;
	/**
	 * Cleared once a page comes back short or empty. After that, a pull-down only closes the
	 * indicator.
	 */
	boolean haveMoreData = true;

	EmojiRelativeLayout emojilayout;

	TextView tvFriendInfo;

	/**
	 * Receives the server answer from getFriendName on the thread that created it in initData.
	 */
	Handler getfriendhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_chatfriend);
		manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		FriendID = getIntent().getStringExtra("FriendID");
		FriendName = getIntent().getStringExtra("FriendName");
		// The name comes from the intent, then the friend table, then the chat-friend table. It is
		// left empty only if all three are empty.
		if (CommFunClass.IsEmpty(FriendName)) {
			String getFriendName = MyFriendDBUtil.getInstance(getBaseContext()).getFriendName(FriendID);
			if (CommFunClass.IsEmpty(getFriendName)) {
				getFriendName = ChatFriendDBUtil.getInstance(getBaseContext()).getFriendName(FriendID);
				if (!CommFunClass.IsEmpty(getFriendName))
					FriendName = getFriendName;
			} else
				FriendName = getFriendName;
		}

		// initView must run before initData, because initData writes to tvUserName and its
		// handlers use the views.
		initView();
		initData();
		// fetched only now: its answer goes to getfriendhandler, which initData creates
		if (CommFunClass.IsEmpty(FriendName))
			getFriendName();
		else
			updateMessageName();
		// The conversation is loaded before the adapter is built. loadContent, the send methods
		// and delChatAdapter all use both.
		initConversation();
		initListViewCreation();

		bdLocHelper = new RBaiduLocHelper(ChatFriendActivity.this);
		bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
	}

	private void initView() {
		ChatFriendMessage = (PullToRefreshListView) findViewById(R.id.ChatFriendMessage);
		// A pull-down loads one older page on the UI thread, then FinishRefresh closes the
		// indicator. A pull-up only closes it.
		ChatFriendMessage.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadContent();
				new FinishRefresh().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new FinishRefresh().execute();
			}
		});

		layoutAdd = (LinearLayout) findViewById(R.id.layoutAdd);

		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvFriendInfo = (TextView) findViewById(R.id.tvFriendInfo);
		tvFriendInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatFriendActivity.this, ShowFriendActivity.class);
				intent.putExtra("FriendID", FriendID);
				intent.putExtra("FriendName", FriendName);
				startActivity(intent);
			}
		});

		tvEmoji = (TextView) findViewById(R.id.tvEmoji);
		tvVoice = (TextView) findViewById(R.id.tvVoice);
		tvAdd = (TextView) findViewById(R.id.tvAdd);

		layoutSend = (LinearLayout) findViewById(R.id.layoutSend);

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FormatText's result goes to sendText, which ignores empty content, so a blank
				// send adds no message.
				sendText(CommFunClass.FormatText(edtContext.getText().toString()));
				edtContext.setText("");
				emojilayout.hideEmojiView();
				hideKeyboard();
			}
		});

		edtContext = (EditText) findViewById(R.id.edtContext);
		edtContext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any typed text swaps the voice and add buttons for the send layout; clearing the
				// text swaps them back.
				if (s.length() != 0) {
					tvVoice.setVisibility(View.GONE);
					tvAdd.setVisibility(View.GONE);
					layoutSend.setVisibility(View.VISIBLE);
				} else {
					tvVoice.setVisibility(View.VISIBLE);
					tvAdd.setVisibility(View.VISIBLE);
					layoutSend.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		tvEmoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emojilayout.showOtherEmojiView();
				layoutAdd.setVisibility(View.GONE);
			}
		});

		tvAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the attachment panel. Opening it closes the emoji view so only one panel
				// shows.
				if (layoutAdd.getVisibility() == View.VISIBLE) {
					layoutAdd.setVisibility(View.GONE);
				} else {
					emojilayout.hideEmojiView();
					layoutAdd.setVisibility(View.VISIBLE);
				}

				hideKeyboard();
			}
		});

		emojilayout = (EmojiRelativeLayout) findViewById(com.zaldevel.ewm.R.id.ERelativeLayout);
		// Needs layoutAdd from the lookup above and edtContext already set up. The emoji clicks
		// and btnSend use emojilayout, so it must be set before any click.
		emojilayout.initEnojiView(edtContext, layoutAdd);

		tvVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutAdd.setVisibility(View.GONE);
				// The recording returns through onActivityResult under Activity_Result_Audio. 60
				// and the target folder are passed through unchanged.
				AudioRecordActivity.OpenAudio(ChatFriendActivity.this, 60, GlobalApp.SDcardCommDir + "/"
						+ "friend/msgs");
			}
		});

		tvSendImage = (TextView) findViewById(R.id.tvSendImage);
		tvSendImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutAdd.setVisibility(View.GONE);
				// The two request codes send the result to onTackPhotoSuccess for a camera shot or
				// onPickPhotoSuccess for a gallery pick.
				SelectPhoto(GlobalConstants.Activity_Result_SelectPic_Tack_FriendMessage, GlobalConstants.Activity_Result_SelectPic_Pick_FriendMessage, 6);
			}
		});

		tvSendVideo = (TextView) findViewById(R.id.tvSendVideo);
		tvSendVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutAdd.setVisibility(View.GONE);
				// The recording returns through onActivityResult under Activity_Result_Video.
				VideoRecordActivity.OpenVideo(ChatFriendActivity.this, 10, GlobalApp.SDcardCommDir + "/" + "friend/msgs");
			}
		});

		tvSendContact = (TextView) findViewById(R.id.tvSendContact);
		tvSendContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutAdd.setVisibility(View.GONE);
				// The chosen contacts return through onActivityResult under
				// Activity_Result_Contact.
				ContactActivity.OpenContact(ChatFriendActivity.this, 5, null);
			}
		});

		tvSendLocation = (TextView) findViewById(R.id.tvSendLocation);
		tvSendLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The helper is re-initialised, but the send uses the location already cached in
				// GlobalApp. An empty address or "未知地址" shows a toast and sends nothing.
				bdLocHelper.init(GlobalApp.getGlobalApp().getLocatiionData);
				GlobalApp gApp = GlobalApp.getGlobalApp();
				SerializableLocation sLoc = gApp.currentLocation;
				if (CommFunClass.IsEmpty(sLoc.getAddress()) || sLoc.getAddress().equals("未知地址")) {
					CommFunClass.showLongToast("获取位置信息失败！");
				} else
					sendLocation(sLoc.getLatitude(), sLoc.getLongitude(), sLoc.getAddress());

				layoutAdd.setVisibility(View.GONE);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private void initData() {
		tvUserName.setText(FriendName);

		delChatAdapter = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// A non-numeric obj or a bad position throws, and the catch below drops the
					// request with no message.
					int iPosition = Integer.parseInt(msg.obj.toString());
					if (msg.what == 1) {
						EMMessage emMsg = conversation.getMessage(iPosition);
						emMsg.status = EMMessage.Status.CREATE;
						adapter.refreshSeekTo(iPosition);
					} else {
						EMMessage deleteMsg = adapter.getItem(iPosition);
						conversation.removeMessage(deleteMsg.getMsgId());
						// After a delete, the list seeks to the row above the removed one.
						adapter.refreshSeekTo(iPosition - 1);
					}
				} catch (Exception e) {
				}
			}
		};

		getfriendhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Object obj = msg.obj;
				// The answer is expected as "id#name". For example "42#abc" stores friend 42 with
				// short name "abc" and shows "abc". Null, empty or "noFriendName" changes nothing.
				if (obj == null || obj.toString().equals("noFriendName") || obj.toString().equals(""))
					return;

				String[] slValue = obj.toString().split("#");
				ChatFriendORM dataORM = new ChatFriendORM();
				dataORM.setFriendID(Integer.parseInt(slValue[0]));
				dataORM.setShortName(slValue[1]);
				// Database writes lock on GlobalApp.hxSDKHelper, the same lock updateMessageName
				// uses.
				synchronized (GlobalApp.hxSDKHelper) {
					ChatFriendDBUtil.getInstance(getBaseContext()).updateFriend(dataORM);
				}
				FriendName = slValue[1];
				tvUserName.setText(FriendName);
				updateMessageName();
			}
		};
	}

	/** The stored messages with this friend take the name shown here, so the chat list has one row under it. */
	private void updateMessageName() {
		synchronized (GlobalApp.hxSDKHelper) {
			FriendMessageDBUtil.getInstance(getBaseContext()).updateFriendName(
					GlobalApp.getGlobalApp().GetAppConfig().getSysID(), FriendID, FriendName);
		}
	}

	protected void initConversation() {
		conversation = EMChatManager.getInstance().getConversationByType(FriendID,
				EMConversation.EMConversationType.Chat);
		conversation.markAllMessagesAsRead();
		int count = 0;
		List<EMMessage> msgs = conversation.getAllMessages();
		if (msgs != null) {
			count = msgs.size();
		}
		// Tops up from the database only when memory holds fewer than the stored total and fewer
		// than 20. For example, 3 in memory of 50 stored loads 20 older than the first. With none
		// in memory, msgId stays null.
		if (count < conversation.getAllMsgCount() && count < 20) {
			String msgId = null;
			if (msgs != null && msgs.size() > 0) {
				msgId = msgs.get(0).getMsgId();
			}
			conversation.loadMoreMsgFromDB(msgId, 20);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	protected void initListViewCreation() {
		adapter = new ChatFriendListAdapter(ChatFriendActivity.this, FriendID);
		ChatFriendMessage.setAdapter(adapter);
		adapter.refreshSelectLast();

		// Any touch on the list closes the keyboard. Returning false lets the list still scroll
		// and click.
		ChatFriendMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
	}

	private void hideKeyboard() {
		// Hides the keyboard only when the window isn't already in hidden mode and some view has
		// focus, since a window token is needed.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void loadContent() {
		if (!isloading && haveMoreData) {
			List<EMMessage> messages = null;
			try {
				// Item 0 is the oldest row shown, so the page ends just before it. An empty list
				// throws here, and the catch closes the indicator and returns.
				messages = conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), pagesize);
			} catch (Exception e1) {
				ChatFriendMessage.setRefreshing(false);
				return;
			}

			// For example, 20 returned keeps haveMoreData; 7 returned clears it. The seek to row
			// size − 1 keeps the former top row just below the view.
			if (messages.size() > 0) {
				adapter.notifyDataSetChanged();
				adapter.refreshSeekTo(messages.size() - 1);
				if (messages.size() != pagesize)
					haveMoreData = false;
			} else
				haveMoreData = false;

			isloading = false;
		}

		ChatFriendMessage.setRefreshing(false);
	}

	@Override
	public void onPickPhotoSuccess(List<String> getImageList, int requestCode) {
		super.onPickPhotoSuccess(getImageList, requestCode);
		switch (requestCode) {
		case GlobalConstants.Activity_Result_SelectPic_Pick_FriendMessage:
			try {
				if (getImageList != null && getImageList.size() > 0) {
					// Each picked path becomes its own image message. An exception stops the
					// remaining paths.
					for (int i = 0; i < getImageList.size(); i++) {
						sendPicture(getImageList.get(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTackPhotoSuccess(String getImage, int requestCode) {
		super.onTackPhotoSuccess(getImage, requestCode);
		switch (requestCode) {
		case GlobalConstants.Activity_Result_SelectPic_Tack_FriendMessage:
			// A camera shot is a single path, sent as one image message.
			sendPicture(getImage);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Results other than RESULT_OK never reach super. Any exception here is reported with
			// a toast, and a bad result adds nothing.
			if (resultCode == RESULT_OK) {
				if (requestCode == BaseConstants.Activity_Result_Video) {
					String VideoPath = data.getStringExtra("VideoPath");
					// The thumbnail path is the video path with "mp4_" swapped for "jpg_". The
					// frame is saved there before sendVideo reads it. A missing length becomes 0.
					String VideoImage = VideoPath.replace("mp4_", "jpg_");
					BitmapUtil.saveBitmap(BitmapUtil.getVideoThumbnail(VideoPath), VideoImage);
					int VideoLen = data.getIntExtra("VideoLen", 0);
					sendVideo(VideoPath, VideoImage, VideoLen);
				} else if (requestCode == BaseConstants.Activity_Result_Audio) {
					String AudioPath = data.getStringExtra("AudioPath");
					int AudioLen = data.getIntExtra("AudioLen", 0);
					sendAudio(AudioPath, AudioLen);
				} else if (requestCode == BaseConstants.Activity_Result_Contact) {
					String getReturn = "";
					String getChooseValue = data.getStringExtra("chooseValue");
					if (!CommFunClass.IsEmpty(getChooseValue)) {
						// chooseValue looks like "name,phone;name,phone". Each pair becomes
						// "[姓名]name" and "[电话]phone" lines, added after a space to any draft text
						// and not sent.
						String[] slChooseValue = getChooseValue.split(";");
						for (int i = 0; i < slChooseValue.length; i++) {
							String[] slValue = slChooseValue[i].split(",");
							if (i == 0)
								getReturn = "[姓名]" + slValue[0] + "\n[电话]" + slValue[1];
							else
								getReturn = getReturn + "\n[姓名]" + slValue[0] + "\n[电话]" + slValue[1];
						}

						String getSms = edtContext.getText().toString().trim();
						if (CommFunClass.IsEmpty(getSms))
							edtContext.setText(getReturn);
						else
							edtContext.setText(getSms + " " + getReturn);
					}
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommFunClass.showLongToast("处理返回结果失败！");
		}
	}

	private void sendText(String content) {
		// Empty content returns here without adding a message or setting a result.
		if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(content);
			message.addBody(txtBody);
			message.setReceipt(FriendID);
			conversation.addMessage(message);
			GlobalApp.hxSDKHelper.saveMessage(message);
			adapter.refreshSelectLast();
			edtContext.setText("");

			setResult(RESULT_OK);
		}
	}

	private void sendPicture(String filePath) {
		String strUUID = UUID.randomUUID().toString();
		Date dFriendMsgTime = new Date();
		// Pictures are re-encoded through getimage into a per-day folder under friend/msgs, with a
		// UUID as the file name. The copy is sent, not the picked file.
		String strDaydir = "friend/msgs/" + CommFunClass.getDateFarmat(dFriendMsgTime, "yyyyMMdd");

		String bigImagePath = BitmapUtil.getOutputMediaFile(GlobalApp.SDcardCommDir, strDaydir, strUUID);
		BitmapUtil.saveBitmap(BitmapUtil.getimage(filePath), bigImagePath);

		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.setReceipt(FriendID);
		ImageMessageBody body = new ImageMessageBody(new File(bigImagePath));
		message.addBody(body);
		conversation.addMessage(message);
		GlobalApp.hxSDKHelper.saveMessage(message);
		adapter.refreshSelectLast();

		setResult(RESULT_OK);
	}

	private void sendAudio(String filePath, int length) {
		// A missing file sends nothing and leaves the result unset. Exceptions after this point
		// are only printed.
		if (new File(filePath).exists()) {
			try {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
				message.setReceipt(FriendID);
				VoiceMessageBody body = new VoiceMessageBody(new File(filePath), length);
				message.addBody(body);
				conversation.addMessage(message);
				GlobalApp.hxSDKHelper.saveMessage(message);
				adapter.refreshSelectLast();

				setResult(RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendVideo(String filePath, String thumbPath, int length) {
		File videoFile = new File(filePath);
		if (videoFile.exists()) {
			try {
				EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
				message.setReceipt(FriendID);
				// The body gets the playing length from the recorder and the byte size from the
				// file.
				VideoMessageBody body = new VideoMessageBody(videoFile, thumbPath, length, videoFile.length());
				message.addBody(body);
				conversation.addMessage(message);
				GlobalApp.hxSDKHelper.saveMessage(message);
				adapter.refreshSelectLast();

				setResult(RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendLocation(double latitude, double longitude, String locationAddress) {
		try {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
			// The address comes before latitude and longitude here, unlike this method's parameter
			// order.
			LocationMessageBody locBody = new LocationMessageBody(locationAddress, latitude, longitude);
			message.addBody(locBody);
			message.setReceipt(FriendID);
			conversation.addMessage(message);
			GlobalApp.hxSDKHelper.saveMessage(message);
			adapter.refreshSelectLast();

			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives outside code the pull-to-refresh list this activity fills.
	 */
	public PullToRefreshListView getListView() {
		return ChatFriendMessage;
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage: {
			EMMessage message = (EMMessage) event.getData();
			String username = message.getFrom();
			// Messages from this friend are marked read and the list scrolls to them. Messages
			// from anyone else go to the SDK notifier instead.
			if (username.equals(FriendID)) {
				FriendMessageDBUtil.getInstance(getBaseContext()).updateReadDataState(FriendID);
				refreshUIWithNewMessage();
			} else
				HXSDKHelper.getInstance().getNotifier().onNewMsg(message);

			break;
		}
		case EventNewCMDMessage: {
			EMMessage message = (EMMessage) event.getData();
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;
			// A command message's action text is only shown as a toast.
			CommFunClass.showLongToast(ChatFriendActivity.this, action);
			break;
		}
		// Read, delivery and offline events redraw the list without scrolling.
		case EventReadAck:
			refreshUI();
			break;
		case EventDeliveryAck:
			refreshUI();
			break;
		case EventOfflineMessage:
			refreshUI();
			break;
		default:
			break;
		}
	}

	private void refreshUIWithNewMessage() {
		// Skipped until initListViewCreation has built the adapter. The redraw is posted to the UI
		// thread through runOnUiThread.
		if (adapter == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refreshSelectLast();
			}
		});
	}

	private void refreshUI() {
		// Same guard as above, but redraws in place instead of jumping to the last row.
		if (adapter == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.refresh();
			}
		});
	}

	private class FinishRefresh extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The page is loaded on the UI thread by onPullDownToRefresh.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the pull has been handled, closing the pull indicator.
			ChatFriendMessage.onRefreshComplete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.refresh();
		// the friend's stored messages count as read while the chat is open
		FriendMessageDBUtil.getInstance(getBaseContext()).updateReadDataState(FriendID);

		// register the event listener when enter the foreground
		ZhappHXSDKHelper sdkHelper = (ZhappHXSDKHelper) ZhappHXSDKHelper.getInstance();
		sdkHelper.pushActivity(this);
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventDeliveryAck,
						EMNotifierEvent.Event.EventReadAck, EMNotifierEvent.Event.EventNewCMDMessage });
	}

	@Override
	protected void onStop() {
		// Pairs with the registration and pushActivity in onResume. Without this, events would
		// keep reaching the stopped screen.
		EMChatManager.getInstance().unregisterEventListener(this);
		ZhappHXSDKHelper sdkHelper = (ZhappHXSDKHelper) ZhappHXSDKHelper.getInstance();
		sdkHelper.popActivity(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops any voice message still playing.
		if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
			// 停止语音播放
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}

	private void getFriendName() {
		// The name request runs off the UI thread. Its result goes to getfriendhandler, which
		// applies it on the thread that created that handler.
		new Thread() {
			@Override
			public void run() {
				Message httpMessage = getfriendhandler.obtainMessage();
				httpMessage.obj = GlobalApp.hxSDKHelper.requestFriendName(FriendID);
				getfriendhandler.sendMessage(httpMessage);
			}
		}.start();
	}
}
