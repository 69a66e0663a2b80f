/*
 * Carries the reason a session ended to the disconnect callbacks, as either a CODE value with a
 * message or a received packet with code NORMAL and an empty message.
 */
package com.lansabex.emm.rs.network;

import com.lansabex.emm.rs.network.packet.RecvPacket;

public class DisconnectInfo
{
	public int code;
	public String msg;
	public RecvPacket packet;


	public DisconnectInfo(int code, String msg)
	{
		this.code = code;
		this.msg = msg;
		this.packet = null;
	}

	
	public DisconnectInfo(RecvPacket packet)
	{
		this.code = CODE.NORMAL;
		this.msg = "";
		this.packet = packet;
	}


	public int getCode()
	{
		return code;
	}


	public String getMsg()
	{
		return msg;
	}


	public RecvPacket getPacket()
	{
		return packet;
	}


	/**
	 * Integer constants stored in code; NORMAL marks an ordinary end.
	 */
	public class CODE
	{
		public static final int NORMAL = 0;
		public static final int SESSION_TIME_OUT = 1;
		public static final int NOT_SUPPORT_DEXMODE = 2;
		public static final int FAIL_ELM_LICENSE = 3;
	}
}
