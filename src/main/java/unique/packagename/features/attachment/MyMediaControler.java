package unique.packagename.features.attachment;

import android.content.Context;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Playback controls of a video page. They stay up until hidden, since the pager hides the last
 * used one when it moves on.
 */
public class MyMediaControler extends MediaController {

    private VideoView mVideoView;

    public MyMediaControler(Context context) {
        super(context);
    }

    public void setMediaPlayer(VideoView videoView) {
        super.setMediaPlayer(videoView);
        mVideoView = videoView;
        setAnchorView(videoView);
    }

    /**
     * Shows the controls with no timeout and starts playback.
     */
    public void showController() {
        show(0);
        if (mVideoView != null) {
            mVideoView.start();
        }
    }
}
