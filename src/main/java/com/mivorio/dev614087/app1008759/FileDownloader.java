/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast carrying the request's extras plus the source URI. onHandleIntent reads the
 * extras, startDownload resolves the target file, holds a wifi lock and hands the transfer to
 * DownloadTask with a ProgressListener, and onHandleIntent then reports DOWNLOADED or CANCELLED.
 * Cancel requests are caught in onStartCommand on the main thread, so they act while a download
 * runs; they and onDestroy set volatile cancel flags the worker reads. broadcastManager is set in
 * onCreate, before any broadcast.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Relays DownloadTask progress as PROGRESS broadcasts and returns its own cancel flag from
	 * each progress call, so the download side sees a cancel set on another thread.
	 */
	final class ProgressListener implements DownloadTask.ProgressCallback {
		private long totalBytes;

		private String fromUri;

		private Intent originalIntent;

		/**
		 * Set from the main thread by onStartCommand or onDestroy; once true, progress broadcasts
		 * stop.
		 */
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(final long downloadedBytes) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev614087.app1008759.extra.PROGRESS_BYTES", downloadedBytes);
				intent.putExtra("com.mivorio.dev614087.app1008759.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total size, but never under 2 MiB: 100 MiB gives 5 MiB, 10 MiB
			// gives 512 KiB so 2 MiB is used, and a total still at 0 also gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}

	/**
	 * Source URI and timestamp of the request being handled, read by onStartCommand to decide
	 * whether a cancel matches it.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Cancel flag for the current request; reset as each request starts and checked after
	 * startDownload returns.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	ProgressListener progressListener;

	/**
	 * Returns the file written, the existing file when overwriting is off, or null when an
	 * argument is null or an IOException was reported as an ERROR broadcast.
	 */
	private File startDownload(final String fromUri, final String toPath, final String acceptHeader,
			final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			// Determine output file name if destination path is directory
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// The name comes from the URI alone, as no content disposition or MIME type is
				// passed.
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				toFile = new File(toFile, fileName);
			}
			// Keep an existing file unless asked to overwrite it
			if (!overwrite && toFile.exists())
				return toFile;
			// Hold a wifi lock for the whole download
			final WifiManager wMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
			try {
				try {
					if (wLock != null) {
						// Not reference counted, so the one release in finally frees it.
						wLock.setReferenceCounted(false);
						try {
							wLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					final String toPathAbsolute = toFile.getAbsolutePath();
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null)
						intent.putExtras(originalIntent.getExtras());
					intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", toPathAbsolute);
					broadcastManager.sendBroadcast(intent);
					// The listener gets a copy of the request intent and is kept in a field so
					// onStartCommand and onDestroy can flag it.
					progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
					DownloadTask.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
					return toFile;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), originalIntent);
				}
			} finally {
				// Runs on success, on an IOException and on any unchecked exception, so the lock
				// is never kept after the attempt.
				if (wLock != null && wLock.isHeld())
					wLock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flag the listener so its next onProgress call returns true.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel stops the running download only, not those queued behind it.
		cancelled = false;
		sourceUri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev614087.app1008759.extra.TIMESTAMP", 0L);
		final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app1008759.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.OVERWRITE", true);

		if (sourceUri != null && toPath != null) {
			final File toFile = startDownload(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

			// A cancel that arrived during the download wins over a returned file; a null toFile
			// here means startDownload already broadcast the error.
			if (cancelled)
				broadcastCancelled(sourceUri, intent);
			else if (toFile != null) {
				final String toPathAbsolute = toFile.getAbsolutePath();
				final Intent downloaded = new Intent();
				downloaded.setAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					downloaded.putExtras(intent.getExtras());
				downloaded.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", sourceUri);
				downloaded.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", toPathAbsolute);
				broadcastManager.sendBroadcast(downloaded);
			}
		} else {
			// A missing source URI or target path is reported as an error rather than ignored.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev614087.app1008759.FileDownloader.action.CANCEL")) {
				// A missing URI extra cancels whatever is running, an empty one cancels nothing,
				// and any other must equal sourceUri with timestampOk true.
				final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
				final long ts = intent.getLongExtra("com.mivorio.dev614087.app1008759.extra.TIMESTAMP", 0L);
				// Zero on either side skips the check; otherwise an older cancel is ignored, e.g.
				// running request 500, cancel 400 ignored, cancel 600 accepted.
				final boolean timestampOk = ts == 0L || timestamp == 0L || ts >= timestamp;
				// Cancel only if the request targets the current download (or all downloads)
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
				}
				// A cancel is not work for onHandleIntent, which would report it as an error.
				return START_NOT_STICKY;
			}
		}
		// Every other intent is queued by IntentService for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
