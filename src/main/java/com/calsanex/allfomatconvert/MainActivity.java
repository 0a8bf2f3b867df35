/*
 * Lets the user pick a video from the media store and pull out its audio, either copying the audio
 * stream into an .m4a file or re-encoding it to MP3, by building an ffmpeg argument list and
 * handing it to the transcoding wizard base class. One click listener routes every button. The
 * picker result fills the input path and output name, and the codec, bitrate, tag and destination
 * dialogs update shared fields and labels that prepareCommand later reads. The text of txtFileInfo
 * (input path) and txtOutfileInfo (output path) is the state the command is built from.
 * Interstitial and StartApp ads are set up in onCreate and shown after some actions.
 */
package com.calsanex.allfomatconvert;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.ffmpeg4android_client.BaseWizard;
import com.netcompss.ffmpeg4android_client.Prefs;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;

public class MainActivity extends BaseWizard {
	// ****************checking package name*******************
	public static String PACKAGE_NAME;
	/**
	 * Built in onCreate as n1 + n2 + n3 and compared with the running package name, and finish()
	 * is called when they differ.
	 */
	public static String fn;
	public static String n1 = "com.";
	public static String n2 = "calsanex.";
	public static String n3 = "allfomatconvert";
	String album = "", artist = "", title = "";
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private TextView txtFileInfo, txtFileDetail, txtOutfileInfo;
	private Button btnEncode, btnSelect, btnChange, btnCodec, btnBitrate, btnInfo;
	/**
	 * The index into this array is selectedCodec: 0 selects the stream-copy branch with an .m4a
	 * output, and 1 selects the MP3 re-encode.
	 */
	private String[] codecList = { "ACC", "MP3" };
	private String[] bitRateList = { "245 kb/s (VBR)", "192 kb/s (VBR)", "128 kb/s (VBR)", "254 kb/s (CBR)", "192 kb/s (CBR)",
			"128 kb/s (CBR)" };
	/**
	 * selectedBitrate is an index into bitRateList (0 to 5), or -1 while the codec at index 0 is
	 * chosen.
	 */
	private int selectedCodec = 0, selectedBitrate = 0;
	
	  private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PACKAGE_NAME = getApplicationContext().getPackageName();
		fn = n1 + n2 + n3;

		if (!fn.equals(PACKAGE_NAME)) {
			finish();
		}

		// When the shared transcoding flag is already set, the screen shows a toast and closes
		// instead of building a second UI over the running job.
		if (Prefs.transcodingIsRunning) {
			Log.i("ffmpeg4android", "Currently transcoding is running, not running.");
			String message = getString(R.string.trascoding_running_background_message);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			finish();
		} else {
			init();
	        
	    	// The ad object is created after init() and before the first load, so
	    	// displayInterstitial, which is only reached from button clicks, always finds it set.
	    	interstitial = new InterstitialAd(this);
	    	interstitial.setAdUnitId(getResources().getString(R.string.Interstitial_ad_unit_id));
	        
	    	interstitial.setAdListener(new AdListener() {
	            @Override
	            public void onAdClosed() {
	                // Loading a new ad as soon as one is closed keeps one ready for the next
	                // displayInterstitial call.
	                requestNewInterstitial();
	            }
	        });
	        
	    	requestNewInterstitial();
	        

        	StartAppSDK.init(this, getResources().getString(R.string.Startapp), false);
			StartAppAd.disableSplash();
		}
	}



    private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
		.build();

		interstitial.loadAd(adRequest);
	}

    public void displayInterstitial() {
	    // When no ad has finished loading, nothing is shown and the caller carries on.
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	}

	/* Function use for all button click */
	View.OnClickListener allButtonOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == btnEncode.getId()) {
				// Encoding starts only when an input has replaced the placeholder text and the
				// button still reads "Convert".
				if (!txtFileInfo.getText().equals(getResources().getString(R.string.select_video))
						&& btnEncode.getText().toString().equals("Convert")) {
					try {
						// Creates the output directory from the saved preference, then deletes any
						// existing file at the output path before transcoding. Any exception here
						// is caught and ignored, and encoding still goes ahead.
						File dir = new File(prefs.getString("outputDir", ""));
						if (!dir.isDirectory())
							dir.mkdirs();
						dir = new File(txtOutfileInfo.getText().toString());
						if (dir.isFile()) {
							dir.delete();
						}
					} catch (Exception e) {

					}
					String[] call = prepareCommand();
					for (int i = 0; i < call.length; i++) {
						Log.v("complexCommand", call[i]);
					}

					// The command, output path, progress dialog text and notification text are all
					// handed to the base class before runTranscoing starts the job.
					setCommandComplex(call);
					setOutputFilePath(txtOutfileInfo.getText().toString().trim());
					setProgressDialogTitle("Transcoding...");
					setProgressDialogMessage("Depends on your video size, transcoding can take a few minutes");
					setNotificationIcon(R.drawable.mc_icon);
					setNotificationMessage("Format Convert Factory is running...");
					setNotificationTitle("Format Convert Factory");
					setNotificationfinishedMessageTitle("Transcoding finished");
					setNotificationfinishedMessageDesc("Click to play");
					setNotificationStoppedMessage("Transcoding stopped");
					// Once the label reads "Cancel", further taps land in the toast branch,
					// because the "Convert" check fails, until a new file is picked.
					btnEncode.setText("Cancel");
					runTranscoing();
					displayInterstitial();
				} else {
					Toast.makeText(MainActivity.this, "Please select any video file.", Toast.LENGTH_SHORT).show();
				}
			} else if (v.getId() == btnSelect.getId()) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setType("video/*");
				// Request code 1 is the value onActivityResult checks to recognise this picker.
				startActivityForResult(intent, 1);
			} else if (v.getId() == btnChange.getId()) {
				dirChangeDialog();
				displayInterstitial();
			} else if (v.getId() == btnCodec.getId()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle("Format Convert Factory");
				alert.setItems(codecList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectedCodec = which;
						btnCodec.setText(codecList[which]);
						if(which==0){
						// For ACC, selectedBitrate is set to -1 and bitrate selection is disabled,
						// because prepareCommand ignores bitrate unless selectedCodec is 1. The label shows
						// the default that MP3 then falls back to.
						selectedBitrate = -1;
						btnBitrate.setText(bitRateList[0]);
						btnBitrate.setEnabled(false);
						// The output name is rebuilt here so its extension matches the codec just
						// chosen.
						txtOutfileInfo.setText(prefs.getString("outputDir", "") + "/" + getFileWithoutExtension(getInputFileName())
								+ ".m4a");
						}else{
							btnBitrate.setEnabled(true);
							txtOutfileInfo.setText(prefs.getString("outputDir", "") + "/" + getFileWithoutExtension(getInputFileName())
									+ ".mp3");
						}
					}
				});
				alert.show();
			} else if (v.getId() == btnBitrate.getId()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle("Format Convert Factory");
				alert.setItems(bitRateList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index feeds the if-chain in prepareCommand, so the order of
						// bitRateList decides which ffmpeg flag and value are used.
						selectedBitrate= which;
						btnBitrate.setText(bitRateList[which]);
					}
				});
				alert.show();
			} else if (v.getId() == btnInfo.getId()) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.row_information, null);
				final EditText edtAlbum = view.findViewById(R.id.edtAlbum);
				final EditText edtArtist = view.findViewById(R.id.edtArtist);
				final EditText edtTitle = view.findViewById(R.id.edtTitle);
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle("Format Convert Factory");
				alert.setView(view);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// These fields go into the "-metadata" arguments of prepareCommand. They
						// are set only by the Ok button, so dismissing the dialog keeps the
						// previous values, and they are not cleared when a new file is picked.
						artist = edtArtist.getText().toString();
						album = edtAlbum.getText().toString();
						title = edtTitle.getText().toString();
					}
				});
				alert.show();
				displayInterstitial();
			}
		}
	};

	/* Load all views */
	private void init() {
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		btnEncode = findViewById(R.id.btn_encode);
		btnSelect = findViewById(R.id.btn_input);
		btnChange = findViewById(R.id.btn_output);
		btnCodec = findViewById(R.id.btn_codec);
		btnBitrate = findViewById(R.id.btn_bitrate);
		btnInfo = findViewById(R.id.btn_info);
		btnEncode.setOnClickListener(allButtonOnClick);
		btnSelect.setOnClickListener(allButtonOnClick);
		btnChange.setOnClickListener(allButtonOnClick);
		btnCodec.setOnClickListener(allButtonOnClick);
		btnBitrate.setOnClickListener(allButtonOnClick);
		btnInfo.setOnClickListener(allButtonOnClick);
		txtFileInfo = findViewById(R.id.tv_input_file_info);
		txtFileDetail = findViewById(R.id.tv_input_file_detail);
		txtOutfileInfo = findViewById(R.id.tv_output_file_info);
		// Without mounted external storage there is nowhere to write the output, so the activity
		// closes.
		Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (!isSDPresent) {
			Toast toast = Toast.makeText(this, "Sorry, Sdcard unmount.", Toast.LENGTH_SHORT);
			toast.show();
			finish();
		} else {
			// The output directory is reset to FCFactory on external storage each time init runs,
			// so a destination set in dirChangeDialog lasts only until the activity is created
			// again.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath().toString() + "/FCFactory";
			prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefsEditor.putString("outputDir", path);
			prefsEditor.commit();
		}
	}

	/* Function call on video file selection */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the picker started from btnSelect. A new pick resets the codec to
		// index 0 (ACC) with an .m4a output name and the encode label to "Convert". A URI without
		// a MediaStore row leaves the screen as it was.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				String path = getRealPathFromURI(data.getData()); 
				if (path == null)
					return;
				txtFileInfo.setText(path);
				txtOutfileInfo.setText(prefs.getString("outputDir", "") + "/" + getFileWithoutExtension(getInputFileName())
						+ ".m4a");
				// btnBitrate is not re-enabled here, so after a pick it keeps whatever enabled
				// state the codec dialog last gave it.
				selectedCodec = 0;
				selectedBitrate = 0;
				btnCodec.setText(codecList[0]);
				btnEncode.setText("Convert");
				btnChange.setEnabled(true);
				btnCodec.setEnabled(true);
				btnEncode.setEnabled(true);
				btnInfo.setEnabled(true);
			}
		}

	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
		// Reads only the first row, or returns null when there is none. As a side effect, it fills
		// txtFileDetail with the formatted duration, left blank when the row has none.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null || !cursor.moveToFirst())
			return null;
		// getColumnIndexOrThrow cannot throw here because DATA is part of the projection passed to
		// the query.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		String duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
		txtFileDetail.setText("Duration : "
				+ (duration == null ? "" : getDurationFormat(duration)) + "\n");
		return cursor.getString(column_index);
	}

	String getDurationFormat(String duration) {
		// DURATION is in milliseconds, so after dividing by 1000 totalSeconds holds whole
		// seconds. For example, "3725000" gives 3725 s, which becomes 1 h, 2 min, 5 s and
		// the string "1:2:5". Fields are not zero-padded, and a non-numeric value throws
		// NumberFormatException.
		long totalSeconds = Long.parseLong(duration) / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds - (hours * 3600)) / 60;
		long seconds = totalSeconds - ((hours * 3600) + (minutes * 60));
		String time = hours + ":" + minutes + ":" + seconds;
		return time;
	}

	String getInputFileName() {
		// Takes the part after the last slash: "/sdcard/DCIM/clip.mp4" gives "clip.mp4". Text with
		// no slash, such as the placeholder, comes back whole.
		String s[] = txtFileInfo.getText().toString().split("\\/");
		return s[s.length - 1];
	}

	String getFileWithoutExtension(String inputFile) {
		Log.v("file", inputFile);
		// Drops only the text after the last dot, so "clip.v2.mp4" becomes "clip.v2".
		String s[] = inputFile.split("\\.(?=[^.]*$)");
		// With no dot the split leaves the name unchanged, so "clip" stays "clip".
		return s[0];
	}

	/* Directory change dialog */
	private void dirChangeDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.row_dialog, null);
		final EditText edtPath = view.findViewById(R.id.editPath);
		edtPath.setText(prefs.getString("outputDir", ""));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(view);
		alert.setTitle("Select destination");
		alert.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The extension follows the current codec: ".mp3" for selectedCodec 1 and ".m4a"
				// otherwise.
				txtOutfileInfo.setText(edtPath.getText().toString() + "/" + getFileWithoutExtension(getInputFileName())
						+ (selectedCodec == 1 ? ".mp3" : ".m4a"));
				// Saving the new directory means the encode button creates that directory, not the
				// default one.
				prefsEditor.putString("outputDir", edtPath.getText().toString());
				prefsEditor.commit();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		alert.show();
	}

	/* Prepare FFMpeg command to run it */
	String[] prepareCommand() {
		// These defaults stay in force when selectedBitrate is -1, which happens when MP3 is
		// picked after ACC without choosing a bitrate, so the command gets "-aq 0".
		String quality = "0", tag = "-aq";
		String[] complexCommand = null;
		if (selectedCodec == 1) {
			// Indices 0-2 of bitRateList map to "-aq" and indices 3-5 map to "-ab". Keep this
			// chain in step with the order of bitRateList. "-aq" takes LAME's VBR quality (0 best).
			if (selectedBitrate == 0) {
				tag = "-aq";
				quality = "0";
			} else if (selectedBitrate == 1) {
				tag = "-aq";
				quality = "2";
			} else if (selectedBitrate == 2) {
				tag = "-aq";
				quality = "5";
			} else if (selectedBitrate == 3) {
				tag = "-ab";
				quality = "245k";
			} else if (selectedBitrate == 4) {
				tag = "-ab";
				quality = "192k";
			} else if (selectedBitrate== 5) {
				tag = "-ab";
				quality = "128k";
			}
			// Re-encodes with libmp3lame at a 44100 Hz sample rate. For example, selectedBitrate 4
			// inserts "-ab 192k", and the output path must stay the last argument.
			complexCommand = new String[] { "ffmpeg", "-i", txtFileInfo.getText().toString(), "-f", "mp3", "-acodec", "libmp3lame","-ar","44100", tag, quality,"-metadata", "title=" + title, "-metadata",
				"artist=" + artist, "-metadata", "album=" + album, txtOutfileInfo.getText().toString() };
		} else {
			Log.v("test", "AAC");
			// "-vn" drops the video and "-acodec copy" keeps the audio stream as it is, without
			// re-encoding, which is why the bitrate choice plays no part in this branch.
			complexCommand = new String[] { "ffmpeg", "-i", txtFileInfo.getText().toString(),"-vn", "-acodec",  "copy", "-metadata", "title=" + title, "-metadata",
					"artist=" + artist, "-metadata", "album=" + album, txtOutfileInfo.getText().toString() };
		}

		
		return complexCommand;
	}

	@Override
	public void onBackPressed() {
		// Yes closes the screen and passes the back press to StartApp. Rate opens the store page,
		// and No only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.exit_title))
				.setMessage(getResources().getString(R.string.exit_msg))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						StartAppAd.onBackPressed(MainActivity.this);
					}

				}).setNeutralButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(goToMarket);
						} catch (ActivityNotFoundException e) {
							// When no app handles the market scheme, the same listing is opened as
							// a web page instead.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
						}
						dialog.dismiss();
						finish(); 
					}
				}).setNegativeButton(getResources().getString(R.string.no), null).show();
	}
}
