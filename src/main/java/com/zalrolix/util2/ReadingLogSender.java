/*
 * Background task that posts stored reading logs of types 1 to 4 to the server one by one and
 * deletes each from the local store once the server accepts it. onPreExecute loads the logs on the
 * UI thread, doInBackground sends them in list order, and onPostExecute reports the overall result
 * to Poly users through the event bus. The first failure stops the run, so that log and all after
 * it stay stored for a later attempt.
 */
package com.zalrolix.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.AppConfig;
import com.zalrolix.api.auth.ReadingLogUtils;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.dao.ReadingLog;
import com.zalrolix.rest.response.dao.User;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingLogSender extends AsyncTask<Void, Void, Boolean> {

    private ArrayList<ReadingLog> pendingLogs;
    private int mode;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String accessKey;

    public ReadingLogSender(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // The key is read once at construction and sent with every request of this run.
        accessKey = PreferenceStore.getString(context, "access_key");
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the list is fixed before any send
        // starts.
        pendingLogs = ReadingLogUtils.getLogsForTypes(context, 2, 4, 3, 1);
    }

    // Endpoint path for the log's type
    private String buildUrl(ReadingLog log) {
        // Each type has its own path ending in the book id; type 2 with bid 7 posts to
        // books/access/7.
        switch (log.type) {
            case 1:
                return "mdr/" + log.bid;
            case 2:
                return "books/access/" + log.bid;
            case 3:
                return "mdr/read/" + log.bid;
            case 4:
                return "books/star/" + log.bid;
            default:
                return null;
        }
    }

    private RequestBody buildRequestBody(ReadingLog log) {
        switch (log.type) {
            case 1:
            case 2:
                return new FormBody.Builder()
                        .add("accessKey", accessKey)
                        .add("stage", Integer.toString(log.stage))
                        .build();
            case 3:
                return new FormBody.Builder()
                        .add("accessKey", accessKey)
                        .add("studytime", Long.toString(log.duration))
                        .build();
            // Type 4 sends its stage value under the name score.
            case 4:
                return new FormBody.Builder()
                        .add("accessKey", accessKey)
                        .add("score", Integer.toString(log.stage))
                        .build();
            default:
                return null;
        }
    }

    private boolean sendLog(ReadingLog log) {
        Request request = new Request.Builder()
                .url(AppConfig.gateUrl + buildUrl(log))
                .post(buildRequestBody(log))
                .build();

        try {
            Response response = new OkHttpClient().newCall(request).execute();
            JSONObject jo = new JSONObject(response.body().string());
            // Both an HTTP success status and a body code of 200 are required; network or JSON
            // errors return false.
            return (response.isSuccessful() && jo.get("code").equals(200));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    private BaseResponse buildSuccessResponse() {
        BaseResponse response = new BaseResponse();
        response.code = 200;
        response.message = "OK";
        return response;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        boolean isSuccess = true;

        for (ReadingLog log : pendingLogs) {
            if (sendLog(log)) {
                // Only type 1 logs announce completion, with a locally built 200 OK response.
                if (log.type == 1) {
                    EventBus.post(new MdrDTO.StageComplete(200, log.bid, log.stage, buildSuccessResponse()));
                }
                // A log is deleted only after its send succeeds, keyed by type, page and read
                // time.
                ReadingLogStore.getInstance(context).deleteLog(log.type, log.page, log.read_time);
            } else {
                isSuccess = false;
                break;
            }
        }

        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Only Poly users get the result event, sent for success and failure alike.
        if (ClientUtils.isPolyUser(User.get(context))) {
            EventBus.post(new MdrDTO.SendReadingLog(isSuccess));
        }
    }

}
