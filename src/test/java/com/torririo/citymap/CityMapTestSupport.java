package com.torririo.citymap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts Main as a user would and hands the engine its data, as the program joins them. */
public final class CityMapTestSupport {

	private CityMapTestSupport() {
	}

	/** Grants the permissions, starts Main, copies the data folder into CityMap/ and lets the engine start. */
	public static Main startMain(File data) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File target = new File(Environment.getExternalStorageDirectory(), "CityMap");
		for (File file : data.listFiles()) {
			Files.copy(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return main;
	}

	public static Main startMain() throws IOException {
		return startMain(new File(System.getProperty("citymap.data", "examples/CityMap")));
	}

	/** The first view of the given class under the root, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
