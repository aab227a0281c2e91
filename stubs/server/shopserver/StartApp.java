package shopserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telrolia.mubeng.R;
import com.telrolia.mubeng.ShopTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here, doing only the Android host's part with Robolectric: the stand-in shop
 * server runs, the manifest's MAIN/LAUNCHER activity starts, its requests finish, and the screen's
 * text is printed and drawn to target/screenshot.png. Run: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ShopTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        await(() -> activity.findViewById(R.id.splash).getVisibility() != View.VISIBLE
                && ((android.view.ViewGroup) activity.findViewById(R.id.container)).getChildCount() > 0);
        Thread.sleep(1000);
        await(() -> true);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- screen text ----\n" + text(screen) + "---------------------");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
