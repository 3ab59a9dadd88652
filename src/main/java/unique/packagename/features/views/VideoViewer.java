package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import unique.packagename.VippieActionBarActivity;

/**
 * Plays one video full screen, with playback controls.
 */
public class VideoViewer extends VippieActionBarActivity {

    public static Intent newInstance(Context context, Uri uri) {
        return new Intent(context, VideoViewer.class).setData(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        VideoView video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(getIntent().getData());
        video.start();
    }

    @Override
    public String getName() {
        return null;
    }
}
