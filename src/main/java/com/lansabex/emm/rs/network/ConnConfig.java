/*
 * Static store of the relay endpoint and room code for the current connection, shared by every
 * part that connects. The address starts empty and the ports at -1 until a setter fills them.
 * setRoomNo keeps the whole code, while getRoomNo gives only its room part.
 */
package com.lansabex.emm.rs.network;

public class ConnConfig
{
    public static final String TAG = "ERS_" + ConnConfig.class.getSimpleName();

    public static String relayServerIP = "";
    public static int relayServerPort = -1;
    public static int relayServerFilePort = -1;
    public static String roomNo = "";

    // ms without a heartbeat (type 34) before the session ends; 0 turns the watchdog off
    public static long heartBeatLimit = 15000;


    public static String getRelayServerIP()
    {
        return relayServerIP;
    }


    public static void setRelayServerIP(String ip)
    {
        relayServerIP = ip;
    }


    public static int getRelayServerPort()
    {
        return relayServerPort;
    }


    public static void setRelayServerPort(int port)
    {
        relayServerPort = port;
    }


    public static int getRelayServerFilePort()
    {
        return relayServerFilePort;
    }


    public static void setRelayServerFilePort(int port)
    {
        relayServerFilePort = port;
    }


    // the full 6-char connection code: 2 digits site, 1 digit mode, 3 digits room
    public static void setRoomNo(String code)
    {
        roomNo = code;
    }


    // the room part the service joins with, so every path joins the same room
    public static String getRoomNo()
    {
        if (roomNo != null && roomNo.length() == 6)
        {
            // E.g. code 123456 gives 456. A code of any other length, including null, is returned
            // as stored.
            return roomNo.substring(3);
        }
        return roomNo;
    }


    public static long getHeartBeatLimit()
    {
        return heartBeatLimit;
    }
}
