/*
 * The start command (README): runs MainActivity under Robolectric, with both stand-in servers up
 * and the address settings pointing at them, and writes a screenshot of the first screen to
 * target/visor-gnss.png. Run it with: mvn -B test -Dtest=StartVisorGnss
 */
package com.taltelio.visor_gnss;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taltelio.visor_gnss.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartVisorGnss {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.startApp().get();
        final MaterialDialog wait = AppTestSupport.latestDialog();
        AppTestSupport.waitFor(() -> !wait.isShowing());
        // The icons come after the wait: one marker for each of the six stations of visor.json.
        final MainFragment map = (MainFragment) AppTestSupport.screen(activity);
        AppTestSupport.waitFor(() -> map.markers.size() == 6);

        View decor = activity.getWindow().getDecorView();
        decor.requestLayout();
        AppTestSupport.idle();
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        File file = new File("target/visor-gnss.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura de la primera pantalla: " + file.getAbsolutePath());
    }
}
