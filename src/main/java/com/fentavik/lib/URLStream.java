/*
 * Fetches HTTP resources in three ways: a blocking read into a String, an asynchronous Volley GET
 * that resolves a Promise, and a streaming read that hands a buffered stream to an OnReadStream
 * callback. The streaming read backs both the cached in-memory copy of an instance's URL and the
 * bitmap download, which decodes through the shared StreamToBitmap. The two blocking paths pass
 * the URL through the settings override hook, wrap the connection with Firebase Performance
 * instrumentation and apply the same timeouts.
 */
package com.fentavik.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dorsaza.radarnow.api.networking.UrlFormatter;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLStream {
	
	/**
	 * Returned by readURLAsString instead of a body when getInputStream throws
	 * FileNotFoundException, which HttpURLConnection does for a missing resource. Any other
	 * failure returns null.
	 */
	public static final String fileNotFound = "File not found";
	/**
	 * Timeouts in milliseconds: 15000 for reads, 10000 for connecting.
	 */
	public static final int HTTP_SERVER_TIMEOUT_READ = 15 * 1000;
	public static final int HTTP_SERVER_TIMEOUT_CONNECT = 10 * 1000;
    /**
     * The first timeout is 3000 ms, with up to two retries and a backoff multiplier of 2. In
     * Volley's scheme the attempts wait 3000, then 9000, then 27000 ms.
     */
    protected static final RetryPolicy   sRetryPolicy = new DefaultRetryPolicy(3000, 2, 2);
	/**
	 * Every BitmapStreamReader decodes through this one shared instance, so replacing it changes
	 * decoding for all bitmap downloads.
	 */
	public static StreamToBitmap  mStreamReader = new StreamToBitmap();
	public static class StreamToBitmap {
		public Bitmap toBitmap(InputStream stream) {
			return BitmapFactory.decodeStream(stream);
		}
	}
	public interface OnReadStream {
		public void onReadStream(BufferedInputStream stream);
		public void onException(Exception e);
	}
	/**
	 * Ignores failures, so a subclass only has to implement onReadStream.
	 */
	public static abstract class SimpleStreamReader implements OnReadStream {
		@Override
		public void onException(Exception e) {
		}
	}

	private String 				_url;
	private byte[]              _inMemoryStream;
	
	static public void setTimeouts(HttpURLConnection conn) {
		conn.setConnectTimeout(HTTP_SERVER_TIMEOUT_CONNECT);
		conn.setReadTimeout(HTTP_SERVER_TIMEOUT_READ);
	}

	public URLStream(String url) 
	{
		this._url = url;
	}

	/**
	 * Blocks until the whole body is read or a timeout fires. It returns the body, the
	 * fileNotFound text, or null after any other exception, which is logged.
	 */
	static public String readURLAsString(String url)
	{
		String res = null;
		try {
			URL url2 = new URL(RadarNowSettings.overrideUrl(url));
			HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
			urlConnection.setRequestProperty("User-Agent", "RadarNow Android dev@mail.example");
			setTimeouts(urlConnection);

			try {
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				ByteArrayOutputStream bos	= new ByteArrayOutputStream();
				StreamUtils.copy(in, bos);
				res = bos.toString();
			}
			finally {
				// Disconnecting in finally releases the connection even when the copy throws
				// partway through.
				urlConnection.disconnect();
			}
		}
		catch (FileNotFoundException e) {
			res = fileNotFound;
		}
		catch (Exception e)
		{
			MightyLog.i("URLStream.readURLAsString exception [%s]: %s", url, e.toString());
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Returns at once with an unresolved Promise. Volley later sets it to the body, or to null on
	 * any error once the retry policy gives up. Caching is turned off, so every call goes to the
	 * network.
	 */
	static public Promise<String> readURLAsStringUsingVolley(final UrlFormatter url, RequestQueue requestQueue)
    {
        final Promise<String> result = new Promise<>();
        String urlDescription = url.format();
        StringRequest jsonObjReq = new StringRequest(Request.Method.GET, urlDescription,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        result.set(response);
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						result.set(null);
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                return url.params();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "app.example, contact@mail.example, RadarNow Android");
                return headers;
            }
        };

        jsonObjReq.setShouldCache(false);
        jsonObjReq.setRetryPolicy(sRetryPolicy);

        requestQueue.add(jsonObjReq);
        MightyLog.i("URLStream: volley request url: [%s] params: [%s]", url.formattedBase(), url.params());
        return result;
    }

	/**
	 * Calls reader.onReadStream synchronously. The stream is usable only inside that call, because
	 * the connection is disconnected as soon as it returns. IOExceptions, including a malformed
	 * URL, go to reader.onException and the log. Exceptions thrown by the reader itself propagate.
	 */
	public void readStream(OnReadStream reader) {
		try {
			URL url2 = new URL(RadarNowSettings.overrideUrl(_url));
			HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
			setTimeouts(urlConnection);
			try {
				InputStream in 	= new BufferedInputStream(urlConnection.getInputStream());
				reader.onReadStream((BufferedInputStream) in);
			}
			finally {
				urlConnection.disconnect();
			}
		} catch (IOException e) {
			reader.onException(e);
			MightyLog.i("URLStream.readStream exception ("+_url+"): "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the URL once and keeps the bytes. Each call returns a fresh ByteArrayInputStream
	 * over those bytes. If the download failed the cache stays null, this returns null, and the
	 * next call tries again.
	 */
	public InputStream getInMemoryStream()
	{
		if (_inMemoryStream == null) {
			readStream(new SimpleStreamReader() {
				@Override public void onReadStream(BufferedInputStream stream) {
					ByteArrayOutputStream out	= new ByteArrayOutputStream();
					BufferedOutputStream bout   = new BufferedOutputStream(out);
					try {
						StreamUtils.copy(stream, bout);
						_inMemoryStream =  out.toByteArray();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}});
		}
		if (_inMemoryStream != null) {
			return new ByteArrayInputStream(_inMemoryStream);
		}
		return null;
	}


    /**
     * getBitmap stays null if the connection failed or decoding threw.
     */
    public static class BitmapStreamReader implements OnReadStream {

        private Bitmap _bitmap;
        public Bitmap getBitmap() {return _bitmap;}

        @Override public void onReadStream(BufferedInputStream stream) {
            try {
                _bitmap = mStreamReader.toBitmap(stream);
            }
            catch (Exception e) {
                e.printStackTrace();
                _bitmap = null;
            }
        }

        @Override public void onException(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns null for a null or empty URL without touching the network. The finally block logs
	 * the elapsed time whether the download succeeds, fails or throws.
	 */
	static public Bitmap downloadBitmapFromURL(String url) {
		if (TextUtils.isEmpty(url)) return null;
		Timing timing = new Timing();
	    try {
	        URLStream urlStream = new URLStream(url);
	        BitmapStreamReader reader = new BitmapStreamReader();
	        urlStream.readStream(reader);
            return reader.getBitmap();
	    } finally {
	    	MightyLog.dd("downloading", "Downloaded image using no cache in "+timing.duration()+" ms. URL: "+url);
	    }
	}

}
