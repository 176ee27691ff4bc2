package com.brateria;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brateria.ui.ChannelListActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test: it runs only when named): starts the app under Robolectric against
 * the backend stand-in (env "local"), with the login given as -Dlogin=user:password if any, writes a picture
 * of the screen to target/screen.png and prints the screen's texts.
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) logIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        Activity screen = launch();
        if (app.isLoggedIn()) screen = next(ChannelListActivity.class);
        pause(5000); // the screen settles
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + ", picture: " + file.getAbsolutePath());
        for (String text : texts(screen)) System.out.println("  " + text);
    }
}
