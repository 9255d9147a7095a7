/*
 * Starts the launcher activity and idles it, then walks every window root that WindowManagerGlobal
 * holds. printTexts prints the text of each visible TextView in each root. The first root is drawn
 * into a bitmap, and each later one is drawn centred over it after dimming. The image is written
 * to target/screen.png. NATIVE graphics mode makes draw() produce real pixels, and the qualifiers
 * fix the screen at 360×640 dp at hdpi.
 */
package ua.quarara.mobiletrade;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

/**
 * Starts the program the way the phone's launcher does: the application, then the launcher
 * activity from the launcher intent. Prints the texts on screen (the activity's window and any
 * dialog over it) and saves the screen as target/screen.png. Not part of the test suite: the
 * README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartScreen {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the manifest's launcher intent, so nothing here names the start
		// activity.
		Class<?> cls = Class.forName(launcher.getComponent().getClassName());
		Robolectric.buildActivity(cls.asSubclass(android.app.Activity.class), launcher).setup();
		shadowOf(Looper.getMainLooper()).idle();

		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		Bitmap screen = null;
		Canvas canvas = null;
		List<View> roots = new ArrayList<View>();
		for (String name : wm.getViewRootNames())
			roots.add(wm.getRootView(name));
		// the activity's window first, then the dialogs over it
		roots.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
		for (View root : roots) {
			System.out.println(screen == null ? "== Screen" : "== Dialog");
			printTexts(root);
			if (screen == null) {
				// Sized from the first root; at 360 dp and hdpi's 1.5 scale that is 540 px wide.
				screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(screen);
				root.draw(canvas);
			} else {
				// a dialog: dimmed screen, the dialog in the middle
				canvas.drawColor(0x80000000);
				canvas.save();
				// Centres the dialog: a 480 px dialog on the 540 px screen is offset by (540 −
				// 480) / 2 = 30. save/restore keep the translation from carrying into the next
				// dialog.
				canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
				root.draw(canvas);
				canvas.restore();
			}
		}
		// Relative to the working directory, as is the file opened below.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}

	private static void printTexts(View v) {
		// GONE and INVISIBLE views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
