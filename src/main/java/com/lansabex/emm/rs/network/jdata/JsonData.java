/*
 * Converts between the protocol's JSON beans and bytes through one shared Gson instance, and can
 * encrypt outgoing JSON with the session AES key held by CryptoManager.
 */
package com.lansabex.emm.rs.network.jdata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.crypto.CryptoManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

// JSON keys are the bean field names; absent (null) fields are left out
public class JsonData
{
    public static final String TAG = "ERS_" + JsonData.class.getSimpleName();

    public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();


    // null on bad or empty JSON
    public static Object jStringToObj(String json, Class<?> cls)
    {
        try
        {
            return gson.fromJson(json, cls);
        }
        catch (Exception e)
        {
            ERSCommon.Loge(TAG, "jStringToObj bad JSON for " + cls.getSimpleName() + " : " + json, e);
            return null;
        }
    }


    // UTF-8 JSON, AES/CBC/PKCS5 with the session key when encrypt is true
    public static byte[] objToJson(Object obj, boolean encrypt) throws GeneralSecurityException, IOException
    {
        // Serialised before the encrypt check, so both paths start from the same UTF-8 text.
        byte[] bytes = gson.toJson(obj).getBytes(StandardCharsets.UTF_8);

        if (!encrypt)
        {
            return bytes;
        }

        // The IV is derived from the key by getAESIV and is not added to the output here, so the
        // result depends only on the JSON and the current key.
        CryptoManager crypto = CryptoManager.getInstance();
        byte[] key = crypto.getAESKey();
        return crypto.aesEncode(bytes, key, crypto.getAESIV(key), CryptoManager.PKCS5Padding);
    }
}
