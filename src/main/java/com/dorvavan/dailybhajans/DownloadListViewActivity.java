/*
 * Shows a list of audio files kept on Google Drive and lets the user download each one to the
 * app's private files folder, or remove it from there. At start, LoadContentFromServer builds a
 * Drive client from a service-account key and then reads a text file of name/ID lines into
 * MyArrList, which ImageAdapter draws as rows. Tapping a row runs startDownload on a new thread.
 * It deletes the local copy if one exists; otherwise it streams the Drive file to disk. While that
 * runs, progressChanged and updateStatus post progress and status text back to the row through the
 * main-thread handler. The Drive client is static and must be built by validateCredentials before
 * downloadContent runs.
 */
package com.dorvavan.dailybhajans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DownloadListViewActivity extends Activity implements
		MediaHttpDownloaderProgressListener {

	private static final String SERVICE_ACCOUNT_EMAIL = "bhajan-drive-services@bhajan-drive.example"
			+ "https://code.google.com/apis/console/?api=plus into SERVICE_ACCOUNT_EMAIL in ";
	private static final String DIR_FOR_DOWNLOADS = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
			.toString();

	private static final String APPLICATION_NAME = "bhajan-drive-services";
	private static final JsonFactory JSON_FACTORY = JacksonFactory
			.getDefaultInstance();

	/**
	 * Status text colours passed to Color.parseColor: green for rows that are downloading or
	 * already downloaded, the dark one for rows not yet downloaded.
	 */
	String COLOR_GREEN = "#408f43";
	String COLOR_BLACK = "#304254";

	/**
	 * Set while a media download runs and cleared in that download's finally block; static so
	 * isDownloadInProgress can be read without an instance.
	 */
	private static boolean mDownloadInProgress;

	private Handler handler = new Handler();
	// Each download and its progressChanged calls run on that tap's own thread, so each thread keeps
	// the row that it downloads to.
	private final ThreadLocal<Integer> mSelectedPosition = new ThreadLocal<Integer>();

	/**
	 * One map per Drive file, with keys "ImageName" (the local file name and source of the row
	 * label) and "ImageID" (the Drive file ID); the whole list is replaced on the main thread once
	 * the list file is read.
	 */
	ArrayList<HashMap<String, Object>> MyArrList = new ArrayList<HashMap<String, Object>>();
	Typeface typeface_regular, typeface_light;

	/**
	 * Static client state set by validateCredentials; downloadContent calls drive directly, so it
	 * fails if credentials were not built first.
	 */
	private static HttpTransport httpTransport;
	private static Drive drive;

	private ImageAdapter imageAdapter;

	static boolean isDownloadInProgress() {
		return mDownloadInProgress;
	}

	private ListView lstView;

	@Override
	public void progressChanged(MediaHttpDownloader downloader) {
		// Runs on the download thread; getProgress is a fraction from 0 to 1, so 0.42 becomes 42.0
		// and later the int 42 on the progress bar.
		switch (downloader.getDownloadState()) {
		case MEDIA_IN_PROGRESS:
			updateStatus(mSelectedPosition.get(), 100.0 * downloader.getProgress(),
					"Download in progress\n", COLOR_GREEN);
			break;
		case MEDIA_COMPLETE:
			updateStatus(mSelectedPosition.get(), 100.0 * downloader.getProgress(),
					"Download Complete, Click to Remove....\n", COLOR_GREEN);
			break;
		}
	}

	boolean validateCredentials() {
		try {

			// ***** Create a drive service *****

			httpTransport = new NetHttpTransport();

			// Loads a service-account JSON key from the app's assets and limits it to read-only
			// Drive access.
			GoogleCredential credential = GoogleCredential.fromStream(getAssets().open("zotanko.json"))
	                .createScoped(Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));

			// The root URL comes from a string resource, so the endpoint can be changed without
			// touching this code.
			drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential)
					.setApplicationName(APPLICATION_NAME).setRootUrl(getString(R.string.drive_root_url)).build();

			if (drive != null) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// False both when there is no active network and when the active one is not yet connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	InterstitialAd mInterstitialAd;

	void LoadInterstitialAd() {
		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(getApplicationContext());
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Loads the next ad as soon as one is closed, so a later show has one ready.
				requestNewInterstitial();
			}
		});
		requestNewInterstitial();
	}

	void requestNewInterstitial() {

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("EEF6F583E45C2632D9C1F89AF3882E57")
				.addTestDevice("FE8C034D104062DB3DE633E2D52499CD").build();
		mInterstitialAd.loadAd(adRequest);
	}

	AdRequest mAdRequest;
	AdView mAdView;

	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onCreate, so the first banner load happens here, and the banner reloads
		// on each return to the screen.
		if(mAdView!=null && mAdRequest!=null)
		mAdView.loadAd(mAdRequest);
		
	}
		private AdSize getAdSize() {
		// Determine the screen width to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = outMetrics.density;

		float adWidthPixels = outMetrics.widthPixels;

		// Converts the screen width to density-independent pixels; for example 1080 px at density
		// 2.625 gives 411 dp.
		int adWidth = (int) (adWidthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
				adWidth);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.download_list_view);
	

		if (!isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					"No Internet Connection\n", Toast.LENGTH_LONG).show();
			// finish only schedules the close, so the rest of onCreate still runs.
			finish();

		}
		typeface_light = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/JosefinSans-Light.ttf");
		typeface_regular = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/JosefinSans-Regular.ttf");

		LoadInterstitialAd();
		LinearLayout adContainer = this
				.findViewById(R.id.adView2);
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getResources().getString(R.string.kirtan_banner_id));

		AdSize adSize = getAdSize();


		mAdView.setAdSize(adSize);

		adContainer.addView(mAdView);

		mAdRequest = new AdRequest.Builder().addTestDevice("8B84DBD06740C01A862399D81F948F0A")
				.addTestDevice("A85BE46DBD45BC50AE4059641BF5BCA8").build();

		lstView = findViewById(R.id.listView1);
		lstView.setClipToPadding(false);
		imageAdapter = new ImageAdapter(getApplicationContext());
		lstView.setAdapter(imageAdapter);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {

				// This value is set on the main thread; the download thread sets its own copy in
				// downloadContent.
				mSelectedPosition.set(position);
				startDownload(position);
				view.setSelected(true);
			}

		});

		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}

		String mImageId = "1YWPiXWzei3VhFPNHIByhb7lcjB2lFWsK";
		// Arguments arrive in doInBackground as the Drive file ID and then the type that selects
		// list parsing.
		new LoadContentFromServer().execute(mImageId, "text/text");

	}

	public void startDownload(final int position) {

		// Network and file work run on a new thread because network calls are not allowed on the
		// main thread.
		Runnable run = new Runnable() {

			int Status = 0;

			@Override
			public void run() {

				File sdFolder = getApplicationContext().getFilesDir();

				File myImageFile = new File(sdFolder, MyArrList.get(position)
						.get("ImageName").toString());// Create a file

				// A tap toggles the row: an existing local file is removed, a missing one is
				// downloaded.
				if (myImageFile.exists()) {// Delete if already
											// exist
					myImageFile.delete();
					updateStatus(position, 0, "Deleted, " + "Click to "
							+ "Download Again....\n", COLOR_GREEN);
				} else {

					String mImageId = MyArrList.get(position).get("ImageID")
							.toString();
					downloadContent(mImageId, "audio/audio", position);

				}
			}
		};
		new Thread(run).start();
	}

	private void updateStatus(final int index, final double Status,
			final String msg, final String color) {
		// The handler was created with the activity on the main thread, so views are touched only
		// there.
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Child views cover only the visible rows; for index 7 with first visible 5 this
				// is child 2, and a scrolled-off row gives null and is skipped.
				View v = lstView.getChildAt(index
						- lstView.getFirstVisiblePosition());
				if (v != null) {
					// A status of -1 leaves the progress bar as it is and updates only the text.
					if (Status != -1) {
						ProgressBar pb = v
								.findViewById(R.id.progressBar);
						pb.setProgress((int) Status);
					}
					TextView txtView = v.findViewById(R.id.ColStatus);
					txtView.setTextColor(Color.parseColor(color));
					txtView.setText(msg);
				}
			}
		});
	}

	void downloadContent(String mFileId, String mimeType, int mPosition) {
		try {
			// Metadata is fetched first so the Drive name can serve as the local file name;
			// "text/text" in any case selects list parsing, and any other type downloads media.
			com.google.api.services.drive.model.File file = drive.files()
					.get(mFileId).execute();
			String fileName = file.getName();

			/** Read the list of file names and IDs from the text file on Google Drive */
			if (mimeType.equalsIgnoreCase("text/text")) {

				// Lines without a '/', such as a blank last line, are skipped. The name comes before
				// the first '/', and the ID after the last one. "om_namah.mp3/x/abc" gives name
				// "om_namah.mp3" and ID "abc".
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

				InputStream in = drive.files().get(mFileId)
						.executeMediaAsInputStream();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(in));
				String tmp;
				while ((tmp = br.readLine()) != null) {
					if (tmp.indexOf('/') < 0)
						continue;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ImageName",
							tmp.substring(0, tmp.indexOf('/')));
					map.put("ImageID",
							tmp.substring(tmp.lastIndexOf('/') + 1,
									tmp.length()));
					list.add(map);
				}
				// Closing the reader also closes the Drive input stream under it.
				br.close();
				// The adapter reads MyArrList on the main thread, so the whole list is swapped in there.
				runOnUiThread(() -> {
					MyArrList = list;
					imageAdapter.notifyDataSetChanged();
				});
			} else {

				/**
				 * Download the selected file to the device
				 */
				if (isNetworkAvailable()) {

					// Kept outside the try so the finally block can flush and close it.
					OutputStream outputStream = null;
					
					try {
						// Shared by all downloads; set before any status or network call.
						mDownloadInProgress = true;
						// progressChanged reads this thread's value, so it must be set before the
						// download starts.
						mSelectedPosition.set(mPosition);
						File sdFolder = getApplicationContext().getFilesDir();
						updateStatus(mPosition, 0,
								"Download in progress....\n", COLOR_GREEN);
						
						Drive.Files.Get get = drive.files().get(mFileId);

						MediaHttpDownloader downloader = get
								.getMediaHttpDownloader();

						// Downloads in 1,000,000-byte requests, each followed by a progressChanged
						// call, so a 5,000,000-byte file reports five times.
						downloader.setProgressListener(this).setChunkSize(
								1000000);
						// Writes into getFilesDir, the same folder startDownload and getView check
						// for existing files.
						outputStream = openFileOutput(fileName, MODE_PRIVATE);
						get.executeMediaAndDownloadTo(outputStream);
						
						if (new File(sdFolder, fileName).exists()) {
							// Uses -1 so the bar keeps its last progress value.
							updateStatus(mPosition, -1,
									"Download Complete, Click to Remove....\n",
									COLOR_GREEN);
						} else {
							updateStatus(mPosition, 0,
									"Error Downloading ! Try Again....\n",
									"#b64254");
						}
						
					} catch (IOException e) {
						// A broken transfer leaves part of the file, which would then show as downloaded.
						deleteFile(fileName);
						updateStatus(mPosition, 0, "Error Downloading ! Try Again....\n", "#b64254");
						// Rethrown after the row is updated; the finally block still runs, and the
						// outer catch then prints the trace.
						throw e;
					} finally {
						// Cleared on success and on failure alike.
						mDownloadInProgress = false;
						if (outputStream != null) {
							outputStream.flush();
							outputStream.close();
						}
					}
				} else {
					// A Toast needs the main thread, and this code runs on a worker thread.
					runOnUiThread(() -> Toast.makeText(getApplicationContext(),
							"No Internet Connection, Try Again\n",Toast.LENGTH_LONG).show());
				}

			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	class LoadContentFromServer extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Works because onCreate requested FEATURE_INDETERMINATE_PROGRESS before setting the
			// content view.
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Object doInBackground(Object... obj) {
			// Builds the Drive client before downloadContent needs it, on the background thread.
			if (validateCredentials()) {
				downloadContent((String) obj[0], (String) obj[1], 0);
			}
			return null;
		}

		/** Refreshing the list on progress updates */
		public void onProgressUpdate(Integer... progress) {
			imageAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object res) {
			/** Notifying the adapter about new items for list from server */
			imageAdapter.notifyDataSetChanged();
			// Hides the title-bar spinner that onPreExecute showed.
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/** Adapter class for the list view */
	class ImageAdapter extends BaseAdapter {
		/** Context variable for the current state of the application */
		private Context mContext;

		/** Constructor */
		public ImageAdapter(Context context) {
			// An application context is kept, which serves here only to get the layout inflater.
			mContext = context;

		}

		/**
		 * Returns the number of items in the list
		 */
		@Override
		public int getCount() {
			// Reads MyArrList at call time, so after a swap notifyDataSetChanged is enough to show
			// the new rows.
			return MyArrList.size();

		}

		/**
		 * Returns the object at the specified position in the list
		 */
		@Override
		public Object getItem(int position) {
			return MyArrList.get(position);
		}

		/**
		 * Returns the ID or position of the list at the specified position
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the View which displays the name of the file, status
		 * message and progress bar
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Reuses a recycled row if one is given and inflates a new one only otherwise.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.download_list_row, null);

			TextView ColName = convertView.findViewById(R.id.ColName);
			ColName.setTypeface(typeface_regular);
			ColName.setPadding(10, 0, 0, 0);
			String IName = MyArrList.get(position).get("ImageName").toString();
			// Expects a name with an extension and text before it; "om_namah.mp3" becomes
			// "om_namah", then "om namah", then "Om namah".
			int index = IName.lastIndexOf('.');
			IName = IName.substring(0, index);
			IName = IName.replace('_', ' ');
			IName = Character.toUpperCase(IName.charAt(0))
					+ IName.substring(1);

			ColName.setText(IName);

			TextView ColStatus = convertView
					.findViewById(R.id.ColStatus);
			ColStatus.setTypeface(typeface_regular);
			ColStatus.setPadding(10, 0, 15, 0);

			/** To update the status while list item refreshing */
			File sdFolder = getApplicationContext().getFilesDir();

			// The status is rebuilt from whether the file exists on disk, so redrawn rows show
			// complete or not complete rather than progress messages.
			if (new File(sdFolder, MyArrList.get(position).get("ImageName")
					.toString()).exists()) {
				ColStatus.setTextColor(Color.parseColor(COLOR_GREEN));
				ColStatus.setText("Dowload complete, " + "Click to "
						+ "Remove....\n");
			} else {
				ColStatus.setTextColor(Color.parseColor(COLOR_BLACK));
				ColStatus.setText("Click to "
						+ "Download....\n");
			}

			ProgressBar pb = convertView
					.findViewById(R.id.progressBar);
			pb.setPadding(10, 0, 10, 0);

			// Even positions get one background colour and odd positions the other.
			if (position % 2 == 0 && convertView != null) {
				convertView.setBackgroundColor(Color.parseColor("#fccfb9"));
			} else {
				convertView.setBackgroundColor(Color.parseColor("#d0ffff"));
			}

			/** Returning the list item for display */
			return convertView;
		}
	}

	/**
	 * 4096 bytes, used both for stream buffers and for each read in copy.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	private static final String TAG = "Image";

	/**
	 * Used to load bitmap from a given URL and it will not display the bitmap
	 * into image view
	 */
	public static Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new URL(url).openStream(),
					IO_BUFFER_SIZE);

			// The bytes are gathered in memory, so BitmapFactory can decode them from an array.
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();

			final byte[] data = dataStream.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();

			// Gives null if the bytes are not a decodable image; an IOException also leaves the
			// result null.
			bitmap = BitmapFactory
					.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			Log.e(TAG, "Could not load Bitmap from: " + url);
		} finally {
			closeStream(in);
			closeStream(out);
		}

		return bitmap;
	}

	/**
	 * Used to close the input stream by passing an object of closeable to this
	 * method
	 */
	private static void closeStream(Closeable stream) {
		// Skips null streams and logs close failures instead of throwing, so both closes in
		// loadBitmap's finally block run.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e(TAG, "Could not close stream", e);
			}
		}
	}

	/**
	 * Reads the input stream and write the same to output stream
	 */
	private static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Writes only the count actually read; 10,000 bytes arrive as 4096, 4096 and 1808.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

}
