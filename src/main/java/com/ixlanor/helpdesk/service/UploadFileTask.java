/*
 * Uploads one file as a multipart POST built from UploadParameters on a background thread, then
 * gives a ResponseCallBack an Attachable describing the stored file, or an error message.
 * doInBackground builds the form, sends it, reads the whole response body into mResult and
 * compares the status with the expected success code; onPostExecute turns that outcome into the
 * callback result. Cancellation is checked between the steps and forwarded through onCancelled.
 */
package com.ixlanor.helpdesk.service;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.model.Attachable;
import com.ixlanor.helpdesk.model.FileInfo;
import com.ixlanor.helpdesk.model.UploadParameters;
import com.ixlanor.helpdesk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class UploadFileTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "UploadFileTask";
	private static final String FILE_TAG = "file";
	private UploadParameters mParameters;
	private FileInfo mFileInfo;
	private File mFile;	
	private String errorMessage = null;
	private String mAttachableType = null;
	private final String mAttachableId;
	private final long mFileSize;
	private ResponseCallBack mCallBack;	
	private StringBuilder mResult;
	private String mContentType;

	public UploadFileTask(UploadParameters parameters, File file, String attachableType, String attachableId, long fileSize, ResponseCallBack callBack, FileInfo fileInfo) {
		this.mParameters = parameters;
		this.mFile = file;
		this.mAttachableType = attachableType;
		this.mAttachableId = attachableId;
		this.mFileSize = fileSize;
		this.mCallBack = callBack;	
		this.mFileInfo = fileInfo;
	}

	public FileInfo getFileInfo() {
		return this.mFileInfo;
	}	

	@Override
	protected void onPreExecute()  {}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancel, so a cancelled upload never
		// produces a response call.
		mCallBack.onCancelled();
	}

	@Override
	protected Boolean doInBackground(String... values) {

		HttpClient client = new DefaultHttpClient();		
		HttpPost post = new HttpPost(mParameters.getUrl());		
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		String fileName = mFile.getName();		
		// The lowercase extension selects the Content-Type that is sent in the form and later
		// stored in the Attachable.
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
		mContentType = Utils.getContentType(extension);
		FileBody fileBody = new FileBody(mFile);

		// These form fields and the signed policy come from UploadParameters; the file part is
		// added last, after all the other fields, as S3-style form POSTs require.
		builder.addPart("key", new StringBody(mParameters.getKey(), ContentType.TEXT_PLAIN));
		builder.addPart("acl", new StringBody(mParameters.getAcl(), ContentType.TEXT_PLAIN));
		builder.addPart("AWSAccessKeyId", new StringBody(mParameters.getAWSAccessKeyId(), ContentType.TEXT_PLAIN));
		builder.addPart("policy", new StringBody(mParameters.getPolicy(), ContentType.TEXT_PLAIN));
		builder.addPart("signature", new StringBody(mParameters.getSignature(), ContentType.TEXT_PLAIN));
		builder.addPart("utf8", new StringBody("true", ContentType.TEXT_PLAIN));
		builder.addPart("Content-Type", new StringBody(mContentType, ContentType.TEXT_PLAIN));
		builder.addPart("success_action_status", new StringBody(mParameters.getSuccess_action_status(), ContentType.TEXT_PLAIN));
		builder.addPart("X-Requested-With", new StringBody("xhr", ContentType.TEXT_PLAIN));
		builder.addPart("x-amz-server-side-encryption", new StringBody("AES256", ContentType.TEXT_PLAIN));
		builder.addPart(FILE_TAG, fileBody);
		post.setEntity(builder.build());

		// Returning false after a cancel has no visible effect, because onCancelled, not
		// onPostExecute, receives the result.
		if (isCancelled()) {
			return false;
		}

		try {

			HttpResponse response = client.execute(post);

			if (isCancelled()) {
				return false;
			}

			HttpEntity resEntity = response.getEntity();

			if (isCancelled()) {
				return false;
			}

			mResult = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(resEntity.getContent()), 65728);
			String line = null;

			if (isCancelled()) {
				return false;
			}

			// readLine strips line breaks, so mResult holds the body with its lines joined
			// together.
			while ((line = reader.readLine()) != null) {
				mResult.append(line);
			}

			// The expected code comes from the same parameter sent as success_action_status, e.g.
			// "201" means only a 201 counts as success. A non-numeric value throws here; the catch
			// below logs it and the method returns false with errorMessage still null.
			int code = Integer.parseInt(mParameters.getSuccess_action_status());
			int responseCode = response.getStatusLine().getStatusCode();

			if (responseCode == code) {
				return true;
			} else {
				// The HTTP reason phrase becomes the error text handed to the callback.
				errorMessage = response.getStatusLine().getReasonPhrase();
			}

		} catch (Exception e) {
			ErrorHandler.getInstance().log(TAG, e);
		}

		return false;
	}  

	@Override
	protected void onProgressUpdate(Void... values) {		
		mCallBack.reportProgress("upload...");    
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// Success also needs a non-empty body, so a matching status with an empty response is
		// reported as a failure with a null error.
		if (success && mResult != null && mResult.length() > 0) {
			// The key template's "${filename}" is replaced with the file name and appended to the
			// upload URL, e.g. key "uploads/${filename}" with file "a.png" gives the URL followed
			// by "uploads/a.png".
			String key = mParameters.getKey().replace("${filename}", mFile.getName());
			String url = mParameters.getUrl() + key;
			// The file size is passed as its decimal string, next to the form-data uuid and the
			// built URL.
			Attachable attached = new Attachable(mAttachableId, mAttachableType, mFile.getName(), 
					mContentType, mParameters.getFormData().getUuid(), url, Long.toString(mFileSize));
			mCallBack.response(attached, null);
		} else {
			mCallBack.response(null, errorMessage);
		}
	}
}
