package bratelor.com.myjewelleryapp.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import bratelor.com.myjewelleryapp.R;

/**
 * The control bar of a GemVideoView: a play/pause button, a seek bar over the video's duration in
 * milliseconds and a full-screen button. It only shows state; the GemVideoView listening to its
 * buttons and seek bar drives the player.
 */
public class VideoControlsView extends LinearLayout {

    ImageView playPauseIV;
    ImageView fullScreenIV;
    SeekBar seekBar;

    public VideoControlsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.vv_view_videocontrols, this);
        playPauseIV = (ImageView) findViewById(R.id.vc_iv_playpause);
        fullScreenIV = (ImageView) findViewById(R.id.vc_iv_fullscreen);
        seekBar = (SeekBar) findViewById(R.id.vv_vc_sb_seekbar);
    }

    /** One listener for both buttons; it tells them apart by view id. */
    public void attachOnClickListenr(OnClickListener listener) {
        playPauseIV.setOnClickListener(listener);
        fullScreenIV.setOnClickListener(listener);
    }

    public void attachOnSeekbarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    /** @param durationMs the video's length, which becomes the seek bar's maximum */
    public void setVideoDuration(int durationMs) {
        seekBar.setMax(durationMs);
    }

    /** @param positionMs the current playback position */
    public void updateSeekbar(int positionMs) {
        seekBar.setProgress(positionMs);
    }

    /** The video is playing: the button now offers pause. */
    public void startPlayback() {
        playPauseIV.setImageResource(R.drawable.vv_pause);
    }

    /** The video is paused, stopped or finished: the button offers play again. */
    public void stopPlayback() {
        playPauseIV.setImageResource(R.drawable.play);
    }

    public void setFullScreenIVHidded(boolean hidden) {
        fullScreenIV.setVisibility(hidden ? GONE : VISIBLE);
    }
}
