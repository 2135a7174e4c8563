/*
 * Builds one JSON object of the crash report, keyed by each ReportField name, and POSTs it to
 * BASE_URL with the token appended. A non-2xx answer, or any I/O or JSON failure, becomes a
 * ReportSenderException, so ACRA treats the report as not sent. The connection is disconnected in
 * every case.
 */
package com.ixlanor.helpdesk.utils;

import android.content.Context;
import android.util.Log;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends ACRA's report, one JSON line of the configured fields, to the Logentries HTTP intake under
 * the token.
 */
public class LogentriesSender implements ReportSender {

    private static final String TAG = LogentriesSender.class.getSimpleName();
    /**
     * Not final, so a run can point it at another intake.
     */
    public static String BASE_URL = "https://webhook.logentries.com/noformat/logs/";

    private final String mToken;

    public LogentriesSender(Context context, String token) {
        // The context is not kept; only the token is.
        mToken = token;
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        HttpURLConnection connection = null;
        try {
            JSONObject line = new JSONObject();
            for (Map.Entry<ReportField, String> field : report.entrySet()) {
                line.put(field.getKey().name(), field.getValue());
            }
            // The token is appended straight to BASE_URL, so BASE_URL must end with a slash.
            connection = (HttpURLConnection) new URL(BASE_URL + mToken).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset declared in the header.
            out.write(line.toString().getBytes("UTF-8"));
            out.close();
            // getResponseCode waits for the server's answer after the body was sent.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // ReportSenderException is not an IOException, so it skips the catch below and
                // leaves without a log line.
                throw new ReportSenderException("Logentries answered " + status);
            }
        } catch (IOException | JSONException e) {
            // Not through ErrorHandler: its report would come back here.
            Log.w(TAG, "crash report not sent: " + e.getMessage());
            throw new ReportSenderException("Logentries send failed", e);
        } finally {
            if (connection != null) {
                // Runs after success and failure alike.
                connection.disconnect();
            }
        }
    }
}
