package com.dorvavan.dailybhajans;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.DriveStandIn;

/**
 * Starts the app as Android does, under Robolectric, against the Drive stand-in, and prints its rows
 * as the screen shows them. -Dtap=0,0,1 taps those rows one after another, waiting for each tap to
 * settle; "off" in that list takes the network away there, and -Dnetwork=off before the app opens.
 * Left out of the normal test run: mvn -q test -Dtest=Launcher -Dtap=0,0
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private int toastsShown;

	@Test
	public void start() throws Exception {
		if ("off".equals(System.getProperty("network"))) {
			dropNetwork();
		}
		DownloadListViewActivity activity = open();
		if (activity.isFinishing()) {
			printToasts();
			System.out.println("The app has closed.");
			return;
		}
		waitFor(() -> list(activity).getChildCount() > 0);
		AdView banner = (AdView) ((ViewGroup) activity.findViewById(R.id.adView2)).getChildAt(0);
		System.out.println("Banner " + banner.getAdUnitId() + ": " + banner.getAdSize().getWidth() + "x"
				+ banner.getAdSize().getHeight() + " dp, loaded " + banner.getLoadCount()
				+ " time(s); interstitial loaded " + activity.mInterstitialAd.getLoadCount()
				+ " time(s), loaded now: " + activity.mInterstitialAd.isLoaded());
		print(activity);
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			} else if (tap.equals("off")) {
				dropNetwork();
				System.out.println("-- the network is off");
				continue;
			}
			int position = Integer.parseInt(tap.trim());
			System.out.println("-- tap row " + position);
			ListView list = list(activity);
			list.setSelection(position);
			waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
			String before = status(list.getChildAt(position - list.getFirstVisiblePosition()));
			int toasts = ShadowToast.shownToastCount();
			tap(activity, position);
			waitFor(() -> ShadowToast.shownToastCount() > toasts
					|| !status(list.getChildAt(position - list.getFirstVisiblePosition())).equals(before)
							&& !DownloadListViewActivity.isDownloadInProgress());
			print(activity);
		}
	}

	private void print(DownloadListViewActivity activity) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.ColName)).getText() + " | " + status(row) + " | "
					+ ((ProgressBar) row.findViewById(R.id.progressBar)).getProgress() + "%");
		}
		printToasts();
	}

	private void printToasts() {
		for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast().toString().trim());
		}
	}

	/** Opens the app's screen as the launcher does: created, started, resumed and shown. */
	static DownloadListViewActivity open() throws Exception {
		DriveStandIn.start();
		return Robolectric.buildActivity(DownloadListViewActivity.class).setup().get();
	}

	static ListView list(DownloadListViewActivity activity) {
		return activity.findViewById(R.id.listView1);
	}

	static String status(View row) {
		return ((TextView) row.findViewById(R.id.ColStatus)).getText().toString().trim();
	}

	static void tap(DownloadListViewActivity activity, int position) {
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	static void dropNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * The listing and each tap work on threads of their own: runs what they post to the main thread
	 * until the condition holds, for 30 s at most.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
