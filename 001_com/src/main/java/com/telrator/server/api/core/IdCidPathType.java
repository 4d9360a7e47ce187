/*
 * Holds a path, a type and an id/cid pair as one immutable value. Its natural order places type 18
 * entries last, then sorts by path and then by pair.
 */
package com.telrator.server.api.core;

import com.telrator.common.repository.Path;
import com.telrator.server.repository.internal.IdCidPair;

import java.util.Comparator;

public class IdCidPathType implements Comparable<IdCidPathType>
{
	public final Path path;
	public final short type;
	public final IdCidPair pair;
	
	public IdCidPathType(Path path, short type, IdCidPair pair)
	{
		this.path = path;
		this.type = type;
		this.pair = pair;
	}
	
	@Override
	public int hashCode()
	{
		int result = 0;
		if (this.path != null) result = this.path.hashCode();
		result = 31 * result + this.type;
		if (this.pair != null) result = 31 * result + this.pair.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;

		IdCidPathType other = (IdCidPathType)obj;
		return this.path.equals(other.path) && 
			   this.type == other.type &&
			   this.pair.equals(other.pair);	
	}
	
	/**
	 * The type is used only to separate type 18 from other types, so two entries of different
	 * non-18 types are ordered by path and pair alone.
	 */
	@Override
	public int compareTo(IdCidPathType other)
	{
		// Entries of type 18 always sort after all others
		if (this.type == 18)
		{
			if (other.type != 18) return 1;				
		}
		else if (other.type == 18)
		{
			return -1;
		}			
		int result = PathComparator.INSTANCE.compare(this.path, other.path);
		if (result != 0) return result;
		return IdCidPairComparator.INSTANCE.compare(this.pair, other.pair);
	}
	
	private static class IdCidPairComparator implements Comparator<IdCidPair>
	{
		private static final IdCidPairComparator INSTANCE = new IdCidPairComparator();
		
		/**
		 * Compares id first and uses cid only to break ties, so (1,9) sorts before (2,0).
		 */
		public int compare(IdCidPair icp1, IdCidPair icp2)
		{
			if (icp1.id > icp2.id) return 1;
			if (icp1.id < icp2.id) return -1;
			if (icp1.cid > icp2.cid) return 1;
			if (icp1.cid < icp2.cid) return -1;
			return 0;
		}
	}

	private static class PathComparator implements Comparator<Path>
	{
		private static final PathComparator INSTANCE = new PathComparator();
		
		/**
		 * A null path sorts first, and Path.EMPTY sorts after every other non-null path.
		 */
		public int compare(Path p1, Path p2)
		{
			if (p1 == null) 
				return (p2 == null) ? 0 : -1;
			if (p2 == null)
				return 1;
			// Make sure the empty path always sorts after other non-null paths
			if (Path.EMPTY.equals(p1)) 
				return (Path.EMPTY.equals(p2)) ? 0 : 1;
			if (Path.EMPTY.equals(p2)) 
				return -1;
			
			return p1.compareTo(p2);
		}
	}
}
