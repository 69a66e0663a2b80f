/*
 * Checks the JSON beans in JsonData and a few static helpers of the network package:
 * required-version comparison, room-number trimming and error-code messages. objToJson(..., true)
 * encrypts with the session key held by the CryptoManager singleton. tearDown removes that
 * singleton so that a key set here cannot reach other tests.
 */
package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.network.jdata.JsonData;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonConnectionInfo;
import com.lansabex.emm.rs.network.jdata.recv.RecvJsonRTT;
import com.lansabex.emm.rs.network.jdata.send.SendJsonFileInfo;
import com.lansabex.emm.rs.network.jdata.send.SendJsonRoom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JsonDataTest
{
    @After
    public void tearDown()
    {
        CryptoManager.getInstance().removeInstance();
    }

    @Test
    public void beansUseTheWireKeysAndEncryptWithTheSessionKey() throws Exception
    {
        byte[] plain = JsonData.objToJson(new SendJsonFileInfo("a b.txt", "/d/a b.txt", "32", "20"), false);
        // Keys appear in the bean's field order with their wire names, the values stay JSON
        // strings, and spaces in paths are written as they are.
        assertEquals("{\"FILENAME\":\"a b.txt\",\"FILEFULLNAME\":\"/d/a b.txt\",\"FILESIZE\":\"32\",\"ORIGINALSIZE\":\"20\"}",
                new String(plain, StandardCharsets.UTF_8));
        // an absent value is left out (the file socket's room packet has no key)
        assertEquals("{\"ROOMNO\":\"234\"}", new String(JsonData.objToJson(new SendJsonRoom("234", null), false), StandardCharsets.UTF_8));

        // Key bytes run 1..32. This gives the sealed form below a known key to decrypt with.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++)
        {
            key[i] = (byte) (i + 1);
        }
        CryptoManager crypto = CryptoManager.getInstance();
        crypto.setAESKey(key);
        byte[] sealed = JsonData.objToJson(new SendJsonFileInfo("a b.txt", "/d/a b.txt", "32", "20"), true);
        // PKCS5 always adds 1 to 16 bytes, so the sealed packet is a whole number of 16-byte AES
        // blocks.
        assertEquals(0, sealed.length % 16);
        // Decrypting with IV = key prefix gives back exactly the plain JSON, so sealing adds
        // encryption and nothing else.
        assertEquals(new String(plain, StandardCharsets.UTF_8),
                new String(crypto.aesDecode(sealed, key, crypto.getAESIV(key), CryptoManager.PKCS5Padding), StandardCharsets.UTF_8));
    }

    @Test
    public void badJsonGivesNullAndMissingKeysStayNull()
    {
        // Truncated JSON, text that is not JSON, and null input all give null instead of an
        // exception.
        assertNull(JsonData.jStringToObj("{\"CLIENTVER\":", RecvJsonConnectionInfo.class));
        assertNull(JsonData.jStringToObj("not json at all", RecvJsonConnectionInfo.class));
        assertNull(JsonData.jStringToObj(null, RecvJsonRTT.class));

        // The numeric 260 is read into a String field as "260". The unknown key "X" is ignored,
        // and keys that are absent stay null.
        RecvJsonConnectionInfo info = (RecvJsonConnectionInfo) JsonData.jStringToObj("{\"CLIENTVER\":\"2.0\",\"DOWNPATHLENGTH\":260,\"X\":\"y\"}", RecvJsonConnectionInfo.class);
        assertEquals("2.0", info.getCLIENTVER());
        assertEquals("260", info.getDOWNPATHLENGTH());
        assertNull(info.getREQAGENTVER());
    }

    @Test
    public void requiredVersionIsComparedNumberByNumber()
    {
        // Parts are compared as numbers, so 10 beats 9 in the second place even though "2.10.0"
        // sorts lower as a string.
        assertTrue(ConnectionListener.isNewerVersion("2.10.0", "2.9.9"));
        // An extra non-zero part makes "2.1.1" newer than "2.1". "2.1" against "2.1.0" counts as
        // equal, so it is not newer.
        assertTrue(ConnectionListener.isNewerVersion("2.1.1", "2.1"));
        assertFalse(ConnectionListener.isNewerVersion("2.1", "2.1.0"));
        assertFalse(ConnectionListener.isNewerVersion("1.9", "2.1.0"));
        assertFalse(ConnectionListener.isNewerVersion(null, "2.1.0"));
    }

    @Test
    public void everyPathJoinsTheRoomPartOfTheCode()
    {
        // roomNo is a shared static, so its old value is saved here and restored in finally.
        String saved = ConnConfig.roomNo;
        try
        {
            // A six-character code reads back as its last three characters ("001234" gives "234"),
            // and a three-character room number reads back unchanged.
            ConnConfig.setRoomNo("001234");
            assertEquals("234", ConnConfig.getRoomNo());
            ConnConfig.setRoomNo("234");
            assertEquals("234", ConnConfig.getRoomNo());
        }
        finally
        {
            ConnConfig.roomNo = saved;
        }
    }

    @Test
    public void errorCodesReadAsMessages()
    {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The result comes from the app's string resources, so it needs the Robolectric
        // application context.
        assertEquals("Not enough storage space on the device.", ErrorMgr.errorCodeToMag(ctx, 2007));
        // An unknown code falls back to "Error code " followed by the number.
        assertEquals("Error code 1234", ErrorMgr.errorCodeToMag(ctx, 1234));
    }
}
