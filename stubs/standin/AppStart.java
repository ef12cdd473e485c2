/*
 * The start: runs the editing screen in its host, Robolectric, on the media stand-in. It opens
 * VideoEditActivity on the clip named by -Dclip (or on a sample clip it writes), waits until the
 * loading has ended, prints the title and the two buttons and writes a PNG of the screen.
 * Not part of the default test run: mvn -q test -Dtest=AppStart [-Dclip=FILE]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lordavia.common.base.thread.ThreadPool;
import com.lordavia.magicvideomaker.activitys.VideoEditActivity;
import com.lordavia.pro.reversevideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MediaStandIn.install();
        String clip = System.getProperty("clip");
        if (clip == null) {
            clip = MediaStandIn.writeClip(new File("target/sample-clip.mp4").getAbsoluteFile(), 90, 30, 440).getPath();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", clip);
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        runBackgroundWork();
        if (activity.isFinishing()) {
            System.out.println("Screen closed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("Title: " + text(activity, R.id.tvTitle));
        System.out.println("Buttons: " + text(activity, R.id.butCancel) + " | " + text(activity, R.id.butSave));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    private static CharSequence text(VideoEditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /**
     * Runs the background work and what it posts to the main thread until both are done, as the
     * device would while the user waits; work that runs over 30 s fails the wait.
     */
    public static void runBackgroundWork() throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Waiting on an empty task holds until the pool takes it up; past 30 s, get throws
            // TimeoutException, which fails the start.
            ThreadPool.getExecutor().submit(() -> { }).get(30, TimeUnit.SECONDS);
            if (mainLooper.isIdle()) {
                return;
            }
            // Running the main thread's queue may submit more background work, so the loop checks
            // the pool again.
            mainLooper.idle();
        }
    }
}
