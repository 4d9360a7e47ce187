package com.telrator.server.cluster;

import com.telrator.server.repository.ClusterMember;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterDefinition
{
	private String systemName;
	private String displayName;
	private List<ClusterMember> memberList;

	/** A map of members indexed by serverName */
	private final Map<String, ClusterMember> membersByName = new HashMap<String, ClusterMember>();

	/** A map of members indexed by serverId */
	private final Map<Integer, ClusterMember> membersById = new HashMap<Integer, ClusterMember>();


	public ClusterDefinition(String systemName, String displayName, List<ClusterMember> memberList)
	{
		this.systemName = systemName;
		this.displayName = displayName;
		this.memberList = memberList;

		if (memberList != null)
		{	// Load the indices
			this.loadMemberIndices();
		}
	}

	private void loadMemberIndices()
	{
		for (ClusterMember member : memberList)
		{
			this.membersByName.put(member.getServerName(), member);
			this.membersById.put(member.getServerId(), member);
		}
	}

	private void clearMemberIndices()
	{
		this.membersByName.clear();
		this.membersById.clear();
	}

	public String getSystemName()
	{
		return systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public List<ClusterMember> getClusterMembers()
	{
		return memberList;
	}

	public void setClusterMembers(List<ClusterMember> members)
	{
		memberList = members;

		clearMemberIndices();
		if (members != null)
			loadMemberIndices();
	}

	public void addClusterMember(ClusterMember member)
	{
		this.memberList.add(member);
		this.membersByName.put(member.getServerName(), member);
		this.membersById.put(member.getServerId(), member);
	}

	public void removeClusterMember(ClusterMember member)
	{
		this.memberList.remove(member);
		this.membersByName.remove(member.getServerName());
		this.membersById.remove(member.getServerId());
	}

	@SuppressWarnings("CloneDoesntCallSuperClone")
	@Override
    public ClusterDefinition clone()
	{
		List<ClusterMember> members = memberList == null ? null : new ArrayList<ClusterMember>();
		for (int i = 0; memberList != null && i < memberList.size(); ++i)
		{
			if(members == null)
				members = new ArrayList<ClusterMember>();
			members.add(memberList.get(i).clone());
		}
		return new ClusterDefinition(systemName, displayName, members);
	}

	public boolean equals(ClusterDefinition clusterDef)
	{
		if(displayName == null && clusterDef.displayName != null ||
			displayName != null && !displayName.equals(clusterDef.displayName))
				return false;

		if(memberList == null && clusterDef.memberList == null)
			return true;
		if(memberList == null && clusterDef.memberList != null ||
			memberList != null && clusterDef.memberList == null ||
			memberList.size() != clusterDef.memberList.size())
				return false;
		for(int i = 0; i < memberList.size(); ++i)
		{
			ClusterMember member = this.memberList.get(i);
			boolean found = false;
			for(int j = 0; j < clusterDef.memberList.size(); ++j)
			{
				ClusterMember member2 = clusterDef.memberList.get(j);
				if (member2.getServerId() == member.getServerId())
				{
					found = true;
					if(!member2.equals(member))
						return false;
					break;
				}
			}
			if(!found)
				return false;
		}
		return true;
	}

	/**
	 * Checks if the cluster definition is empty (i.e. does not contain any members)
	 *
	 * @return true, if the cluster definition is empty, false otherwise
	 */
	public boolean isEmpty()
	{
		return this.memberList == null || this.memberList.isEmpty();
	}

	/**
	 * Retrieves the cluster member with the specified server name.
	 *
	 * @param serverName the server name of the cluster member to retrieve
	 *
	 * @return the cluster member with the specified server name or {@code null}
	 *		if no such member was found in the cluster
	 */
	public ClusterMember getMember(String serverName)
	{
		return this.membersByName.get(serverName);
	}

	/**
	 * Retrieves the cluster member with the specified server ID.
	 *
	 * @param serverId the ID of the server running the cluster member to retrieve
	 *
	 * @return the cluster member with the specified server ID or {@code null}
	 *		if no such member was found in the cluster
	 */
	public ClusterMember getMember(Integer serverId)
	{
		return this.membersById.get(serverId);
	}

	public Object[] toSerializedForm()
	{
		Object[] result = new Object[2 + (memberList == null ? 0 : 7 * memberList.size())];
		result[0] = systemName;
		result[1] = displayName;

		for (int i = 0; memberList != null && i < memberList.size(); i++)
		{
			System.arraycopy(memberList.get(i).toSerializedForm(), 0, result, 2 + 7 * i, 7);
		}
		return result;
	}

	public static ClusterDefinition fromSerializedForm(Object[] fields)
	{
		if (fields == null || (fields.length - 2) % 7 != 0)
			throw new IllegalArgumentException(fields == null ? "null" : ""+Arrays.asList(fields));

		List<ClusterMember> clusterMembers = new LinkedList<ClusterMember>();
		for (int i = 0; i < (fields.length - 2) / 7; i++)
		{
			Object[] clusterMember = new Object[7];
			System.arraycopy(fields, 2 + i * 7, clusterMember, 0, 7);
			clusterMembers.add(ClusterMember.fromSerializedForm(clusterMember));
		}

		return new ClusterDefinition((String) fields[0], (String) fields[1], clusterMembers);
	}

	/**
	 * Retrieves a set of {@code Integer} objects representing the server IDs of the
	 * cluster members whose information is contained in the this cluster definition
	 * and in the form of a serialized <tt>java.util.Set</tt>.
	 *
	 * @return a serialized form of a <tt>java.util.Set</tt> of {@code Integer} objects
	 *		representing the server IDs of all cluster members whose information is
	 *		contained in this cluster definition or {@code null} if this cluster
	 *		definition does not contain any cluster member information
	 */
	public byte[] getMemberServerIdsInJavaSerializedForm()
	{
		if (this.memberList == null) return null;

		Set<Integer> memberServerIds = new HashSet<Integer>();
		for (ClusterMember member : this.memberList)
		{
			memberServerIds.add(member.getServerId());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;

		try
		{
			oos = new ObjectOutputStream(baos);
			oos.writeObject(memberServerIds);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}

		return baos.toByteArray();
	}

	public static Set<Integer> loadMemberServerIdsFromJavaSerializedForm(byte[] serializedForm)
	{
		if (serializedForm == null) return null;

		ByteArrayInputStream bais = new ByteArrayInputStream(serializedForm);
		ObjectInputStream ois = null;

		try
		{
			ois = new ObjectInputStream(bais);
			@SuppressWarnings("unchecked")
			Set<Integer> serverIds = (Set<Integer>) ois.readObject();
			return serverIds;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Retrieves a set of {@code Integer} objects representing the server IDs of the
	 * cluster members whose information is contained in the this cluster definition
	 * and adds them to the end of the specified list of fields of a {@code Message}.
	 * <p>
	 * The fields generated for the server IDs could later be retrieved from a {@code Message}
	 * in order to construct a set of {@code Integer} objects representing the server IDs
	 * by using the method {@link #retrieveMemberServerIdsFromMessageFields(Object[], int)}
	 */
	public void addMemberServerIdsToMessageFields(List<Object> fields)
	{
		if (this.memberList == null)
		{
			fields.add(null);
			return;
		}

		fields.add(Integer.valueOf(this.memberList.size()));
		for (ClusterMember member : this.memberList)
		{
			fields.add(Integer.valueOf(member.getServerId()));
		}
	}

	/**
	 * Retrieves a set of <tt>java.lang.Integer</tt> objects representing the server IDs
	 * of the cluster members, as written by
	 * {@link #addMemberServerIdsToMessageFields(List)}, starting at the field at index
	 * <b>startPosition</b> of the specified fields.
	 */
	public static Set<Integer> retrieveMemberServerIdsFromMessageFields(Object[] fields, int startPosition)
	{
		Set<Integer> result = new HashSet<Integer>();
		Object fieldAtStartPosition = fields[startPosition];
		if (fieldAtStartPosition == null) return result;
		Integer count = (Integer) fieldAtStartPosition;
		for (int i = startPosition + 1; i <= startPosition + count; i++)
		{
			result.add((Integer) fields[i]);
		}

		return result;
	}
}
