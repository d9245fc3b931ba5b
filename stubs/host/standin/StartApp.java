package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvania.cutewallpapers.MainActivity;
import com.ralvania.cutewallpapers.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start, not a test; Robolectric stands in for the device. It serves -Dimages=DIR
 * through the Dropbox stand-in (without it no Dropbox answers), starts the app from its launcher
 * activity and runs it until MainActivity's thumbnails have loaded (30 s of app time at most),
 * then prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String images = System.getProperty("images", "");
        DropboxStandIn dropbox = DropboxStandIn.start(new File(images.isEmpty() ? "." : images));
        if (images.isEmpty())
            dropbox.stop();
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 1500 && !(shown instanceof MainActivity && print(shown.getWindow().getDecorView(), null)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null)
                shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        dropbox.stop();
        // Lets Picasso's fade-in finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View screen = shown.getWindow().getDecorView();
        System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
        print(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/screen.png");
    }

    /** Prints the shown texts and images when indent isn't null; false if an image is empty. */
    private static boolean print(View view, String indent) {
        if (!view.isShown())
            return true;
        boolean loaded = !(view instanceof ImageView) || ((ImageView) view).getDrawable() != null;
        if (indent != null && view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "text \"" + ((TextView) view).getText() + "\"");
        else if (indent != null && view instanceof ImageView)
            System.out.println(indent + "image " + view.getWidth() + "x" + view.getHeight() + (loaded ? ", shown" : ", empty"));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            loaded &= print(((ViewGroup) view).getChildAt(i), indent);
        return loaded;
    }
}
