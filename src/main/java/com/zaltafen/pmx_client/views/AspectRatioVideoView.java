package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * VideoView that fits the video into the box it is given, keeping the video's aspect ratio, and
 * centres it in that box.
 */
public class AspectRatioVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(Context context) {
        super(context);
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideoWidth = mediaPlayer.getVideoWidth();
                mVideoHeight = mediaPlayer.getVideoHeight();
                // The new video size takes effect only through another measure pass.
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int boxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int boxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width = boxWidth;
        int height = boxHeight;
        // Until the video is prepared its size is unknown and the whole box is used.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares the aspect ratios by cross-multiplying. For a 1920x1080 video in a
            // 1000x1000 box, 1920*1000 > 1000*1080, so height = 1000*1080/1920 = 562.
            if (mVideoWidth * boxHeight > boxWidth * mVideoHeight) {
                height = boxWidth * mVideoHeight / mVideoWidth;
            } else {
                width = boxHeight * mVideoWidth / mVideoHeight;
            }
        }
        // The measured size is smaller than the box, so it is shifted to the centre. In the
        // example, Y = (1000-562)/2 = 219.
        setTranslationX((boxWidth - width) / 2f);
        setTranslationY((boxHeight - height) / 2f);
        setMeasuredDimension(width, height);
    }
}
