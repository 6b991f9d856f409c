/*
 * Shows the chat with one friend in a ListView and sends queued outgoing messages as a side effect
 * of redrawing. Each notifyDataSetChanged call (directly, or through refresh or the
 * refreshSeekTo/refreshSelectLast helpers) reloads the conversation's messages and hands every
 * outgoing CREATE message to the chat manager with sendCallBack. When a send ends, the callback
 * posts refresher to the adapter's Handler, which runs another refresh so the row shows the new
 * status. getItemViewType maps direction and message type to one of ten layouts, and getView fills
 * the views that layout holds. Rows call back into the owning ChatFriendActivity for the list view
 * and for the delete and resend menus.
 */
package data.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.MenuBottomPopupWindow;

import com.easemob.EMCallBack;
import com.easemob.applib.VoicePlayClickListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.emoji.EmojiConversionUtil;
import com.zaldevel.forum.R;
import com.zaldevel.media.ImagePlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.friend.ChatFriendActivity;

/**
 * Rows of the chat with one friend: the messages of the conversation loaded into memory, oldest
 * first. Every refresh sends the outgoing messages that are still in status CREATE (new ones, or
 * ones set back to CREATE for a resend). A failed message offers resend and delete through
 * ChatFriendActivity.delChatAdapter.
 */
public class ChatFriendListAdapter extends BaseAdapter {

    /** Row layouts: received rows, then sent rows, each in the order of ROW_TYPES. */
    private static final int[] ROW_LAYOUTS = { R.layout.friend_bind_chat_left, R.layout.friend_bind_chat_leftaudio,
            R.layout.friend_bind_chat_leftimage, R.layout.friend_bind_chat_leftloc, R.layout.friend_bind_chat_leftvideo,
            R.layout.friend_bind_chat_right, R.layout.friend_bind_chat_rightaudio, R.layout.friend_bind_chat_rightimage,
            R.layout.friend_bind_chat_rightloc, R.layout.friend_bind_chat_rightvideo };
    /**
     * An index in this list is a row's offset inside its direction's half of ROW_LAYOUTS, so this
     * order must match the layout order in both halves.
     */
    private static final List<EMMessage.Type> ROW_TYPES = Arrays.asList(EMMessage.Type.TXT, EMMessage.Type.VOICE,
            EMMessage.Type.IMAGE, EMMessage.Type.LOCATION, EMMessage.Type.VIDEO);

    /**
     * The constructor casts its Context to this type, so a plain Context throws ClassCastException
     * there.
     */
    private final ChatFriendActivity activity;
    private final EMConversation conversation;
    /**
     * Built on the thread that constructs the adapter, so refreshes posted from the send callback
     * run on that thread's looper and not on the chat SDK's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starts empty, so getCount is 0 until the first notifyDataSetChanged replaces it with the
     * conversation's list.
     */
    private List<EMMessage> messages = new ArrayList<EMMessage>();

    /**
     * One shared instance is posted for every finished send, so several sends that finish together
     * each cause a full refresh.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    // The row of a message shows its new status once the send has finished.
    private final EMCallBack sendCallBack = new EMCallBack() {
        @Override
        public void onSuccess() {
            // A success still needs a redraw so the row's progress bar is hidden.
            handler.post(refresher);
        }

        @Override
        public void onError(int code, String message) {
            // An error takes the same path; the redraw shows the failure button because the row's
            // status is then checked in getView.
            handler.post(refresher);
        }

        // Progress updates are ignored; the row keeps its spinner until success or error.
        @Override
        public void onProgress(int progress, String status) {
        }
    };

    /**
     * friendId picks the single-chat conversation the adapter reads from.
     */
    public ChatFriendListAdapter(Context context, String friendId) {
        activity = (ChatFriendActivity) context;
        conversation = EMChatManager.getInstance().getConversationByType(friendId,
                EMConversation.EMConversationType.Chat);
    }

    @Override
    public void notifyDataSetChanged() {
        // Replaces the list reference instead of copying into it, so getCount and getItem always
        // read the conversation's latest list.
        messages = conversation.getAllMessages();
        // Sending is done inside the refresh, so every refresh, including those posted by
        // sendCallBack, also sends messages queued since the last one.
        for (EMMessage msg : messages) {
            if (msg.direct == EMMessage.Direct.SEND && msg.status == EMMessage.Status.CREATE)
                EMChatManager.getInstance().sendMessage(msg, sendCallBack);
        }
        // Called only after the list is replaced and the sends started, so the ListView redraws
        // from the new list and shows newly sent rows with their spinner.
        super.notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Refreshes and shows the row at position. */
    public void refreshSeekTo(int position) {
        // The list is reloaded first so the position is checked against the new row count.
        refresh();
        select(position);
    }

    /** Refreshes and shows the newest message. */
    public void refreshSelectLast() {
        refresh();
        // With no messages this passes -1, which select raises to 0.
        select(getCount() - 1);
    }

    private void select(int position) {
        ListView listView = activity.getListView().getRefreshableView();
        // Header views come before the adapter's rows, so their count is added: with 1 header,
        // position 4 selects list item 5, and -1 becomes 0 and selects item 1.
        listView.setSelection(listView.getHeaderViewsCount() + Math.max(position, 0));
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Ten types, matching the range 0..9 that getItemViewType returns, so the ListView only
        // recycles a row into a view of the same layout.
        return ROW_LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage msg = getItem(position);
        // Received rows use 0..4 and sent rows 5..9; a sent VIDEO gives 5 + 4 = 9, the rightvideo
        // layout. A type missing from ROW_TYPES gives indexOf -1, raised to 0, so it uses the
        // plain text layout.
        return (msg.direct == EMMessage.Direct.RECEIVE ? 0 : ROW_TYPES.size()) + Math.max(ROW_TYPES.indexOf(msg.getType()), 0);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EMMessage msg = getItem(position);
        // A recycled view always has this position's layout because the view type decides
        // recycling, so a new view is inflated only when none is handed in.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(ROW_LAYOUTS[getItemViewType(position)], parent, false);

        // The time is shown on the first row and after a pause of more than five minutes.
        TextView tvTime = (TextView) convertView.findViewById(R.id.timestamp);
        tvTime.setText(CommFunClass.getDateFarmat(msg.getMsgTime(), "yyyy-MM-dd HH:mm"));
        // Times are in milliseconds: a message 301,000 ms after the previous one shows its time,
        // while one exactly 300,000 ms later does not.
        boolean showTime = position == 0 || msg.getMsgTime() - getItem(position - 1).getMsgTime() > 5 * 60 * 1000;
        tvTime.setVisibility(showTime ? View.VISIBLE : View.GONE);

        MessageBody body = msg.getBody();
        // Each case casts the body to the class that matches the message type; the default case
        // covers types without a layout of their own, which use the text layout.
        switch (msg.getType()) {
        case TXT:
            ((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(EmojiConversionUtil.getInstace()
                    .getExpressionString(activity, ((TextMessageBody) body).getMessage()));
            break;
        case VOICE:
            ImageView ivVoice = (ImageView) convertView.findViewById(R.id.iv_voice);
            ivVoice.setOnClickListener(new VoicePlayClickListener(msg, ivVoice, activity));
            ((TextView) convertView.findViewById(R.id.tv_length)).setText(((VoiceMessageBody) body).getLength() + "\"");
            break;
        case IMAGE:
            // final so the click listener below can open the same local file.
            final File image = new File(((ImageMessageBody) body).getLocalUrl());
            ImageView ivPicture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
            ivPicture.setImageBitmap(BitmapUtil.getthumbnailimage(image.getPath()));
            ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image viewer gets the folder and the file name separately.
                    ImagePlayerActivity.OpenImagePlay(activity, image.getParent(), image.getName(), "0");
                }
            });
            break;
        case LOCATION:
            ((TextView) convertView.findViewById(R.id.tv_location)).setText(((LocationMessageBody) body).getAddress());
            break;
        case VIDEO:
            VideoMessageBody video = (VideoMessageBody) body;
            ImageView ivVideo = (ImageView) convertView.findViewById(R.id.chatting_content_iv);
            // The thumbnail comes from the local thumbnail path, not from the video file.
            ivVideo.setImageBitmap(BitmapUtil.getthumbnailimage(video.getLocalThumb()));
            // The video opens in the device's player.
            final Uri videoUri = Uri.fromFile(new File(video.getLocalUrl()));
            ivVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(videoUri, "video/*"));
                }
            });
            ((TextView) convertView.findViewById(R.id.chatting_length_iv)).setText(video.getLength() + "\"");
            ((TextView) convertView.findViewById(R.id.chatting_size_iv)).setText(Formatter.formatFileSize(activity,
                    video.getVideoFileLength()));
            break;
        default:
            ((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText("");
            break;
        }

        // A long press on any row offers to delete that message.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // position is captured when the row is bound; because views are reused, this
                // listener is set again on every bind so it never keeps an old position.
                MenuBottomPopupWindow.getDelMessage(activity, position, activity.delChatAdapter).showMenuBottom(v);
                return true;
            }
        });

        // Sent rows: a progress bar while sending; after a failure a button that offers resend or
        // delete, both handled by ChatFriendActivity.delChatAdapter.
        View pbSending = convertView.findViewById(R.id.pb_sending);
        // Only layouts that contain pb_sending reach this block; the others skip the status views.
        if (pbSending != null) {
            // CREATE counts as sending because the refresh that built this row has just handed
            // such messages to sendMessage.
            boolean sending = msg.status == EMMessage.Status.INPROGRESS || msg.status == EMMessage.Status.CREATE;
            pbSending.setVisibility(sending ? View.VISIBLE : View.GONE);
            View msgStatus = convertView.findViewById(R.id.msg_status);
            msgStatus.setVisibility(msg.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            msgStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The resend menu gets the row position and the activity's delChatAdapter,
                    // which handles resend and delete.
                    MenuBottomPopupWindow.getReSend(activity, position, activity.delChatAdapter).showMenuBottom(v);
                }
            });
        }
        return convertView;
    }
}
