/*
 * Checks how NetworkUtils reads the active network from ConnectivityManager. The shadow taken in
 * setUp lets each test set the active NetworkInfo, and both isConnected and getConnectionType are
 * asserted against the same state.
 */
package com.taldaro.kit.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private Context context;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The Robolectric shadow of the app's ConnectivityManager, so setActiveNetworkInfo changes
        // what the system service reports to NetworkUtils.
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void noActiveNetworkIsNotConnected() {
        // null stands for no active network at all, which must read as not connected and as type
        // NONE.
        connectivity.setActiveNetworkInfo(null);

        assertFalse(NetworkUtils.isConnected(context));
        assertEquals(NetworkUtils.ConnectionType.NONE, NetworkUtils.getConnectionType(context));
    }

    @Test
    public void connectedMobileNetworkIsMobile() {
        // Arguments in order: detailed state, network type TYPE_MOBILE, subtype 0, available true,
        // state CONNECTED.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setActiveNetworkInfo(mobile);

        assertTrue(NetworkUtils.isConnected(context));
        assertEquals(NetworkUtils.ConnectionType.MOBILE, NetworkUtils.getConnectionType(context));
    }
}
