/*
 * Sends reading progress, stage logs and voice recordings to the reading service. submitStage
 * writes the stage to the local log, then either starts the background sender when online or posts
 * an offline event whose kind depends on the user type. uploadMdrLogs resends stored stage logs
 * with one call per log and writes back the ones that did not go through. uploadRecording posts a
 * StudyDTO.RecordUpload for each upload it starts, and deleteRecordings sends a delete without
 * reading the outcome.
 */
package com.zalrolix.api.auth;

import android.content.Context;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.taldaro.util.AudioUtils;
import com.taldaro.kit.network.NetworkUtils;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.api.ReadingApi;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.util2.DateUtils;
import com.zalrolix.util2.ReadingLogSender;
import com.zalrolix.util2.ReadingLogUploader;
import com.zalrolix.readinglog.ReadingLogStore;
import com.zalrolix.rest.delivery.MdrDTO;
import com.zalrolix.rest.delivery.StudyDTO;
import com.zalrolix.rest.response.BaseResponse;
import com.zalrolix.rest.response.SoundResponse;
import com.zalrolix.rest.response.dao.MDRLog;
import com.zalrolix.rest.response.dao.User;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Api for study related methods
 */
public class StudyApi extends ApiResponseHelper {
  public static void deleteRecordings(final Context context, String bid) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    ReadingApi readingApi = retrofit.create(ReadingApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // Both callbacks are empty, so no event is posted and callers cannot learn whether the delete
    // worked.
    Call<BaseResponse> call = readingApi.deleteReading(bid, token, 4);
    call.enqueue(new Callback<BaseResponse>() {
      @Override
      public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
      }

      @Override
      public void onFailure(Call<BaseResponse> call, Throwable t) {
      }
    });
  }

  public static void submitStage(Context context, int requestCode, String bid, int stage,
      boolean isUpdate) {
    //Mark in local log
    if (isUpdate) {
      // Only updates are logged, with 1 as the second logStage argument; a call with isUpdate
      // false writes nothing here.
      ReadingLogStore.getInstance(context).logStage(bid, 1, stage,
          DateUtils.formatIsoMillisUtc(System.currentTimeMillis()));
    }
    // Send log online
    if (NetworkUtils.isConnected(context)) {
      // Stage 3 starts ReadingLogUploader before the ReadingLogSender that every online stage
      // starts.
      if (stage == 3) {
        new ReadingLogUploader(context).execute();
      }
      new ReadingLogSender(context, requestCode).execute();
    } else {
      // When offline, poly users get SendReadingLog, true only for stages 1 and 5 and whatever
      // isUpdate is. Other users get StageCompleteOffline only when the stage was logged above.
      if (ClientUtils.isPolyUser(User.get(context))) {
        if (stage == 1
            || stage == 5) {
          EventBus.post(new MdrDTO.SendReadingLog(true));
        } else {
          EventBus.post(new MdrDTO.SendReadingLog(false));
        }
      } else {
        if (isUpdate) {
          EventBus.post(new MdrDTO.StageCompleteOffline(bid, stage));
        }
      }
    }
  }

  public static void uploadMdrLogs(final Context context, final ArrayList<MDRLog> mdrLogs) {
    // Null or empty input returns before any request. When offline the method also does nothing
    // and leaves the stored logs as they are.
    if (mdrLogs == null || mdrLogs.size() == 0) {
      return;
    }
    if (NetworkUtils.isConnected(context)) {
      Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
      ReadingApi readingApi = retrofit.create(ReadingApi.class);
      String token = PreferenceStore.getString(context, "access_key");
      final ArrayList<MDRLog> successSubmitItems = new ArrayList<>();
      final ArrayList<MDRLog> failureSubmitItems = new ArrayList<>();
      final ArrayList<MDRLog> loggedInUserItems = new ArrayList<>();
      for (MDRLog item : mdrLogs) {
        // Logs of other users get no request. They go straight into the failures, so they count
        // toward the total and are written back, and a null userId throws here.
        if (item.userId.equals(PreferenceStore.getUserId(context))) {
          loggedInUserItems.add(item);
        } else {
          failureSubmitItems.add(item);
        }
      }

      // One call per log is enqueued at once. All the callbacks share the lists, and only the
      // callback that completes the count writes back.
      for (final MDRLog pending : loggedInUserItems) {
        Call<BaseResponse> call = readingApi.submitStage(pending.bid, token, pending.stage);
        call.enqueue(new Callback<BaseResponse>() {
          @Override
          public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
            MdrDTO.StageComplete result =
                new MdrDTO.StageComplete(response.code(), pending.bid, pending.stage, response.body());
            if (result.success) {
              successSubmitItems.add(pending);
            } else {
              failureSubmitItems.add(pending);
            }
            // Each callback adds to one list, and the callback that brings the total to the input
            // size writes back the failures, none when every item succeeded. Example: 5 logs, 2
            // from another user, 3 sent; the third callback reaches 5. If no log belongs to the
            // current user, no call is made and this never runs.
            if (successSubmitItems.size() + failureSubmitItems.size() == mdrLogs.size()) {
              MDRLog.refreshMDRLog(context, failureSubmitItems);
            }
          }

          @Override
          public void onFailure(Call<BaseResponse> call, Throwable t) {
            failureSubmitItems.add(pending);
            // Unlike onResponse, this path writes back only when at least one item failed.
            if (successSubmitItems.size() + failureSubmitItems.size() == mdrLogs.size()) {
              if (failureSubmitItems.size() > 0) {
                MDRLog.refreshMDRLog(context, failureSubmitItems);
              }
            }
          }
        });
      }
    }
  }

  public static void uploadRecording(final Context context, final String bookId,
      final int pageNumber, final File sound) {
    Retrofit retrofit = ApiRetrofitFactory.createRetrofit();
    ReadingApi recordingApi = retrofit.create(ReadingApi.class);
    String token = PreferenceStore.getString(context, "access_key");
    // With a null or missing file nothing is sent and no RecordUpload is posted, so a caller
    // waiting for one gets no event.
    if (sound != null && sound.exists()) {
      // The duration is measured from the file before upload and sent as text, in whatever unit
      // AudioUtils.getDuration returns.
      long duration = AudioUtils.getDuration(sound.getPath());
      // Token, book id, page and duration each go as a separate text/plain part. The file goes as
      // audio/mp4, the MPEG-4/AAC the recorder writes.
      RequestBody access =
          RequestBody.create(MediaType.parse("text/plain"), token);
      RequestBody bookID =
          RequestBody.create(MediaType.parse("text/plain"), bookId);
      RequestBody page =
          RequestBody.create(MediaType.parse("text/plain"), String.valueOf(pageNumber));
      RequestBody requestDuration =
          RequestBody.create(MediaType.parse("text/plain"), String.valueOf(duration));
      RequestBody requestSound =
          RequestBody.create(MediaType.parse("audio/mp4"), sound);
      // bookId goes both as the first argument and as its own multipart part.
      Call<SoundResponse> call =
          recordingApi.uploadPronunciation(bookId, access, bookID, page, requestDuration,
              requestSound);
      call.enqueue(new Callback<SoundResponse>() {
        @Override
        public void onResponse(Call<SoundResponse> call, Response<SoundResponse> response) {
          // Posted directly, not through handleResponse; the body is null for non-2xx codes.
          StudyDTO.RecordUpload recordUpload = new StudyDTO.RecordUpload(response.code(), response.body());
          EventBus.post(recordUpload);
        }

        @Override
        public void onFailure(Call<SoundResponse> call, Throwable t) {
          EventBus.post(new StudyDTO.RecordUpload(ApiRetrofitFactory.NO_RESPONSE));
        }
      });
    }
  }
}
