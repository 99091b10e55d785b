/*
 * Runs as a one-off launcher under the JUnit runner. It aims the app at a freshly started service
 * through the service.url system property, brings up LoginActivity, and dumps the screen's texts
 * and pixels.
 */
package com.valritra.valritra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valritra.standin.StandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (surefire runs only classes named *Test): starts the stand-in
 * service, launches LoginActivity under Robolectric as its users do, prints the texts on screen
 * and saves a screenshot to target/start-login.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInService service = StandInService.start();
        System.setProperty("service.url", service.url());
        System.out.println("Stand-in service at " + service.url());
        try {
            // setup() drives the activity through its start-up lifecycle up to visible, so views
            // are laid out at the 360 by 640 dp size from @Config.
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);

            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode lets draw()
            // render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-login.png");
            // The target directory must already exist, or FileOutputStream throws
            // FileNotFoundException.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // The service is stopped even when launching or saving fails.
            service.stop();
        }
    }

    /**
     * Walks the view tree depth first. A hidden view returns at once, so nothing under it is
     * printed, even visible children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets; with no hint, string concatenation prints
            // [null].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(shown);
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
