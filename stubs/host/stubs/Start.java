/*
 * The app's start here (README): Robolectric stands in for the phone. With the Yupoo service
 * stand-in on loopback and a phone whose SD card holds a few pictures of this run's own making in
 * two albums, it starts the launcher screen, AlbumsActivity, as the launcher would, prints the
 * screen's texts and saves a picture of it to target/start/AlbumsActivity.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syratix.android.photo.AlbumsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.phone.Phone;
import stubs.yupoo.YupooService;

@RunWith(Phone.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		YupooService.start();
		Phone.setUp();
		File camera = new File(Phone.card(), "DCIM/Camera");
		Phone.addPicture(new File(camera, "sea.jpg"), 0x3a7bd5);
		Phone.addPicture(new File(camera, "forest.jpg"), 0x2e8b57);
		Phone.addPicture(new File(camera, "sunset.jpg"), 0xe0703a);
		File trip = new File(Phone.card(), "Yupoo/Albums/Trip");
		Phone.addPicture(new File(trip, "hill.jpg"), 0x8e6bbf);
		Phone.addPicture(new File(trip, "lake.jpg"), 0x4fb0c6);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final Activity screen = Robolectric.buildActivity(AlbumsActivity.class, launcher).setup().get();
		final View list = screen.findViewById(com.syratix.android.photo.R.id.album_list_view);
		Phone.idleUntil(() -> ((ViewGroup) list).getChildCount() > 0
				|| screen.findViewById(com.syratix.android.photo.R.id.loading_text).getVisibility() == View.VISIBLE
				&& ((TextView) screen.findViewById(com.syratix.android.photo.R.id.loading_text)).length() > 0, 20000);
		show(screen);
	}

	/** Prints the screen's visible texts and saves it as a PNG under target/start. */
	static void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start/" + screen.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
