/*
 * Checks that BitmapTask, run on an ImageView with a URL, puts the downloaded bitmap on the view,
 * and that a URL with no image leaves the view's drawable as it was. Each step waits through
 * waitFor, which keeps running the main looper while the download goes on away from it.
 */
package com.taltelio.visor_gnss;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.taltelio.visor_gnss.utils.BitmapTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standins.StandIns;

import static com.taltelio.visor_gnss.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapTaskTest {

    @Test
    public void anImageFromAUrlLandsInTheViewAndAMissingOneChangesNothing() throws Exception {
        StandIns.start();
        String icons = System.getProperty("visor.img");
        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        Drawable before = new ColorDrawable(0xFF000000);
        view.setImageDrawable(before);

        final BitmapTask missing = new BitmapTask(view);
        missing.execute(icons + "no_existe.png");
        // The wait is on the task's status, not on the drawable, because a failed load never
        // changes the drawable and there would be nothing else to wait for.
        waitFor(() -> missing.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(before, view.getDrawable());

        new BitmapTask(view).execute(icons + "estacion_ok.png");
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(16, 16) != 0);
    }
}
