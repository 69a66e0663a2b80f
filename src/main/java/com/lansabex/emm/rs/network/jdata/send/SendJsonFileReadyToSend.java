/*
 * Bean carrying the file count as a string in FILECOUNT.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonFileReadyToSend
{
    public String FILECOUNT;


    public SendJsonFileReadyToSend(String filecount)
    {
        this.FILECOUNT = filecount;
    }
}
