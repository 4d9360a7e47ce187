/*
 * Packs a server ID and a cid into one long, with the server ID in the high 32 bits and the cid in
 * the low 32, and orders tokens by cid. A token may also end a range that begins at its
 * startToken. ChangeTokenLog stores and parses the long form that getValue produces, and the long
 * constructor reverses it.
 */
package com.telrator.server.cluster;

import com.telrator.common.Sizeof;
import com.telrator.data.internal.MemorySizeInfo;

import java.util.IdentityHashMap;

public class ChangeToken implements Sizeof
{
	private int serverId;
	private int cid;
	private ChangeToken startToken;

	public ChangeToken(long changeToken, ChangeToken startToken)
	{
		this(changeToken);
		this.startToken = startToken;
	}

	public ChangeToken(long changeToken)
	{	// convert encoded long value to serverId and cid:
		// For 12884901893, the shift gives server ID 3 and the int cast keeps cid 5.
		this.serverId = (int)(changeToken >> 32);
		this.cid = (int)changeToken;
	}

	public ChangeToken(int serverId, int cid)
	{
		this.serverId = serverId;
		this.cid = cid;
	}

	/**
	 * Copies serverId and cid only; startToken stays null, as it does in copy().
	 */
	public ChangeToken(ChangeToken changeToken)
	{
		this.serverId = changeToken.serverId;
		this.cid = changeToken.cid;
	}

	public ChangeToken copy()
	{
		return new ChangeToken(this.serverId, this.cid);
	}

	/**
	 * A token already in isVisited counts 0, so a token reached twice through startToken links is
	 * counted only once.
	 */
	@Override
    public int sizeof(IdentityHashMap isVisited)
	{
		// check circular reference
		if (isVisited != null && isVisited.put(this, 1) != null)
			return 0;
		// calculate size for fields
		int size = MemorySizeInfo.getMemorySize("Size.ObjectSize")
			+ MemorySizeInfo.getMemorySize("Size.int") * 2
			+ MemorySizeInfo.getMemorySize("Size.ObjectReferenceSize"); // startToken
		if (startToken != null)
			size += startToken.sizeof(isVisited);
		return MemorySizeInfo.align8(size);
	}

	public long getValue()
	{	// encoding serverId and cid into long value
		long changeToken = this.serverId;
			changeToken = changeToken << 32;
			changeToken = changeToken + this.cid;
		return changeToken;
	}

	public int getServerId()
	{
		return serverId;
	}

	public int getCid()
	{
		return cid;
	}

	public void setServerId(int serverId)
	{
		this.serverId = serverId;
	}

	public void setCid(int cid)
	{
		this.cid = cid;
	}

	/**
	 * Ignores startToken, and overloads rather than overrides Object.equals.
	 */
	public boolean equals(ChangeToken changeToken)
	{
		if(changeToken.getServerId() == serverId && changeToken.getCid() == cid)
			return true;
		return false;
	}

	public boolean hasStartToken()
	{
		return startToken != null;
	}

	public ChangeToken getStartToken()
	{
		return startToken;
	}

	/**
	 * Uses the cid alone. Against a range, a smaller cid is compared with the range's start: cid 5
	 * against an end of 10 starting at 3 gives 1, while cid 2 gives -1.
	 */
	public int compare(ChangeToken changeToken)
	{
		int cid = changeToken.getCid();
		if (this.cid < cid)
		{
			if (changeToken.hasStartToken())
			{
				switch (this.compare(changeToken.getStartToken()))
				{
					case -1:
					case 0:
						return -1;
					case 1:
						return 1;
				}
			}
			return -1;
		}
		else if (this.cid == cid)
			return 0;
		else
			return 1;
	}

	/**
	 * Server IDs are ignored: cid 5 is next after cid 4, and null gives false.
	 */
	public boolean isNext(ChangeToken changeToken)
	{
		if(changeToken != null)
			return cid == changeToken.cid+1;
		else
			return false;
	}

	/**
	 * Decrement the CID of the underlying ChangeToken
	 */
	public void decrementCid()
	{
		--cid;
	}

	public void copyFrom(ChangeToken changeToken)
	{
		this.cid = changeToken.cid;
		this.serverId = changeToken.serverId;
	}

	@Override
    public String toString()
	{
		StringBuffer b = new StringBuffer();
		if (hasStartToken())
		{
			b.append("Range ").append(getStartToken().toString()).append(" to ");
		}
		b.append('{').append(serverId).append(':').append(cid).append('}');
		return b.toString();
	}
}
