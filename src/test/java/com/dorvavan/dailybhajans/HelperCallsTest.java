package com.dorvavan.dailybhajans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import standin.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelperCallsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void fontsHelperLoadsTheFourFacesOnce() {
		FontsHelper fonts = FontsHelper.getInstance(context);
		Typeface[] faces = { fonts.getJosefinSansLight(), fonts.getJosefinSansRegular(),
				fonts.getJosefinSansSemiBold(), fonts.getJosefinSansBold() };
		// Four distinct non-null faces, so no accessor returns another one's face or null.
		assertEquals(4, Arrays.stream(faces).filter(Objects::nonNull).distinct().count());
		assertSame(fonts, FontsHelper.getInstance(context));
		// A second getInstance must hand back the cached Typeface itself, not a newly loaded one.
		assertSame(faces[0], FontsHelper.getInstance(context).getJosefinSansLight());
	}

	@Test
	public void loadBitmapDecodesAnImageOrLogsWhyNot() throws Exception {
		File image = new File(context.getCacheDir(), "small.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 3x2 PNG written to the cache gives known dimensions to check after decoding
			// through a file: URI.
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap bitmap = DownloadListViewActivity.loadBitmap(image.toURI().toString());
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());

		// The connection to port 1 on localhost is expected to fail, so loadBitmap must return
		// null and log the address under the tag Image.
		String unreachable = "http://localhost:1/small.png";
		assertNull(DownloadListViewActivity.loadBitmap(unreachable));
		assertTrue(ShadowLog.getLogsForTag("Image").stream()
				.anyMatch(log -> log.msg.equals("Could not load Bitmap from: " + unreachable)));
	}

	@Test
	public void progressListenerLogsADownloadAndAnnouncesItsEnd() throws Exception {
		DriveStandIn.start();
		GoogleCredential credential = GoogleCredential.fromStream(context.getAssets().open("zotanko.json"))
				.createScoped(Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
		Drive drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
				.setRootUrl(context.getString(R.string.drive_root_url)).build();
		Drive.Files.Get get = drive.files().get("149Ybd9UlqWzujhf1W6rPdJHDpfF_eIef");
		get.getMediaHttpDownloader().setProgressListener(new FileDownloadProgressListener()).setChunkSize(1000000);
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The listener prints its completion message to standard output, so output is captured
		// here and restored in finally even if the download throws.
		System.setOut(new PrintStream(printed, true));
		try {
			get.executeMediaAndDownloadTo(new ByteArrayOutputStream());
		} finally {
			System.setOut(console);
		}
		assertTrue(ShadowLog.getLogsForTag("dlprogress").stream()
				.anyMatch(log -> log.msg.startsWith("dlprogress Download is in progress: ")));
		assertTrue(printed.toString().contains("Download is Complete!"));
	}
}
