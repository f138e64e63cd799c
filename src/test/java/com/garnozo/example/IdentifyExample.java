package com.garnozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garnozo.mylibrary.FoodIdentify;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: identifies the photos in a folder that stands for the phone's storage,
 * as an app would. Run it (README) with: mvn -q test -Dtest=IdentifyExample -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class IdentifyExample {

	private boolean finished;

	@Test
	public void identify() throws InterruptedException {
		ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();

		String address = new FoodIdentify.FoodIdentifyBuilder().setContext(context).builder().GetURL();
		FoodIdentify foodIdentify = new FoodIdentify.FoodIdentifyBuilder()
				.setContext(context)
				.setIpAddress(address)
				.builder();
		foodIdentify.setRecPicInfo(true, R.array.food_labels);
		foodIdentify.setOnTaskFinishListener(() -> finished = true);
		foodIdentify.startIdentifyTask();
		// Volley answers on the main looper, which stays paused until it is idled.
		for (int i = 0; i < 3000 && !finished; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		String[][] rows = foodIdentify.getIdentifyResult();
		for (int camera = 0; camera < rows.length; camera++) {
			System.out.println("camera " + camera + ": " + Arrays.toString(rows[camera]));
		}
	}
}
