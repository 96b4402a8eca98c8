package com.MelteRex.Songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then tells the callback on the UI thread whether it went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onFinished(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFinished(success);
	}
}
