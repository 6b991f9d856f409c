/*
 * Plays one voice message per click and tracks the single active playback in static fields shared
 * by all instances. onClick first stops whatever is playing. If that was this same message,
 * checked through the activity's playMsgId, the click ends there, so a second click acts as a
 * toggle. Otherwise it prepares a MediaPlayer from the message's local file, records itself as
 * current, and starts playback and the icon animation. stopPlayVoice undoes all of this; it runs
 * on completion or when another click stops it.
 */
package com.easemob.applib;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.zaldevel.forum.R;

import ui.friend.ChatFriendActivity;

/**
 * Click on a voice row: plays the message with MediaPlayer and animates its icon. One message plays
 * at a time; a click on the playing one stops it.
 */
public class VoicePlayClickListener implements View.OnClickListener {

    /**
     * Static, so every voice row sees the same playback state.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private final EMMessage message;
    private final ImageView voiceIconView;
    private final ChatFriendActivity activity;
    private MediaPlayer mediaPlayer;
    private AnimationDrawable voiceAnimation;

    public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, ChatFriendActivity activity) {
        this.message = message;
        this.voiceIconView = voiceIconView;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && currentPlayListener != null) {
            // Worked out before stopPlayVoice, because stopPlayVoice sets playMsgId to null.
            boolean same = message.getMsgId().equals(activity.playMsgId);
            currentPlayListener.stopPlayVoice();
            if (same)
                return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(((VoiceMessageBody) message.getBody()).getLocalUrl());
            // prepare() blocks until the file is ready, on the thread that handles the click.
            mediaPlayer.prepare();
        } catch (Exception e) {
            // Missing or unreadable file: nothing is played.
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayVoice();
            }
        });
        isPlaying = true;
        currentPlayListener = this;
        activity.playMsgId = message.getMsgId();
        mediaPlayer.start();
        // The next line casts the drawable, so both animation resources must be animation-list
        // drawables.
        voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.anim.voice_from_icon
                : R.anim.voice_to_icon);
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    public void stopPlayVoice() {
        if (voiceAnimation != null)
            voiceAnimation.stop();
        // Puts back the still icon that matches the message direction.
        voiceIconView.setImageResource(message.direct == EMMessage.Direct.RECEIVE ? R.drawable.chatfrom_voice_playing
                : R.drawable.chatto_voice_playing);
        // mediaPlayer is null when playback never started or was already stopped, so a repeated
        // call only resets the icon and the shared state.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        currentPlayListener = null;
        activity.playMsgId = null;
    }
}
