/*
 * Runs the whole app once under Robolectric and reports what it shows instead of asserting.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.global.one.world.news.app.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app: the forum server stand-in and MainActivity under Robolectric, its host. Prints
 * what the account screen shows and writes target/account-screen.png. With -Dforum.user and
 * -Dforum.password it starts signed in as that member. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends ForumTestSupport {

    @Test
    public void start() throws Exception {
        if (System.getProperty("forum.user") != null) {
            // If forum.password is not given, the password is null, which removes any stored one.
            storeCredentials(System.getProperty("forum.user"), System.getProperty("forum.password"));
        }
        final MainActivity activity = startMain();
        final View account = activity.findViewById(R.id.card_account);
        // Fresco loads the avatar off the main thread, then fades it in from its first draw.
        final SimpleDraweeView avatar = account.findViewById(R.id.card_header_ico);
        waitFor(() -> avatar.getHierarchy().hasImage());
        final View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        final Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Two draws half a second of looper time apart: the first starts the avatar's fade-in, and
        // the second captures it after the clock has moved on.
        for (int draw = 0; draw < 2; draw++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            window.draw(new Canvas(shot));
        }
        // Rows are printed in card order, header first, in the texts format.
        System.out.println("Account card: " + texts(account));
        System.out.println("Forum card: " + texts(activity.findViewById(R.id.card_forum)));
        // The target directory must already exist or FileOutputStream throws; quality 100 has no
        // effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/account-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/account-screen.png");
    }
}
