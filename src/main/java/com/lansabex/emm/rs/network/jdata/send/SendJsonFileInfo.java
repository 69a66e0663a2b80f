/*
 * Bean describing an outgoing file by name, full name, size and original size, all strings. A null
 * field is left out by Gson's default settings.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonFileInfo
{
    public String FILENAME;
    public String FILEFULLNAME;
    public String FILESIZE;
    public String ORIGINALSIZE;


    public SendJsonFileInfo(String filename, String filefullname, String filesize, String originalsize)
    {
        this.FILENAME = filename;
        this.FILEFULLNAME = filefullname;
        this.FILESIZE = filesize;
        this.ORIGINALSIZE = originalsize;
    }
}
