/*
 * Stand-in for the phone around the app under Robolectric: what a phone gives and Robolectric
 * doesn't (see ANDROID.md). A mounted SD card, the media store (MediaStoreProvider), a network
 * connection, pictures on the card as a camera would leave them, and Android's part for services:
 * a started service is created and shows among the running services; a stopped one leaves that
 * list before the app next reads it (RunningServices, named in robolectric.properties) and is
 * destroyed on the next pass. Runner is the tests' Robolectric runner.
 */
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public final class Phone {
	private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Services the app stopped that have left the running list and wait to be destroyed. */
	private static final List<ServiceController<? extends Service>> stopped = new ArrayList<>();

	private Phone() {
	}

	/** Mounts the SD card, registers the media store and connects WiFi. */
	public static void setUp() {
		services.clear();
		stopped.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		network(ConnectivityManager.TYPE_WIFI, 0);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static File card() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * A picture of the run's own making (a JPEG of one colour with a darker band) at file, added to
	 * the media store as the phone's scanner would. Returns its media store id.
	 */
	public static long addPicture(File file, int rgb) throws IOException {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 240, 180);
		g.setColor(new Color(rgb).darker());
		g.fillRect(0, 120, 240, 60);
		g.dispose();
		ImageIO.write(image, "jpg", file);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.WIDTH, 240);
		values.put(MediaStore.Images.Media.HEIGHT, 180);
		return Long.parseLong(app().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
	}

	/** Connects a network of type (ConnectivityManager.TYPE_*) and subtype. */
	public static void network(int type, int subType) {
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
	}

	public static void offline() {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Android's part for services: creates and starts each service the app started, destroys each
	 * it stopped, and lists the running ones for ActivityManager.getRunningServices.
	 */
	@SuppressWarnings("unchecked")
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService(
							(Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, controller);
			}
			controller.startCommand(0, 1);
		}
		stopServices();
		while (!stopped.isEmpty())
			stopped.remove(0).destroy();
	}

	/** Takes each service the app stopped off the running list, as Android does at once. */
	private static void stopServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null)
				stopped.add(controller);
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), name);
			info.process = app().getPackageName();
			info.pid = android.os.Process.myPid();
			info.started = true;
			running.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/**
	 * Robolectric's runner, with one change: the app's org.apache.http classes all come from
	 * HttpClient on the class path. android-all holds a few old copies of them (the SSL socket
	 * factory among them), which mixed with HttpClient's break every HTTPS connection.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/** ActivityManager's running services: those the app stopped are gone, as on a phone. */
	@Implements(ActivityManager.class)
	public static class RunningServices extends ShadowActivityManager {
		@Implementation
		@Override
		protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
			stopServices();
			return super.getRunningServices(maxNum);
		}
	}

	/**
	 * Lets the app run, its worker threads posting to the main looper, until done says so; fails
	 * after timeoutMillis.
	 */
	public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
