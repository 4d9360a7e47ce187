/*
 * Carries a new change token together with the sent and received archive bytes, the token log and
 * a full-sync flag; the one-argument constructor leaves the rest null and false.
 */
package com.telrator.server.cluster;

import java.util.List;

public class ClusterChangeInfo
{
	private ChangeToken newToken;
	private byte[] sentCar;
	private byte[] receivedCar;
	private List<ChangeTokenLog> tokenLog;
	private boolean fullSync;

	public ClusterChangeInfo(ChangeToken newToken, byte[] sentCar, byte[] receivedCar, List<ChangeTokenLog> tokenLog, boolean fullSync)
	{
		this.newToken = newToken;
		this.sentCar = sentCar;
		this.receivedCar = receivedCar;
		this.tokenLog = tokenLog;
		this.fullSync = fullSync;
	}

	public ClusterChangeInfo(ChangeToken newToken)
	{
		this.newToken = newToken;
		this.sentCar = null;
		this.receivedCar = null;
		this.tokenLog = null;
		this.fullSync = false;
	}

	public ChangeToken getChangeToken()
	{
		return this.newToken;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getSentArchive()
	{
		return this.sentCar;
	}

	public byte[] getReceivedArchive()
	{
		return this.receivedCar;
	}

	public List<ChangeTokenLog> getTokenLog()
	{
		return this.tokenLog;
	}

	public boolean isFullSync()
	{
		return this.fullSync;
	}
}
