/*
 * Downloads one URL to a local file path on a background thread and reports the outcome to a
 * listener on the main thread. Only the first DownloadParams passed to execute is used.
 * doInBackground wraps it in a DownloadResult whose flag becomes true only after the whole body is
 * written. onPostExecute then routes that result to onFileDownloaded or onFileDownloadError.
 */
package com.brateria.net;

import android.os.AsyncTask;

import com.brateria.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloaderTask extends AsyncTask<FileDownloaderTask.DownloadParams, Void, FileDownloaderTask.DownloadResult> {
	
	//region DownloadParams
	public static class DownloadParams {
		private String url;
		private String fileTo;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getFileTo() {
			return fileTo;
		}

		public void setFileTo(String fileTo) {
			this.fileTo = fileTo;
		}
	}
	//endregion
	
	//region DownloadResult
	public static class DownloadResult {
		private DownloadParams params;
		/**
		 * Set to false at the start of doInBackground and to true only after the final read
		 * returns -1.
		 */
		private Boolean downloadSucceed;

		public DownloadParams getParams() {
			return params;
		}

		public void setParams(DownloadParams params) {
			this.params = params;
		}

		public Boolean getDownloadSucceed() {
			return downloadSucceed;
		}

		public void setDownloadSucceed(Boolean downloadSucceed) {
			this.downloadSucceed = downloadSucceed;
		}
	}
	//endregion
	
	//region FileDownloaderListener
	public interface FileDownloaderListener {
		void onFileDownloaded(String url, String fileTo);
		void onFileDownloadError(String url, String fileTo);
	}
	//endregion

	private WeakReference<FileDownloaderListener> downloaderListenerRef = null;

	public FileDownloaderTask(FileDownloaderListener downloaderListener) {
		this.downloaderListenerRef = new WeakReference<>(downloaderListener);
	}
	
	@Override
	protected FileDownloaderTask.DownloadResult doInBackground(DownloadParams... params) {
		DownloadParams downloadParams = params[0];
		DownloadResult downloadResult = new DownloadResult();
		downloadResult.setParams(downloadParams);
		downloadResult.setDownloadSucceed(false);
		HttpURLConnection urlConnection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(downloadParams.getUrl());
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				downloadResult.setDownloadSucceed(false);
				return downloadResult;
			}

			urlConnection.getContentLength();

			input = urlConnection.getInputStream();
			// Opened only after the status check, so a non-200 response never creates or truncates
			// the target file.
			output = new FileOutputStream(downloadParams.getFileTo());

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			// Copies in 4096-byte chunks until read returns -1; cancellation is checked before
			// each write, and stopping early leaves a partial file at fileTo with the result
			// marked failed.
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					input.close(); 
					downloadResult.setDownloadSucceed(false);
					return downloadResult;
				} else {
					total += count;
					output.write(data, 0, count);
				}
			}
			downloadResult.setDownloadSucceed(true);
		} catch (Exception e) {
			Log.d("FileDownloader", "Error downloading " + downloadParams.getUrl() + " to " + downloadParams.getFileTo(), e);
			downloadResult.setDownloadSucceed(false);
		} finally {
			// Runs on every exit path, including the early returns for a bad status or
			// cancellation.
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return downloadResult;
	}

	@Override
	protected void onPostExecute(DownloadResult downloadResult) {
		super.onPostExecute(downloadResult);
		FileDownloaderListener downloaderListener = downloaderListenerRef.get();
		if( downloaderListener != null && downloadResult != null) {
			if( downloadResult.getDownloadSucceed()) {
				downloaderListener.onFileDownloaded(downloadResult.getParams().getUrl(), downloadResult.getParams().getFileTo());
			} else {
				downloaderListener.onFileDownloadError(downloadResult.getParams().getUrl(), downloadResult.getParams().getFileTo());
			}
		}
	}
	
}
