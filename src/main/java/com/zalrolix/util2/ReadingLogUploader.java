/*
 * Background task that uploads type 0 reading logs in per-book batches of up to 20, deleting each
 * batch from the local store once the server accepts it. onPreExecute loads the logs,
 * doInBackground groups them by book id and posts each batch, and onPostExecute tells Poly users
 * only about failure.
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
import com.zalrolix.rest.response.dao.ReadingLog;
import com.zalrolix.rest.response.dao.User;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingLogUploader extends AsyncTask<Void, Void, Boolean> {

    private static final int BATCH_SIZE = 20;

    private ArrayList<ReadingLog> pendingLogs;
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String accessKey;

    public ReadingLogUploader(Context context) {
        this.context = context;
        accessKey = PreferenceStore.getString(context, "access_key");
    }

    @Override
    protected void onPreExecute() {
        pendingLogs = ReadingLogUtils.getLogsByType(context, 0);
    }

    private boolean uploadBatch(String bid, List<ReadingLog> logs) {
        try {
            // The list is wrapped as {list:[...]} and sent as the readingData form field.
            String logData = "{list:" + JsonUtils.toJson(logs) + "}";
            RequestBody requestBody = new FormBody.Builder()
                    .add("accessKey", accessKey)
                    .add("readingData", logData)
                    .build();
            Request request = new Request.Builder()
                    .url(AppConfig.gateUrl + "mdr/read/page/" + bid)
                    .post(requestBody)
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            JSONObject jo = new JSONObject(response.body().string());
            // Success needs both an HTTP success status and a body code of 200.
            return (response.isSuccessful() && jo.get("code").equals(200));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void markLogsSynced(List<ReadingLog> logs) {
        for (ReadingLog log : logs) {
            // Removes only the type 0 entries matching each log's page and read time.
            ReadingLogStore.getInstance(context).deleteLog(0, log.page, log.read_time);
        }
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        boolean isSuccess = true;

        HashMap<String, ArrayList<ReadingLog>> bookLogs = ReadingLogUtils.groupLogsByBook(pendingLogs);
        // A failure stops that book's remaining batches, but the loop moves on to the next book
        // with the result marked failed.
        for (String bid : bookLogs.keySet()) {
            ArrayList<ReadingLog> logs = bookLogs.get(bid);
            int from = 0;
            int to = from;
            while (logs != null && logs.size() > from) {
                // Each batch ends at most 20 past from: 45 logs go out as 0-20, 20-40 and 40-45.
                to = from + Math.min(logs.size() - from, BATCH_SIZE);
                List<ReadingLog> logsSubList = logs.subList(from, to);
                if (logsSubList.size() > 0) {
                    if (uploadBatch(bid, logsSubList)) {
                        markLogsSynced(logsSubList);
                        // from advances only on success, and a failed batch breaks out, so unsent
                        // logs stay stored.
                        from = to;
                    } else {
                        isSuccess = false;
                        break;
                    }
                }
            }
        }

        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (ClientUtils.isPolyUser(User.get(context))) {
            //Failed
            if (!isSuccess) {
                EventBus.post(new MdrDTO.SendReadingLog(isSuccess));
            }
        }
    }

}
