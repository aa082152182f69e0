/*
 * Downloads one URL per queued intent to a file or directory on a background worker, and reports
 * each stage through in-process local broadcasts that carry the request's own extras.
 * onStartCommand runs on the main thread and handles cancel requests at once, while onHandleIntent
 * runs the download. The two share fromUri, timestamp and the cancel flags through volatile
 * fields. downloadFile holds a Wi-Fi lock, opens the connection through HttpHelper and streams the
 * body with a DownloadProgress callback, whose onProgress hands the cancel flag back to
 * HttpHelper. onCreate must run first so broadcastManager is set before any broadcast.
 */
package com.ixlevan.usarock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Callback of the current download, replaced on each download; onStartCommand and onDestroy
	 * set its cancelled flag from the main thread.
	 */
	volatile DownloadProgress progressListener;
	
	public static final String BROADCAST_PROGRESS = "com.ixlevan.usarock.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.ixlevan.usarock.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.ixlevan.usarock.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.ixlevan.usarock.FileDownloader.broadcast.DOWNLOADED";
	
	public static final String EXTRA_FROM_URI = "com.ixlevan.usarock.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ixlevan.usarock.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.ixlevan.usarock.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlevan.usarock.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.ixlevan.usarock.extra.OVERWRITE";
	
	public static final String EXTRA_PROGRESS_BYTES = "com.ixlevan.usarock.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ixlevan.usarock.extra.TOTAL_BYTES";
	
	public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usarock.extra.ERROR_MESSAGE";
	
	public static final String ACTION_CANCEL = "com.ixlevan.usarock.FileDownloader.action.CANCEL";
	public static final String EXTRA_TIMESTAMP = "com.ixlevan.usarock.extra.TIMESTAMP";
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand to match cancel
	 * requests against the running download.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Supplies HttpHelper's chunk size, records the total length and broadcasts PROGRESS on each
	 * callback until cancelled.
	 */
	final class DownloadProgress implements HttpHelper.ProgressCallback {

		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgress(String uri, Intent originalIntent) {
			fromUri = uri;
			this.originalIntent = originalIntent;
		}

		// 5% of the total size, but never less than 2 MB
		@Override
		public final int getChunkSize() {
			// Example: a 100 MB total gives 5 MB; a 10 MB total gives 0.5 MB, so 2 MB is used, as
			// it is while totalBytes is still 0.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long totalRead) {
			// Once cancelled, PROGRESS broadcasts stop and true goes back to HttpHelper.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, totalRead, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the target file on success, or when it already exists and overwrite is false.
	 * Returns null after an IOException, with ERROR already broadcast; a file name that cannot be
	 * guessed throws IllegalArgumentException out to onHandleIntent.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File downloadToFile = new File(toPath);
			// A directory target gets a file name guessed from the URL by URLUtil.
			if (downloadToFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename==null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				downloadToFile = new File(downloadToFile, filename);
			}
			// An existing file is kept without network access or a DOWNLOADING broadcast; the
			// caller still reports it as DOWNLOADED.
			if (!overwrite && downloadToFile.exists()) {
				return downloadToFile;
			}
			WifiManager.WifiLock wifiLock = null;
			WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in finally frees it; if acquire
					// is unsupported, the download goes on without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				String savePath = downloadToFile.getAbsolutePath();
				broadcastDownloading(fromUri, savePath, originalIntent);
				// Gets its own copy of the request intent, whose extras go into each PROGRESS
				// broadcast.
				progressListener = new DownloadProgress(fromUri, new Intent(originalIntent));
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
				if (connection != null) {
					// A content type in the unacceptable list becomes an IOException, so it takes
					// the ERROR path.
					if (unacceptableMimeTypes != null && HttpHelper.hasContentType(connection, unacceptableMimeTypes)) {
						connection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpHelper.download(connection, downloadToFile, progressListener);
				}
				return downloadToFile;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
			} finally {
				// Runs on every exit, including a thrown IllegalArgumentException.
				if (wifiLock!=null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	/**
	 * Each broadcast helper copies the request's extras first and then puts its own, so keys such
	 * as EXTRA_FROM_URI override same-named request values.
	 */
	private void broadcastProgress(String fromUri, long progress, long bytesTotal, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the other helpers, this one skips copying when the request has no extras.
		if (originalIntent != null && originalIntent.getExtras() != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread rather than queued behind the running download, so
			// it can stop that download mid-transfer. The intent still goes to super and is later
			// skipped by onHandleIntent.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the running download is ignored
				boolean timestampCheckOk = newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp;
				// A null URI cancels whatever is running, and an empty URI cancels nothing.
				// Otherwise the URI and the timestamp must match: with a running timestamp of 100,
				// a cancel stamped 90 is ignored, while 0 or 120 cancels.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampCheckOk)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Cleared per intent so that a cancel aimed at an earlier download does not stop this one.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri==null || toPath==null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancel wins over a returned file, and this CANCELLED follows the one sent from
		// onStartCommand. A null file without a cancel has already had its ERROR broadcast.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (downloadedFile != null) {
			broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
		}
	}
	
	@Override
	public void onDestroy() {
		// Destroying the service stops an in-flight download through the progress callback.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
}
