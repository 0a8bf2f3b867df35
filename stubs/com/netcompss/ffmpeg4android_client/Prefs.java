/* Stand-in for the ffmpeg4android library: tells whether a transcoding is running. */
package com.netcompss.ffmpeg4android_client;

public class Prefs {
	public static boolean transcodingIsRunning = false;
}
