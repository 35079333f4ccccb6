package com.mivorio.dev663676.app715551;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher under Robolectric with the stand-in server and the device's
 * media, opens Audio233024 from it, plays its remote track for a few seconds and draws the screen to
 * target/start.png. Run it with the README's Start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ScreenDriver driver = new ScreenDriver(Audio233024.class);
        driver.open();
        driver.tapRow(1);
        driver.idleFor(5000);
        View root = driver.screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Audio233024 plays \"" + driver.audio().getNowPlayingText() + "\": target/start.png");
        driver.close();
    }
}
