/*
 * Encrypts a JSON text with Util.aes and reads it back through getDecryptData, which is expected
 * to return empty text for a wrong key, for text that is not the expected Base64 layout, and for
 * input too short to hold data.
 */
package com.selrifen.v5.commons;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.lanrivex.kiemthanfinalfantasy.AppTest;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;

public class UtilTest extends AppTest {

    @Test
    public void decryptGivesEmptyTextForAWrongKeyOrBadData() throws Exception {
        String json = "{\"packages\":[]}";
        byte[] sealed = Util.aes(Cipher.ENCRYPT_MODE, "config-key", new byte[16]).doFinal(json.getBytes("UTF-8"));
        // raw is the 16 bytes given to aes followed by the ciphertext, the layout getDecryptData
        // is expected to read.
        byte[] raw = Arrays.copyOf(new byte[16], 16 + sealed.length);
        System.arraycopy(sealed, 0, raw, 16, sealed.length);
        String data = Base64.encodeToString(raw, Base64.DEFAULT);
        assertEquals(json, Util.getDecryptData("config-key", data));
        assertEquals("", Util.getDecryptData("other-key", data));
        assertEquals("", Util.getDecryptData("config-key", json));
        assertEquals("", Util.getDecryptData("config-key", "AAAA"));
    }
}
