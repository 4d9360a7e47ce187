/*
 * Pairs a change token with the tokens it replaced. It converts that pairing to a slash-terminated
 * string of long values and to a message field list. encode writes a count, then the token and the
 * replaced tokens, which matches the layout the Long[] constructor reads once the count is
 * removed. replace tests an end token against the replaced range, and getCommonToken resolves the
 * first replaced token's server ID through the repository.
 */
package com.telrator.server.cluster;

import com.telrator.server.repository.Repository;
import com.telrator.server.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;

public class ChangeTokenLog
{
	private ChangeToken changeToken;
	private List<ChangeToken> replacedTokenRange;

	public ChangeTokenLog(ChangeToken changeToken)
	{
		this.changeToken = changeToken;
	}

	public ChangeTokenLog(ChangeToken changeToken, List<ChangeToken> tokenList)
	{
		this.changeToken = changeToken;
		this.replacedTokenRange = tokenList;
	}

	/**
	 * Each value must end with '/': "5/6/" yields cids 5 and 6 with server ID 0, and text after
	 * the last '/' is skipped. A null or empty string leaves the list null.
	 */
	public ChangeTokenLog(ChangeToken changeToken, String str)
	{
		int i = 0, n;

		this.changeToken = changeToken;

		if (str != null && str.length() > 0)
		{
			this.replacedTokenRange = new ArrayList<ChangeToken>();

			while ((n = str.indexOf('/', i)) > 0)
			{
				String token = str.substring(i, n);
				if (token.length() > 0)
				{
					Long tokenValue = new Long(token);
					this.replacedTokenRange.add(new ChangeToken(tokenValue.longValue()));
				}
				i = n + 1;
			}
		}
	}

	/**
	 * tokens[0] becomes the change token and the rest become the replaced range; an empty array
	 * leaves the token null.
	 */
	public ChangeTokenLog(Long[] tokens)
	{
		if (tokens.length >= 1)
			this.changeToken = new ChangeToken(tokens[0].longValue());

		this.replacedTokenRange = new ArrayList<ChangeToken>(Math.max(0, tokens.length - 1));
		for (int i = 1; i < tokens.length; ++i)
		{
			ChangeToken token = new ChangeToken(tokens[i].longValue());
			this.replacedTokenRange.add(token);
		}
	}

	public ChangeToken getChangeToken()
	{
		return changeToken;
	}

	public List<ChangeToken> getReplacedTokenRange()
	{
		return this.replacedTokenRange;
	}

	/**
	 * Gives the format the string constructor parses, e.g. "5/6/", or null when nothing was
	 * replaced.
	 */
	public String getReplacedTokenString()
	{
		if (this.replacedTokenRange == null || this.replacedTokenRange.size() == 0)
			return null;
		else
		{
			StringBuffer tokenBuf = new StringBuffer();
			for (int i = 0; i < this.replacedTokenRange.size(); ++i)
			{
				ChangeToken token = this.replacedTokenRange.get(i);
				tokenBuf.append(token.getValue());
				tokenBuf.append('/');
			}
			return tokenBuf.toString();
		}
	}

	public List<Object> encode()
	{
		int size = 1;
		if (this.replacedTokenRange != null)
			size += this.replacedTokenRange.size();

		List<Object> fields = new ArrayList<Object>(1 + size);

		// The count includes the token itself: two replaced tokens give [3, token, r1, r2].
		fields.add(new Integer(size));
		fields.add(new Long(this.changeToken.getValue()));

		for (int i = 0; this.replacedTokenRange != null && i < this.replacedTokenRange.size(); ++i)
		{
			ChangeToken token = this.replacedTokenRange.get(i);
			fields.add(new Long(token.getValue()));
		}
		return fields;
	}

	/**
	 * Returns false when the last replaced token is before endToken. Otherwise it returns true
	 * once a token with endToken's server ID is followed by one not before endToken. With replaced
	 * {2:4},{2:9} and end {2:7}: 9 is not before 7, and the pair matches. A one-token range gives
	 * false.
	 */
	public boolean replace(ChangeToken endToken)
	{
		if (this.replacedTokenRange == null || this.replacedTokenRange.isEmpty())
			return false;

		int size = this.replacedTokenRange.size();
		ChangeToken endRangeToken = this.replacedTokenRange.get(size - 1);
		if (endRangeToken.compare(endToken) < 0)
			return false;

		for(int i = 0; i + 1 < this.replacedTokenRange.size(); ++i)
		{
			ChangeToken token1 = this.replacedTokenRange.get(i);
			ChangeToken token2 = this.replacedTokenRange.get(i + 1);
			if (token1.getServerId() == endToken.getServerId() && endToken.compare(token2) <= 0)
				return true;
		}

		return false;
	}

	public ChangeToken getCommonToken()
	{
		if (this.replacedTokenRange != null && !this.replacedTokenRange.isEmpty())
		{
			ChangeToken commonToken = this.replacedTokenRange.get(0);
			Repository repository = RepositoryManager.Provider.getInstance().getRepository();
			int serverId = repository.getServerId(commonToken.getCid());
			// Changes the stored token itself, so the replaced list shows the new server ID too.
			commonToken.setServerId(serverId);
			return commonToken;
		}
		return null;
	}

	@Override
    public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Token=");
		buf.append(this.changeToken);
		buf.append(" Replaces=(");
		if (this.replacedTokenRange != null)
		{
			for (int i = 0; i < this.replacedTokenRange.size(); ++i)
			{
				if (i != 0) buf.append(", ");
				buf.append(this.replacedTokenRange.get(i));
			}
		}
		buf.append(")");
		return buf.toString();
	}
}
