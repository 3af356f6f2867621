/*
 * Downloads the text at a URL on a background thread and hands it to a ResultListener on the main
 * thread. execute must receive the URL string as its first parameter. doInBackground calls fetch,
 * AsyncTask passes the returned value to onPostExecute, and onPostExecute calls deliver. Non-200
 * replies and I/O errors are only logged, and the listener then receives null.
 */
package com.valvovel.ascar.smartdriver.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class OrdersDownloadTask extends AsyncTask{
	String response;
	public ResultListener listener = null;
	String tag;
	
	public OrdersDownloadTask (ResultListener updateResultListener, String tag) {
		this.listener = updateResultListener;
		this.tag=tag;
	}
	/**
	 * Joins every line with its line break dropped, so "a\nb" becomes "ab". On a read error it
	 * returns whatever was read before the error.
	 */
	public String readStream(InputStream in) {
	    BufferedReader reader = null;
	    StringBuffer response = new StringBuffer();
	    try {
	        reader = new BufferedReader(new InputStreamReader(in));
	        String line = "";
	        while ((line = reader.readLine()) != null) {
	            response.append(line);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return response.toString();
	}
	

	protected String fetch (String ...adress) {
		URL url;
		try {
			url = new URL(adress[0]);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			int responseCode = urlConnection.getResponseCode();
			// Only a 200 reply fills response; any other code leaves it unset.
			if(responseCode == HttpURLConnection.HTTP_OK){
				response = readStream(urlConnection.getInputStream());
				Log.v("Orders", response);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
		
	}
	/**
	 * Runs on the main thread after the download. It needs the listener given to the constructor
	 * to be non-null.
	 */
	protected void deliver(String result) {
		listener.onResult(result);
	}
	@Override
	protected Object doInBackground(Object[] params) {
		return fetch((String) params[0]);
	}
	@Override
	protected void onPostExecute(Object result) {
		deliver((String)result);
	}

}
