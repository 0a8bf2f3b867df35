/*
 * Drives MainActivity under Robolectric through the whole flow: launching, picking a video,
 * choosing format, bitrate, tags and output folder, converting, and the back dialog. Each test
 * launches a fresh activity and uses the helpers at the end to click views and answer dialogs;
 * each of those helpers idles the main looper so posted work finishes before the next assertion. A
 * fake provider registered in setUp answers the picker with one row built from the static
 * videoPath and duration fields. The conversion tests need ffmpeg on the PATH, and they wait on
 * Prefs.transcodingIsRunning until it clears.
 */
package com.calsanex.allfomatconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android_client.Prefs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Gives each test a fresh directory for the generated clip, and JUnit removes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The URI's authority "media" matches the authority registered in setUp, so the activity's
	 * query on it reaches VideoProvider.
	 */
	static final String VIDEO_URI = "content://media/external/video/media/1";
	/**
	 * These are static because Robolectric, not the test, creates VideoProvider, and query reads
	 * them at call time. setUp resets duration; pick(String) or the test sets videoPath.
	 */
	static String videoPath, duration;

	/* The device's MediaStore: one row for the picked video. */
	public static class VideoProvider extends ContentProvider {
		/**
		 * Builds a one-row cursor with the requested columns. Only DATA and DURATION get values
		 * and every other cell stays null. The URI, selection and order are ignored, so every
		 * query under the authority returns the same row.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String> columns = Arrays.asList(projection);
			Object[] row = new Object[projection.length];
			// If the projection lacks DATA, indexOf gives -1 and this write throws
			// ArrayIndexOutOfBoundsException, so a query must ask for both columns.
			row[columns.indexOf(MediaStore.Video.Media.DATA)] = videoPath;
			// Holds milliseconds as a string, for example 3725000 for 1 h 2 min 5 s. A null value
			// gives a null cell.
			row[columns.indexOf(MediaStore.Video.Media.DURATION)] = duration;
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Prefs is static, so each test starts with storage mounted and no transcoding flagged,
		// whatever an earlier test left behind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Prefs.transcodingIsRunning = false;
		duration = "3725000";
		Robolectric.setupContentProvider(VideoProvider.class, "media");
	}

	@Test
	public void launchOpensScreen() throws Exception {
		MainActivity activity = launch();
		assertFalse(activity.isFinishing());
		assertEquals("Convert", text(activity, R.id.btn_encode));
		assertEquals(activity.getString(R.string.select_video), text(activity, R.id.tv_input_file_info));
		// A plain launch stores the default folder, FCFactory under external storage, as outputDir
		// in the default preferences.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FCFactory", outputDir(activity));
		// With the stub, isLoaded is true as soon as loadAd has run.
		assertTrue(interstitial(activity).isLoaded());
	}

	@Test
	public void launchClosesWhenUnmountedOrTranscoding() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the launch finishes at once and shows a toast.
		assertTrue(launch().isFinishing());
		assertEquals("Sorry, Sdcard unmount.", ShadowToast.getTextOfLatestToast());

		// Storage is mounted again, so the second launch can fail only because Prefs reports a
		// transcoding in progress.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Prefs.transcodingIsRunning = true;
		MainActivity activity = launch();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.trascoding_running_background_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectVideoShowsPathDurationAndOutput() {
		// The file name has two dots, which shows that only the last extension is replaced.
		MainActivity activity = pick("/sdcard/Movies/clip.v2.mp4");
		assertEquals("/sdcard/Movies/clip.v2.mp4", text(activity, R.id.tv_input_file_info));
		// 3725000 ms is 3725 s, shown as hours, minutes and seconds with no zero padding: 1:2:5.
		assertEquals("Duration : 1:2:5\n", text(activity, R.id.tv_input_file_detail));
		// The default output is m4a, named from the input with its last extension swapped:
		// clip.v2.mp4 becomes clip.v2.m4a in the output folder.
		assertEquals(outputDir(activity) + "/clip.v2.m4a", text(activity, R.id.tv_output_file_info));
		// Picking enables these buttons; btn_bitrate is left out because it depends on the format.
		for (int id : new int[] { R.id.btn_output, R.id.btn_codec, R.id.btn_encode, R.id.btn_info })
			assertTrue(activity.findViewById(id).isEnabled());

		// A row without a duration, then a URI that MediaStore doesn't index.
		duration = null;
		videoPath = "/sdcard/other.mp4";
		pick(activity, VIDEO_URI);
		assertEquals("/sdcard/other.mp4", text(activity, R.id.tv_input_file_info));
		// A null duration gives an empty value, not an error.
		assertEquals("Duration : \n", text(activity, R.id.tv_input_file_detail));
		// This URI is outside the provider's authority, and the screen keeps the previous input.
		pick(activity, "file:///sdcard/clip.mp4");
		assertEquals("/sdcard/other.mp4", text(activity, R.id.tv_input_file_info));
	}

	@Test
	public void outputFormatSetsExtensionAndBitrateButton() {
		MainActivity activity = pick("/sdcard/clip.mp4");
		click(activity, R.id.btn_codec);
		chooseItem(1);
		// Item 1 switches the output to .mp3 and enables btn_bitrate; item 0 below restores .m4a
		// and disables it again.
		assertEquals(outputDir(activity) + "/clip.mp3", text(activity, R.id.tv_output_file_info));
		assertTrue(activity.findViewById(R.id.btn_bitrate).isEnabled());
		click(activity, R.id.btn_codec);
		chooseItem(0);
		assertEquals(outputDir(activity) + "/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertFalse(activity.findViewById(R.id.btn_bitrate).isEnabled());
	}

	@Test
	public void bitrateChoiceGivesVbrQualityOrCbrRate() {
		MainActivity activity = pick("/sdcard/clip.mp4");
		click(activity, R.id.btn_codec);
		chooseItem(1);
		click(activity, R.id.btn_bitrate);
		chooseItem(1);
		// Bitrate item 1 appears in the command as the quality option -aq 2.
		assertOption(activity, "-aq", "2");
		click(activity, R.id.btn_bitrate);
		chooseItem(4);
		// Item 4 appears as a fixed rate, -ab 192k.
		assertOption(activity, "-ab", "192k");
		// ACC sets the bitrate out of range; MP3 again falls back to the best VBR quality.
		click(activity, R.id.btn_codec);
		chooseItem(0);
		click(activity, R.id.btn_codec);
		chooseItem(1);
		assertOption(activity, "-aq", "0");
	}

	@Test
	public void tagsReachTheCommand() {
		MainActivity activity = pick("/sdcard/clip.mp4");
		click(activity, R.id.btn_info);
		// The info dialog holds album, artist and title fields, and confirming it stores them for
		// prepareCommand.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtAlbum)).setText("Album");
		((EditText) dialog.findViewById(R.id.edtArtist)).setText("Artist");
		((EditText) dialog.findViewById(R.id.edtTitle)).setText("Title");
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// prepareCommand returns the argument array; the tags appear as key=value elements in any
		// order.
		assertTrue(Arrays.asList(activity.prepareCommand()).containsAll(
				Arrays.asList("title=Title", "artist=Artist", "album=Album")));
	}

	@Test
	public void destinationDoneRewritesOutputAndCancelKeepsIt() {
		MainActivity activity = pick("/sdcard/clip.mp4");
		click(activity, R.id.btn_output);
		EditText path = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editPath);
		// The dialog is prefilled with the current output folder.
		assertEquals(outputDir(activity), path.getText().toString());
		path.setText("/sdcard/Music");
		pressButton(AlertDialog.BUTTON_POSITIVE);
		// Done rewrites both the shown output path and the stored outputDir preference.
		assertEquals("/sdcard/Music/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertEquals("/sdcard/Music", outputDir(activity));

		click(activity, R.id.btn_output);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editPath)).setText("/sdcard/Other");
		// Cancel discards the edit, so the path and the preference both stay at /sdcard/Music.
		pressButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("/sdcard/Music/clip.m4a", text(activity, R.id.tv_output_file_info));
		assertEquals("/sdcard/Music", outputDir(activity));
	}

	@Test
	public void convertWritesM4aIntoNewFolder() throws Exception {
		MainActivity activity = pick(video().getPath());
		File out = new File(text(activity, R.id.tv_output_file_info));
		// The default output folder does not exist yet, so the conversion has to create it.
		assertFalse(out.getParentFile().exists());
		click(activity, R.id.btn_encode);
		// While a run is going, the encode button reads Cancel.
		assertEquals("Cancel", text(activity, R.id.btn_encode));
		click(activity, R.id.btn_encode);
		// A second tap during the run answers with this toast, and the output is still produced
		// afterwards.
		assertEquals("Please select any video file.", ShadowToast.getTextOfLatestToast());
		awaitTranscoding();
		byte[] bytes = Files.readAllBytes(out.toPath());
		// Bytes 4 to 7 of an MP4-family file hold the ftyp box type, which shows an m4a container
		// was written.
		assertEquals("ftyp", new String(bytes, 4, 4, "US-ASCII"));
		// The stub posts progress and result under one id, so the single remaining notification is
		// the final one.
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0);
		assertEquals("Transcoding finished", notification.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(interstitial(activity).isLoaded());

		// A new pick after the first conversion can be converted again.
		out.delete();
		pick(activity, VIDEO_URI);
		click(activity, R.id.btn_encode);
		awaitTranscoding();
		// The earlier file was deleted, so a file here can only come from the second run.
		assertTrue(out.isFile());
	}

	@Test
	public void convertMp3ReplacesOldFile() throws Exception {
		MainActivity activity = pick(video().getPath());
		click(activity, R.id.btn_codec);
		chooseItem(1);
		click(activity, R.id.btn_bitrate);
		chooseItem(5);
		File out = new File(text(activity, R.id.tv_output_file_info));
		// Puts a 3-byte file at the output path ahead of time, which the run has to overwrite.
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), "old".getBytes());
		click(activity, R.id.btn_encode);
		awaitTranscoding();
		byte[] bytes = Files.readAllBytes(out.toPath());
		// ffmpeg's MP3 output starts with an ID3v2 tag; that, plus a length over 1000 bytes, shows
		// the old file was replaced.
		assertEquals("ID3", new String(bytes, 0, 3, "US-ASCII"));
		assertTrue(bytes.length > 1000);
	}

	@Test
	public void backAsksBeforeExitOrRate() {
		MainActivity activity = launch();
		activity.onBackPressed();
		// On the back dialog, negative keeps the activity, positive finishes it, and neutral opens
		// a market: URI for this package.
		pressButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		pressButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		activity = launch();
		activity.onBackPressed();
		pressButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("market://details?id=com.calsanex.allfomatconvert",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	private static MainActivity launch() {
		// setup() runs create, start and resume, so the checks in onCreate have already happened.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/* Launches, taps btn_input and answers the picker with a MediaStore row for path. */
	private static MainActivity pick(String path) {
		videoPath = path;
		return pick(launch(), VIDEO_URI);
	}

	private static MainActivity pick(MainActivity activity, String uri) {
		click(activity, R.id.btn_input);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals("video/*", request.intent.getType());
		assertEquals(1, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse(uri)));
		return activity;
	}

	/* A 1 s video with AAC audio, made by ffmpeg's lavfi sources. */
	private File video() throws Exception {
		File video = new File(tmp.getRoot(), "clip.mp4");
		// Makes a 64x64 test pattern at 10 fps for 1 s, with a sine tone encoded as AAC.
		Process process = new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10",
				"-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", video.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin stops ffmpeg from waiting at a prompt, and a non-zero exit fails the test.
		process.getOutputStream().close();
		assertEquals(0, process.waitFor());
		return video;
	}

	private static void awaitTranscoding() throws InterruptedException {
		// Polls at most 1200 times 50 ms, about 60 s. Each round idles the main looper because the
		// stub clears the flag in a runnable posted to the UI thread.
		for (int i = 0; i < 1200 && Prefs.transcodingIsRunning; i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails if the flag is still set when the time limit runs out.
		assertFalse(Prefs.transcodingIsRunning);
	}

	private static void assertOption(MainActivity activity, String tag, String value) {
		List<String> command = Arrays.asList(activity.prepareCommand());
		// Takes the element right after the option. If the option is absent, indexOf gives -1 and
		// the first element is compared instead.
		assertEquals(value, command.get(command.indexOf(tag) + 1));
	}

	private static InterstitialAd interstitial(MainActivity activity) throws Exception {
		// The field is private, so it is read by reflection, and the name must match
		// MainActivity's declaration.
		Field field = MainActivity.class.getDeclaredField("interstitial");
		field.setAccessible(true);
		return (InterstitialAd) field.get(activity);
	}

	private static String outputDir(Activity activity) {
		// Gives null if outputDir has never been written.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("outputDir", null);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void chooseItem(int which) {
		// Clicks a list entry of the latest dialog by position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private static void pressButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static void idle() {
		// Runs everything posted to the main looper, such as dialogs and UI-thread results, before
		// the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
