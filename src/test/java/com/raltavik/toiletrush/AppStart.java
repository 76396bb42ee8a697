package com.raltavik.toiletrush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.raltavik.toiletrush.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import apiserver.ApiServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a user does, on the Robolectric host: the API stand-in on 127.0.0.1, then
 * MainActivity from its launcher intent. It prints the nearby toilets the list shows and writes a
 * screenshot to target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startApiServer();
        try {
            AppHost.prepareDevice(true);
            MainActivity activity = AppHost.launch().get();
            assertTrue("the list did not fill", AppHost.waitFor(() -> !AppHost.rows(activity).isEmpty(), 60));

            List<String[]> rows = AppHost.rows(activity);
            System.out.println("Nearby toilets (" + rows.size() + "):");
            for (String[] row : rows) {
                System.out.println("  " + row[0] + " | " + row[1] + " | " + row[2]);
            }

            View decorView = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
