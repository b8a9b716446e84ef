/*
 * Walks the sign-in values through PreferenceStore. They are stored with putString and
 * putCurrentUser, read back through the dedicated getters, and then removed by clear.
 */
package com.taldaro.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /** Sign-in saves the key and the user; logging out clears both. */
    @Test
    public void keepsSignInValuesUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has no username stored.
        assertNull(PreferenceStore.getString(context, "username"));

        // The value stored under "access_key" is what getLoginToken later returns.
        PreferenceStore.putString(context, "access_key", "key-1");
        PreferenceStore.putString(context, "username", "kim");
        PreferenceStore.putCurrentUser(context, "42");

        assertEquals("key-1", PreferenceStore.getLoginToken(context));
        assertEquals("kim", PreferenceStore.getString(context, "username"));
        assertEquals("42", PreferenceStore.getUserId(context));
        // hasUserId takes no context, yet it must follow both putCurrentUser and clear.
        assertTrue(PreferenceStore.hasUserId());

        PreferenceStore.clear(context);
        assertNull(PreferenceStore.getLoginToken(context));
        assertNull(PreferenceStore.getUserId(context));
        assertFalse(PreferenceStore.hasUserId());
    }
}
