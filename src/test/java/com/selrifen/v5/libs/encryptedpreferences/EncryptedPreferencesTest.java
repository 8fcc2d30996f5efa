/*
 * Stores a string and a boolean under one password and reads them back. It checks that the plain
 * token does not appear in the underlying shared preferences, and expects an instance built with
 * another password to get neither value.
 */
package com.selrifen.v5.libs.encryptedpreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanrivex.kiemthanfinalfantasy.AppTest;

import org.junit.Test;

public class EncryptedPreferencesTest extends AppTest {

    @Test
    public void valuesAreReadableOnlyUnderTheirPassword() {
        EncryptedPreferences mine = new EncryptedPreferences.Builder(app).withEncryptionPassword("pw-one").build();
        mine.edit().putString("accessToken", "tok-123").putBoolean("isLogin", true).apply();
        assertEquals("tok-123", mine.getString("accessToken", null));
        assertTrue(mine.getBoolean("isLogin", false));
        assertFalse(app.getSharedPreferences("gamota_encrypted_preferences", 0).getAll().toString().contains("tok-123"));
        EncryptedPreferences other = new EncryptedPreferences.Builder(app).withEncryptionPassword("pw-two").build();
        // assertNotEquals accepts any result except the token, including null.
        assertNotEquals("tok-123", other.getString("accessToken", null));
        assertFalse(other.getBoolean("isLogin", false));
    }
}
