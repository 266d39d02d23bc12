package com.ralnotor.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the reader under Robolectric, its Android host here: prints the texts of the main screen
 * and saves a screenshot of it as target/reader.png. Not named like a test, so the test command leaves
 * it out: run it with mvn test -Dtest=ReaderLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLauncher {
    @Test
    public void launch() throws Exception {
        ReaderTestSupport.reset();
        ReaderTestSupport.start();
        ReaderTestSupport.idle();
        View screen = Manager.getInstance().getViewManager().getControlledScreen();
        for (String text : ReaderTestSupport.shownTexts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/reader.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
