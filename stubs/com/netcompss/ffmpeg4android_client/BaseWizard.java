/*
 * Stand-in for the ffmpeg4android library's BaseWizard: runs the command with the ffmpeg
 * found on the PATH (Debian's package), with a progress dialog and notifications.
 */
package com.netcompss.ffmpeg4android_client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Setters only store values, so all of them, the command and output path above all, must be set
 * before runTranscoing. It shows a spinner dialog and a low-importance notification, then runs the
 * command on a worker thread with stderr merged into the logged output. Back on the UI thread, it
 * replaces the notification with the finished message only if the exit code is 0 and the output
 * file exists; otherwise it shows the stopped message. It then dismisses the dialog and clears
 * Prefs.transcodingIsRunning.
 */
public class BaseWizard extends Activity {
	private static final String CHANNEL_ID = "ffmpeg4android";
	private static final int NOTIFICATION_ID = 1;
	private String[] commandComplex;
	private String outputFilePath, progressDialogTitle, progressDialogMessage;
	private String notificationMessage, notificationTitle, finishedMessageTitle, finishedMessageDesc, stoppedMessage;
	private int notificationIcon;

	public void setCommandComplex(String[] commandComplex) {
		this.commandComplex = commandComplex;
	}

	public void setOutputFilePath(String outputFilePath) {
		this.outputFilePath = outputFilePath;
	}

	public void setProgressDialogTitle(String progressDialogTitle) {
		this.progressDialogTitle = progressDialogTitle;
	}

	public void setProgressDialogMessage(String progressDialogMessage) {
		this.progressDialogMessage = progressDialogMessage;
	}

	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public void setNotificationfinishedMessageTitle(String finishedMessageTitle) {
		this.finishedMessageTitle = finishedMessageTitle;
	}

	public void setNotificationfinishedMessageDesc(String finishedMessageDesc) {
		this.finishedMessageDesc = finishedMessageDesc;
	}

	public void setNotificationStoppedMessage(String stoppedMessage) {
		this.stoppedMessage = stoppedMessage;
	}

	/* Runs the command off the UI thread; Prefs.transcodingIsRunning is true until it ends. */
	public void runTranscoing() {
		final ProgressDialog dialog = ProgressDialog.show(this, progressDialogTitle, progressDialogMessage, true);
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, notificationTitle,
				NotificationManager.IMPORTANCE_LOW));
		manager.notify(NOTIFICATION_ID, notification(notificationTitle, notificationMessage));
		Prefs.transcodingIsRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int exitCode = -1;
				try {
					Process process = new ProcessBuilder(commandComplex).redirectErrorStream(true).start();
					// No open standard input: ffmpeg would wait on it at an overwrite prompt.
					process.getOutputStream().close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = reader.readLine()) != null;)
						Log.v("ffmpeg4android", line);
					exitCode = process.waitFor();
				} catch (Exception e) {
					Log.e("ffmpeg4android", "Transcoding failed", e);
				}
				final boolean finished = exitCode == 0 && new File(outputFilePath).isFile();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						manager.notify(NOTIFICATION_ID, finished ? notification(finishedMessageTitle, finishedMessageDesc)
								: notification(notificationTitle, stoppedMessage));
						dialog.dismiss();
						Prefs.transcodingIsRunning = false;
					}
				});
			}
		}).start();
	}

	private Notification notification(String title, String text) {
		return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(notificationIcon).setContentTitle(title)
				.setContentText(text).build();
	}
}
