/*
 * Sends name/value pairs as a form-encoded HTTP POST on a background thread, then reports the
 * outcome with a toast on the main thread. Callers must add parameters with addParam before
 * execute, because sendRequest encodes the list at send time. The background call stores the
 * response code and message in fields, and showResult reads them afterwards. On a 200 reply the
 * queued update identified by requestId is removed through OrderStore, whatever the status message
 * says.
 */
package com.valvovel.ascar.smartdriver.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.notifications.Toaster;
import com.valvovel.ascar.smartdriver.orders.OrderStore;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ServerPostTask extends AsyncTask<Void, Void, Void> {

    private String url;
    private Context context;
    private List<NameValuePair> params;
    /**
     * Stays null when the request fails before any response arrives, and showResult treats that as
     * server not found.
     */
    private Integer responseCode;
    private String responseMessage;

    private OrderStore updater = null;
    private Integer requestId;

    public ServerPostTask(Context context, String host, String adress) {
        this.context = context;
        params = new ArrayList<NameValuePair>();
        // Nothing is inserted between host and address, so the address must carry its own leading
        // slash.
        url = "http://" + host + adress;
    }

    /**
     * Also records requestId, which showResult uses to remove the matching queued update after a
     * successful reply.
     */
    public ServerPostTask(Context context, String host, String adress, OrderStore updater, Integer requestId) {
        this.context = context;
        params = new ArrayList<NameValuePair>();
        url = "http://" + host + adress;
        this.updater = updater;
        this.requestId = requestId;
    }



    /**
     * Joins the pairs as name=value separated by "&", encoding each side as UTF-8. For example
     * ("id","7") and ("note","a b") become id=7&note=a+b, and an empty list gives an empty string.
     */
    public static String encodeParams(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    @Override
    protected Void doInBackground(Void... unused) {
        sendRequest();
        return (null);
    }

    public void sendRequest() {
        URL postURL;
        try {
            postURL = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)
                    postURL.openConnection();
            // Output must be enabled before getOutputStream is called. The body is written and
            // closed before the response is read, and reading the response completes the exchange.
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    output, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            output.close();

            connection.connect();
            responseMessage = connection.getResponseMessage();
            responseCode = connection.getResponseCode();

            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    protected void showResult(Void unused) {
        Log.e("PGISAL", "server not found" + responseCode + " "
                + responseMessage + " " + url + " " + "OK".equals(responseMessage));
        // The switch unboxes responseCode, so the null check has to come first.
        if (responseCode != null) {
            switch (responseCode) {

                case HttpURLConnection.HTTP_OK:
                    OrderStore updater = new OrderStore();
                    updater.removeQueuedUpdate(requestId, context);
                    // Only a reason phrase of exactly "OK" shows the success toast. Other 200
                    // replies show the fault toast, even though the queued update has already been
                    // removed.
                    if ("OK".equals(responseMessage))
                        Toaster.showToast(R.string.changes_updated, context);
                    else
                        Toaster.showToast(R.string.server_report_fault, context);
                    break;

                // Every non-200 status is reported the same way as an unreachable server.
                default:
                    Toaster.showToast(R.string.server_not_found, context);
            }
        } else {
            Toaster.showToast(R.string.server_not_found, context);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }
}
