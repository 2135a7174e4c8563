package com.ixlanor.helpdesk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Image view that loads its image through a Volley {@link ImageLoader}
 * and reports the load result to an optional {@link ResponseObserver}.
 * */

public class VolleyImageView extends ImageView {
    /**
     * Null or empty means no image: any pending request is cancelled and the default image (or
     * nothing) is shown.
     */
    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    /**
     * The request bound to this view. Its URL is compared with mUrl so repeated layouts don't
     * restart the same load. Null means nothing is bound, so the next check starts a fresh
     * request.
     */
    private ImageLoader.ImageContainer mImageContainer;
    private ResponseObserver mObserver;

    public interface ResponseObserver {
        void onError();
        void onSuccess();
    }

    public VolleyImageView(Context context) {
        this(context, null);
    }

    public VolleyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolleyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setResponseObserver(ResponseObserver observer) {
        mObserver = observer;
    }

    /**
     * Sets URL of the image that should be loaded into this view. Note that calling this will
     * immediately either set the cached image (if available) or the default image specified by
     * {@link VolleyImageView#setDefaultImageResId(int)} on the view.
     *
     * NOTE: If applicable, {@link VolleyImageView#setDefaultImageResId(int)} and
     * {@link VolleyImageView#setErrorImageResId(int)} should be called prior to calling
     * this function.
     *
     * @param url The URL that should be loaded into this VolleyImageView
     * @param imageLoader ImageLoader that will be used to make the request.
     */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Both fields are set before the check below, which reads them. The loader must be
        // non-null whenever the URL is non-empty and the view has a size.
        mUrl = url;
        mImageLoader = imageLoader;
        // The URL has potentially changed. See if we need to load it.
        loadImageIfNecessary(false);
    }

    /**
     * Sets the default image resource ID to be used for this view while the VolleyImageView
     * fetches the image from the remote URL.
     *
     * @param defaultImage The default resource ID that should be loaded into this view
     *          while this VolleyImageView fetches the image from the specified URL.
     */
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    /**
     * Sets the error image resource ID to be used for this view in the event that the
     * image requested fails to load.
     *
     * @param errorImage The default resource ID that should be loaded into this view
     *          if the VolleyImageView fails to load the image from the specified URL.
     */
    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /**
     * Loads the image for the view if it isn't already loaded.
     *
     * @param isInLayoutPass True if this was invoked from a layout pass, false otherwise.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = this.getWidth();
        int height = this.getHeight();
        boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
        // if the view's bounds aren't known yet, and this is not a wrap-content/wrap-content
        // view, hold off on loading the image.
        if (width == 0 && height == 0 && !isFullyWrapContent) {
            // Loading is deferred, not dropped: onLayout calls this again once the bounds are
            // known.
            return;
        }
        // if the URL to be loaded in this view is empty, cancel any old requests and clear the
        // currently loaded image.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        // if there was an old request in this view, check if it needs to be canceled.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // The same URL is already loading or loaded, so there is nothing to do. This keeps
            // each layout pass from starting a new request.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                // if the request is from the same URL, return.
                return;
            } else {
                // if there is a pre-existing request, cancel it if it's fetching a different URL.
                mImageContainer.cancelRequest();
                // Shows the default while the new URL loads, so the image from the old URL does
                // not stay on screen.
                setDefaultImageOrNull();
            }
        }

        // The pre-existing content of this view didn't match the current URL. Load the new image
        // from the network.
        mImageContainer = mImageLoader.get(
                mUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A resource ID of 0 means no error image was set, and the current
                        // drawable is left unchanged.
                        if (mErrorImageId != 0) {
                            setImageResource(mErrorImageId);
                        }
                        if (mObserver != null) {
                            mObserver.onError();
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response,
                                           boolean isImmediate) {
                        // If this was an immediate response that was delivered inside of a
                        // layout pass do not set the image immediately as it will trigger a
                        // requestLayout inside of a layout. Instead, defer setting the image by
                        // posting back to the main thread.
                        if (isImmediate && isInLayoutPass) {
                            // The posted call passes false, so it runs outside the layout pass and
                            // sets the image then.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    onResponse(response, false);
                                }
                            });
                            return;
                        }

                        // Volley delivers an immediate response with a null bitmap on a cache
                        // miss. The default image covers that gap until the real bitmap arrives.
                        if (response.getBitmap() != null) {
                            setImageBitmap(response.getBitmap());
                            if (mObserver != null) {
                                mObserver.onSuccess();
                            }
                        } else if (mDefaultImageId != 0) {
                            setImageResource(mDefaultImageId);
                        }
                    }
                }
        );
    }

    private void setDefaultImageOrNull() {
        // A resource ID of 0 means unset, since int fields start at 0 until a setter is called.
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super so getWidth/getHeight reflect the new bounds. Passing true makes
        // immediate cache hits post their image instead of setting it mid-layout.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            // If the view was bound to an image request, cancel it and clear
            // out the image from the view.
            mImageContainer.cancelRequest();
            // Nulling the container afterwards defeats the same-URL check, so a later layout
            // reloads the image.
            setImageBitmap(null);
            // also clear out the container so we can reload the image if necessary.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws whenever the drawable state changes.
        invalidate();
    }

}
