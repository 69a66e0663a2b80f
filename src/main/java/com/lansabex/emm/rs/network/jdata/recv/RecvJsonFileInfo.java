/*
 * Gson target for received file info. FILENAME, FILEFULLNAME and FILESIZE are strings, so the size
 * must be parsed before use.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonFileInfo
{
    public String FILENAME;
    public String FILEFULLNAME;
    public String FILESIZE;


    public String getFILENAME()
    {
        return FILENAME;
    }


    public String getFILEFULLNAME()
    {
        return FILEFULLNAME;
    }


    public String getFILESIZE()
    {
        return FILESIZE;
    }
}
