/*
 * Downloads an image on a background thread from the URL given to the constructor, decodes it into
 * a Bitmap and hands it to a ResponseCallBack on the UI thread. The arguments passed to execute
 * are not read.
 */
package com.ixlanor.helpdesk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("deprecation")
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	private String mUrl;
	private ResponseCallBack mCallBack;

	private StringBuilder mResult; 

	public DownloadImageTask(String url, ResponseCallBack callBack) {
		this.mUrl = url;
		this.mCallBack = callBack;					
	}

	@Override
	protected void onPreExecute()  {

	}

	@Override
	protected Bitmap doInBackground(String... values) {
		try {
			URL url = new URL(mUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, so the callback
			// can receive null both from here and from the IOException branch.
			Bitmap bitmap = BitmapFactory.decodeStream(input);			
			return bitmap;
		} catch (IOException e) {
			ErrorHandler.getInstance().log(DownloadImageTask.class.getSimpleName(), e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {		
		mCallBack.reportProgress("download...");    
	}  

	@Override
	protected void onPostExecute(final Bitmap bitmap) {
		// The error argument is always null, so a failed download reaches the caller only as a
		// null bitmap.
		mCallBack.response(bitmap, null);
	}
}
