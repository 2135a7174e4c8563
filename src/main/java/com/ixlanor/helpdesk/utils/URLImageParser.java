/*
 * An Html.ImageGetter that answers each image tag with an empty placeholder drawable at once and
 * fills it in later from a background AsyncTask. Sources without "http" are prefixed with the
 * server URL and fetched with the user's credentials, while the rest are fetched with no extra
 * headers. When a download succeeds, the placeholder receives the image and its bounds, and the
 * owning TextView is invalidated and made taller by the image height.
 */
package com.ixlanor.helpdesk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;
import android.widget.TextView;

import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.manager.PreferencesManager;
import com.ixlanor.helpdesk.model.Constants;
import com.ixlanor.helpdesk.model.Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLImageParser implements Html.ImageGetter {

	Context mContext;
	TextView mContainer;

	public URLImageParser(TextView mContainer, Context context) {
		this.mContext = context;
		this.mContainer = mContainer;
	}

	/**
	 * Example: a relative source ending in "?thumb=true" becomes SERVER_URL plus the path with
	 * that query cut off. Because contains("http") matches anywhere in the string, a relative path
	 * that merely contains "http" is treated as absolute and fetched as public.
	 */
	public Drawable getDrawable(String source) {

		String url = source;

		boolean isPrivate = true;
		if (!source.contains("http")) {
			url = Constants.SERVER_URL + source;
			if (url.contains("?thumb=true")) {
				url = url.substring(0, url.indexOf("?thumb=true"));
			} else {
				isPrivate = true;
			}
		} else {
			isPrivate = false;
		}

		// The placeholder returns immediately with no content; the task fills in its drawable
		// field and bounds after the download.
		URLDrawable mDrawable = new URLDrawable();
		ImageGetterAsyncTask mGetterAsyncTask = new ImageGetterAsyncTask(mDrawable, isPrivate);
		mGetterAsyncTask.execute(url);

		return mDrawable;
	}

	/**
	 * As an inner class, the task reaches the outer parser's TextView so it can resize it when the
	 * image arrives.
	 */
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {

		URLDrawable urlDrawable;

		boolean isPrivate = false;

		public ImageGetterAsyncTask(URLDrawable d, boolean isPrivate) {
			this.urlDrawable = d;
			this.isPrivate = isPrivate;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			if (isPrivate) {
				return fetchPrivateDrawable(source);
			} else {
				return fetchPublicDrawable(source);
			}
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				int dx = 0;
				int dy = 0;
				urlDrawable
						.setBounds(dx, dy, dx + result.getIntrinsicWidth(), dy
								+ result.getIntrinsicHeight());
				urlDrawable.drawable = result;
				mContainer.invalidate();

				int oldHeight = mContainer.getHeight();
				mContainer.setHeight(oldHeight + result.getIntrinsicHeight());
			}
		}

		/**
		 * The Authorization header depends on the login role. The ixlanor role sends
		 * username:password as Basic. The googleSSO and SAML roles send username:token under
		 * "google_token" or "saml_token". Any other role sends no Authorization header. Redirects
		 * are not followed automatically. Only a non-200 response produces an image, which is read
		 * from its Location header.
		 */
		public Drawable fetchPrivateDrawable(String urlString) {
            Drawable drawable = null;
            // Any exception, such as a missing Location header making new URL(null) throw, ends in
            // a null result that onPostExecute ignores.
            try {
                final URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/vnd.ixlanor.v1.3+json");

                Credentials credentials = LocalStorage.getInstance().getAppState()
                        .getCredentials();
                if (credentials.getLoginRole() == PreferencesManager.LoginRole.ixlanor) {
                    String authString = credentials.getUsername() + ":"
                            + credentials.getPassword();
                    String authEncoded = Base64.encodeToString(authString.getBytes(),
                            Base64.NO_WRAP);
                    connection
                            .setRequestProperty("Authorization", "Basic " + authEncoded);
                } else if (credentials.getLoginRole() == PreferencesManager.LoginRole.googleSSO) {
                    String encode = credentials.getUsername() + ":"
                                + credentials.getToken();
                    String authEncoded= Base64.encodeToString(encode.getBytes(), Base64.NO_WRAP);
                    connection.setRequestProperty("Authorization", "google_token " + authEncoded);
                } else if (credentials.getLoginRole() == PreferencesManager.LoginRole.SAML) {
                    String encode = credentials.getUsername() + ":"
                            + credentials.getToken();
                    String authEncoded= Base64.encodeToString(encode.getBytes(), Base64.NO_WRAP);
                    connection.setRequestProperty("Authorization", "saml_token " + authEncoded);
                }

                // The authentication and IXLANOR headers are sent whatever the login role,
                // including roles that get no Authorization header.
                connection.setRequestProperty("authentication", credentials.getAuthentication());
                connection.setRequestProperty("IXLANOR", Constants.getUserAgent());
                connection.disconnect();
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                // The image itself is served from the redirect target
                if (connection.getResponseCode() != 200) {
                    String location = connection.getHeaderField("Location");
                    HttpURLConnection con = (HttpURLConnection) new URL(location).openConnection();
                    // The redirect target is fetched with no credentials; setUseCaches allows a
                    // cached response to be reused.
                    con.setUseCaches(true);
                    InputStream is = con.getInputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes the image at full resolution.
                    options.inSampleSize = 1;
                    Bitmap imageAsBitmap = BitmapFactory.decodeStream(is, null, options);
                    // System resources are used, so the bitmap's density comes from the system
                    // rather than the app's display metrics.
                    drawable = new BitmapDrawable(Resources.getSystem(), imageAsBitmap);
                    is.close();

                    int dx = 0;
                    int dy = 0;
                    drawable.setBounds(dx, dy, dx + drawable.getIntrinsicWidth(), dy
                            + drawable.getIntrinsicHeight());
                }
                return drawable;
            } catch (Exception e) {
                return null;
            }
		}

		/**
		 * A plain request with no headers, following redirects by default. Only IOException is
		 * caught, so other exceptions propagate out of doInBackground.
		 */
		private Drawable fetchPublicDrawable(String urlString) {
			try {
				InputStream is = null;

				final URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.connect();
				is = connection.getInputStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				Bitmap imageAsBitmap = BitmapFactory.decodeStream(is, null,
						options);

				Drawable drawable = new BitmapDrawable(Resources.getSystem(),
						imageAsBitmap);

				int dx = 0;
				int dy = 0;
				drawable.setBounds(dx, dy, dx + drawable.getIntrinsicWidth(), dy
						+ drawable.getIntrinsicHeight());
				return drawable;

			} catch (IOException e) {
				return null;
			}
		}

	}
}
