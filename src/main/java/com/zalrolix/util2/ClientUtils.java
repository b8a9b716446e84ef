package com.zalrolix.util2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Base64;

import com.taldaro.prefs.PreferenceStore;
import com.zalrolix.rest.response.dao.JWT;
import com.zalrolix.rest.response.dao.User;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ClientUtils {

    public static String cdiClientId = "CDI";
    public static String polyClientId = "POLY";
    public static String ipfClientId = "IPF";

    /** The store client sells books through its own store (User.cdi_store) and logs in with a JWT. */
    public static String storeClientId = cdiClientId;

    /** The client whose users get no words tab in the reading note. */
    public static final String RESTRICTED_CLIENT_ID = "IPF";

    /**
     * Expects at least two dot-separated parts; the second one is the payload.
     */
    private static String decodeJwtPayload(String jwt) {
        try {
            // split() takes a regex, so the dot is escaped to match a literal '.'.
            String[] jwtParts = jwt.split("\\.");
            return base64Decode(jwtParts[1]);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String base64Decode(String encoded) throws UnsupportedEncodingException {
        // JWT segments use the URL-safe alphabet ('-' and '_'), so the default alphabet would not
        // decode them.
        byte[] jwtData = Base64.decode(encoded, Base64.URL_SAFE);
        return new String(jwtData, "UTF-8");
    }

    public static boolean isCdiUser(User user) {
        return (user != null && user.client_id != null && user.client_id.equalsIgnoreCase(cdiClientId));
    }

    public static boolean isCdiClient(String client_id) {
        return (client_id != null && client_id.equalsIgnoreCase(cdiClientId));
    }

    public static boolean isIpfClient(String client_id) {
        return (client_id != null && client_id.equalsIgnoreCase(ipfClientId));
    }

    /**
     * Matches on the host of the intent's URI, ignoring case; an intent with no data or no host
     * gives false.
     */
    public static boolean isPolyDeepLink(Intent intent) {
        final Uri data = intent.getData();
        return (data != null && data.getHost() != null && data.getHost().equalsIgnoreCase(polyClientId));
    }

    public static boolean isPolyUser(User user) {
        return (user != null && user.client_id != null && user.client_id.equalsIgnoreCase(polyClientId));
    }

    public static boolean isPolyClient(String client_id) {
        return (client_id != null && client_id.equalsIgnoreCase(polyClientId));
    }

    /**
     * A token whose payload decodes to empty stores nothing, so earlier stored claims stay in
     * place.
     */
    public static void saveJwtClaims(Context context, String jwt) {

        String payload = decodeJwtPayload(jwt);
        if (payload.length() == 0) return;

        com.google.gson.Gson gson = new com.google.gson.Gson();
        JWT jwtClaims = gson.fromJson(payload, JWT.class);

        PreferenceStore.putString(context, "jwt", jwt);
        // Claims are in seconds and are stored as millisecond strings; 1000L keeps the product in
        // long, e.g. 1700000000 becomes 1700000000000.
        PreferenceStore.putString(context, "iat", String.valueOf(jwtClaims.iat * 1000L));
        PreferenceStore.putString(context, "exp", String.valueOf(jwtClaims.exp * 1000L));
        PreferenceStore.putString(context, "nbf", String.valueOf(jwtClaims.nbf * 1000L));
        PreferenceStore.putString(context, "member_id", String.valueOf(jwtClaims.member_id));
    }

    /**
     * Poly users always get US English whatever the device language; everyone else gets the device
     * default.
     */
    public static void applyLocale(Context context) {

        User user = User.get(context);
        Locale locale = ClientUtils.isPolyUser(user) ? Locale.US : Locale.getDefault();

        //will be used to override the current configuration
        Configuration configuration = new Configuration();

        configuration.locale = locale;

        //update configuration
        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());

    }

    /** A partner link is one whose host is the partner client, Poly. */
    public static boolean isPartnerDeepLink(Intent intent) {
        return isPolyDeepLink(intent);
    }

    public static boolean isPartnerClient(String client_id) {
        return isPolyClient(client_id);
    }

    public static boolean isStoreClient(String client_id) {
        return isCdiClient(client_id);
    }

    /** An external client signs in at authenticate/cdi and has its key renewed with the stored login. */
    public static boolean isExternalClient(String client_id) {
        return isCdiClient(client_id);
    }

    /** A general client signs in at authenticate/general with a hashed password. */
    public static boolean isGeneralClient(String client_id) {
        return isPolyClient(client_id) || isIpfClient(client_id);
    }

    /** The partner's key comes from its deep link, so an expired one can't be renewed here. */
    public static boolean isUnrenewableClient(String client_id) {
        return isPolyClient(client_id);
    }

    /** Store users hold book licences that expire. */
    public static boolean isLicensedUser(User user) {
        return isCdiUser(user);
    }

    /** Store users buy packages; a locked book sends them to their store page. */
    public static boolean isPackageUser(User user) {
        return isCdiUser(user);
    }

    public static boolean isAcademyUser(User user) {
        return user != null && isIpfClient(user.client_id);
    }

    public static boolean isGuaranteedLogUser(User user) {
        return isAcademyUser(user);
    }

    public static boolean isRestrictedUser(User user) {
        return user != null && user.client_id != null && user.client_id.equalsIgnoreCase(RESTRICTED_CLIENT_ID);
    }

}
