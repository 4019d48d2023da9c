/*
 * Process-wide singleton holding one Volley RequestQueue and one ImageLoader, so every caller
 * shares a single queue and a small bitmap cache. getInstance creates it on first use with the
 * caller's context; later calls return the same instance and ignore their argument.
 */
package net.elnorel.jockey.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager
{
	private static Context appContext;
	private static RequestManager instance;
	private ImageLoader imageLoader;
	private RequestQueue requestQueue;

	private RequestManager(Context context)
	{
		appContext = context;
		requestQueue = getRequestQueue();
		imageLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache()
				{
					// LruCache counts entries by default, so this keeps at most 20 bitmaps keyed
					// by URL.
					private final LruCache<String, Bitmap> cache = new LruCache<>(20);

					@Override
					public Bitmap getBitmap(String url)
					{
						return cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap)
					{
						cache.put(url, bitmap);
					}
				});
	}

	/**
	 * Synchronized so two threads racing on first use still create a single instance.
	 */
	public static synchronized RequestManager getInstance(Context context)
	{
		if (instance == null)
			instance = new RequestManager(context);
		return instance;
	}

	public RequestQueue getRequestQueue()
	{
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req)
	{
		getRequestQueue().add(req);
	}
}
