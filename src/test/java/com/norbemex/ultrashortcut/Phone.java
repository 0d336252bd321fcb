package com.norbemex.ultrashortcut;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Sets the Robolectric host up as a phone would be (permissions granted, overlay allowed, a few
 * launcher apps installed) and starts the app from SplashActivity.
 */
final class Phone {
	static final String CAMERA = "com.example.camera";
	static final String CLOCK = "com.example.clock";
	static final String MAIL = "com.example.mail";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setUp() {
		// The manager is a process-wide singleton; each test gets a fresh one on its own Context.
		AppListManager.instance = null;
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
				"android.permission.POST_NOTIFICATIONS");
		ShadowSettings.setCanDrawOverlays(true);
		install(CAMERA, "Camera");
		install(CLOCK, "Clock");
		install(MAIL, "Mail");
	}

	static void install(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		pm.setApplicationIcon(pkg, new BitmapDrawable(app().getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** SplashActivity through its 2 s wait; returns the activity it opened. */
	static MainActivity start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
