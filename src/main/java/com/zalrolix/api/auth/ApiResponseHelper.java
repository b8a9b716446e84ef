/*
 * Base class of AuthService that turns a finished response into an EventBus event. handleResponse
 * posts the DTO unchanged for every status except 401. On a 401, the stored clientId decides
 * between renewing the access key, posting an empty result, or still posting the DTO. getAndroidId
 * supplies the device id that the auth calls send.
 */
package com.zalrolix.api.auth;

import android.content.Context;
import android.provider.Settings;

import com.taldaro.event.EventBus;
import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.api.ApiRetrofitFactory;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.payload.Results;
import com.zalrolix.rest.delivery.AbsDTO;

public abstract class ApiResponseHelper {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void handleResponse(Context context, int requestCode, int httpCode, AbsDTO dto) {

        // Example: a 401 for an external client posts nothing here. The event comes later from
        // renewAccessKey as AccessKeyRenewed, carrying this requestCode so its subscriber can
        // repeat the call.
        switch (httpCode) {
            case ApiRetrofitFactory.HTTP_UNAUTHORIZED:
                // the access key is no longer accepted; what follows depends on the client type
                String clientId = PreferenceStore.getString(context, "clientId");

                if (ClientUtils.isExternalClient(clientId)) {
                    AuthService.renewAccessKey(context, requestCode);

                } else if (ClientUtils.isUnrenewableClient(clientId)) {
                    EventBus.post(new Results.EmptyResult());

                } else {
                    EventBus.post(dto); // send regular response on error
                }

                break;

            default:
                EventBus.post(dto);
                break;
        }
    }
}
