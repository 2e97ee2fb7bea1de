package com.dorvavan.dailybhajans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.api.client.googleapis.media.MediaHttpDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadListViewActivityTest {

	private static final File OM_NAMAH_SHIVAYA = new File(
			"stubs/drive/files/149Ybd9UlqWzujhf1W6rPdJHDpfF_eIef/om_namah_shivaya.mp3");

	private DownloadListViewActivity activity;

	private void openWithRows() throws Exception {
		activity = Launcher.open();
		assertTrue(Launcher.waitFor(() -> Launcher.list(activity).getChildCount() == 3));
	}

	/**
	 * Uses the child index as the adapter position, which holds only while the list is not
	 * scrolled; Launcher.tap subtracts the first visible position, but this helper does not.
	 */
	private View row(int position) {
		return Launcher.list(activity).getChildAt(position);
	}

	private int progress(int position) {
		return ((ProgressBar) row(position).findViewById(R.id.progressBar)).getProgress();
	}

	@Test
	public void opensAndListsTheDriveFilesWithTheirTitles() throws Exception {
		openWithRows();
		String[] titles = new String[3];
		for (int i = 0; i < 3; i++) {
			titles[i] = ((TextView) row(i).findViewById(R.id.ColName)).getText().toString();
			assertEquals("Click to Download....", Launcher.status(row(i)));
		}
		assertArrayEquals(new String[] { "Om namah shivaya", "Hare krishna hare rama", "Govinda bolo" }, titles);
	}

	@Test
	public void theTitleBarSpinnerShowsOnlyWhileTheListingLoads() throws Exception {
		DriveStandIn.start();
		List<Runnable> loading = new ArrayList<>();
		// The executor only collects the AsyncTask's work instead of running it, so the spinner
		// can be checked before any listing has been fetched; loading.get(0) is the first task the
		// activity queued.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		activity = Robolectric.buildActivity(DownloadListViewActivity.class).setup().get();
		View spinner = activity.getWindow().getDecorView()
				.findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		assertTrue(spinner.isShown());
		// The listing loads on a thread of its own; the rows the list shows change only on the main thread.
		Thread load = new Thread(loading.get(0));
		load.start();
		load.join();
		// The background half has finished, but the rows arrive through a post to the paused main
		// looper, so the adapter stays empty until waitFor idles that looper.
		assertEquals(0, Launcher.list(activity).getAdapter().getCount());
		assertTrue(Launcher.waitFor(() -> Launcher.list(activity).getChildCount() == 3));
		assertFalse(spinner.isShown());
	}

	@Test
	public void tapDownloadsTheFileInChunksWithProgress() throws Exception {
		openWithRows();
		File file = new File(activity.getFilesDir(), "om_namah_shivaya.mp3");
		Launcher.tap(activity, 0);
		// The main thread is left alone until the transfer ends, then runs what it posted one task at
		// a time, so that each step of the bar is seen.
		for (long end = System.currentTimeMillis() + 30000; file.length() < OM_NAMAH_SHIVAYA.length()
				|| DownloadListViewActivity.isDownloadInProgress(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		List<Integer> steps = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.isIdle()) {
			looper.runOneTask();
			// Records each distinct progress value in the order the queued tasks set it, for
			// example [0, 40, 100].
			if (steps.isEmpty() || steps.get(steps.size() - 1) != progress(0)) {
				steps.add(progress(0));
			}
		}
		// Needs a value strictly between 0 and 100, so a transfer that only ever reports 0 and 100
		// fails; the list is the failure message.
		assertTrue(steps.toString(), steps.stream().anyMatch(step -> step > 0 && step < 100));
		assertEquals(100, progress(0));
		assertEquals("Download Complete, Click to Remove....", Launcher.status(row(0)));
		assertArrayEquals(Files.readAllBytes(OM_NAMAH_SHIVAYA.toPath()), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void twoDownloadsAtOnceEachEndOnTheirOwnRow() throws Exception {
		openWithRows();
		Launcher.tap(activity, 0);
		Launcher.tap(activity, 1);
		// Both downloads overlap, so each must report its completion on its own row rather than on
		// the row tapped last.
		assertTrue(Launcher.waitFor(() -> Launcher.status(row(0)).startsWith("Download Complete")
				&& Launcher.status(row(1)).startsWith("Download Complete")));
		assertEquals(100, progress(0));
	}

	@Test
	public void tapOnADownloadedFileDeletesIt() throws Exception {
		openWithRows();
		File file = new File(activity.getFilesDir(), "govinda_bolo.mp3");
		// An empty file is enough for the row to count as downloaded, so the tap takes the delete
		// branch instead of downloading.
		assertTrue(file.createNewFile());
		Launcher.tap(activity, 2);
		assertTrue(Launcher.waitFor(() -> !file.exists()
				&& Launcher.status(row(2)).equals("Deleted, Click to Download Again....")));
	}

	/** Notes whether a download counts as in progress while its progress is reported. */
	public static class WatchedActivity extends DownloadListViewActivity {

		volatile boolean inProgressWhileReported;
		/** When set, the stand-in's file moves there after the first chunk, as if the transfer broke. */
		volatile File away;

		@Override
		public void progressChanged(MediaHttpDownloader downloader) {
			// The |= keeps the flag true once any callback has seen the download as in progress.
			inProgressWhileReported |= isDownloadInProgress();
			if (away != null) {
				OM_NAMAH_SHIVAYA.getParentFile().renameTo(away);
			}
			super.progressChanged(downloader);
		}
	}

	@Test
	public void aDownloadIsInProgressOnlyWhileItRuns() throws Exception {
		DriveStandIn.start();
		WatchedActivity watched = Robolectric.buildActivity(WatchedActivity.class).setup().get();
		activity = watched;
		assertTrue(Launcher.waitFor(() -> Launcher.list(activity).getChildCount() == 3));
		Launcher.tap(activity, 1);
		assertTrue(Launcher.waitFor(() -> Launcher.status(row(1)).startsWith("Download Complete")
				&& !DownloadListViewActivity.isDownloadInProgress()));
		assertTrue(watched.inProgressWhileReported);
	}

	@Test
	public void aBrokenDownloadLeavesNoFileAndSaysSo() throws Exception {
		DriveStandIn.start();
		WatchedActivity watched = Robolectric.buildActivity(WatchedActivity.class).setup().get();
		activity = watched;
		watched.away = new File("target/away");
		try {
			assertTrue(Launcher.waitFor(() -> Launcher.list(activity).getChildCount() == 3));
			Launcher.tap(activity, 0);
			assertTrue(Launcher.waitFor(() -> Launcher.status(row(0)).equals("Error Downloading ! Try Again....")));
		} finally {
			// Puts the folder back even when an assertion fails, so later tests can still download
			// the file.
			watched.away.renameTo(OM_NAMAH_SHIVAYA.getParentFile());
		}
		assertFalse(new File(activity.getFilesDir(), "om_namah_shivaya.mp3").exists());
	}

	@Test
	public void withoutNetworkTheAppSaysSoAndCloses() throws Exception {
		Launcher.dropNetwork();
		activity = Launcher.open();
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast().toString().trim());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapWhenTheNetworkHasGoneShowsAToast() throws Exception {
		openWithRows();
		Launcher.dropNetwork();
		Launcher.tap(activity, 1);
		assertTrue(Launcher.waitFor(() -> ShadowToast.shownToastCount() == 1));
		assertEquals("No Internet Connection, Try Again", ShadowToast.getTextOfLatestToast().toString().trim());
		// The tap must stop at the network check, before any file is created.
		assertFalse(new File(activity.getFilesDir(), "hare_krishna_hare_rama.mp3").exists());
	}

	@Test
	public void bannerIsLoadedOnEachResumeAndTheInterstitialShownAndReloaded() throws Exception {
		DriveStandIn.start();
		ActivityController<DownloadListViewActivity> controller = Robolectric
				.buildActivity(DownloadListViewActivity.class).setup();
		activity = controller.get();
		AdView banner = (AdView) ((LinearLayout) activity.findViewById(R.id.adView2)).getChildAt(0);
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(activity.getString(R.string.kirtan_banner_id), banner.getAdUnitId());
		// Expects the screen width in dp, truncated: for example 1080 px at density 2.625 gives
		// 411.
		assertEquals((int) (metrics.widthPixels / metrics.density), banner.getAdSize().getWidth());
		assertEquals(1, banner.getLoadCount());
		// A pause and resume must load the banner again, raising the count from 1 to 2.
		controller.pause().resume();
		assertEquals(2, banner.getLoadCount());
		// Loaded at start, shown at once, and loaded again when closed.
		assertEquals(2, activity.mInterstitialAd.getLoadCount());
		assertTrue(activity.mInterstitialAd.isLoaded());
	}

	@Test
	public void rowsTakeTheirStatusFromDiskAndAlternateTheirColours() throws Exception {
		openWithRows();
		ListView list = Launcher.list(activity);
		assertTrue(new File(activity.getFilesDir(), "hare_krishna_hare_rama.mp3").createNewFile());
		// Passes row 0's view as the recycled view for position 1, so the adapter must rebind
		// status and colour from position 1 and from the disk rather than keep row 0's.
		View recycled = list.getAdapter().getView(1, row(0), list);
		TextView status = recycled.findViewById(R.id.ColStatus);
		assertEquals("Dowload complete, Click to Remove....", status.getText().toString().trim());
		assertEquals(Color.parseColor(activity.COLOR_GREEN), status.getCurrentTextColor());
		// Positions 1 and 2 get different backgrounds, so the colour depends on the position and
		// not on the recycled view.
		assertEquals(Color.parseColor("#d0ffff"), ((ColorDrawable) recycled.getBackground()).getColor());
		assertEquals(Color.parseColor("#fccfb9"), ((ColorDrawable) row(2).getBackground()).getColor());
	}
}
