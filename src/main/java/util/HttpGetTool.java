/*
 * Runs a GET for the first URL passed to execute on the AsyncTask background thread. It returns
 * the body, or null on any exception, and onPostExecute logs that result on the main thread under
 * the tag. TPNSTask overrides onPostExecute to log more.
 */
package util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends one HTTP GET per execute(url) off the main thread and logs the server's answer under the
 * given tag.
 */
public class HttpGetTool extends AsyncTask<String, Void, String> {

	private final String tag;

	public HttpGetTool(Context context, String tag) {
		this.tag = tag;
	}

	@Override
	protected String doInBackground(String... urls) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(urls[0]));
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Shuts down the per-request client whether the call succeeded or threw.
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(tag, "response: " + result);
	}
}
