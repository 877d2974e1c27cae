package com.zenrinex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README's start command; not part of the test run): the stub server, the
 * splash, each activity the app asks for until the home screen settles. Prints that screen and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		Activity screen = AppRunner.launch();
		for (Activity next; (next = AppRunner.next(5000)) != null; )
			screen = next;
		AppRunner.settle(2000);
		View decor = screen.getWindow().getDecorView();
		TextView title = (TextView) decor.findViewById(R.id.title);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println("Title: " + (title == null ? "" : title.getText()));
		System.out.println("Items: " + AppRunner.texts(decor));
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
