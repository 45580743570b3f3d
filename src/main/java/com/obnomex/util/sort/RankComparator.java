/*
 * Orders Ranked items by descending time, breaking ties by ascending index.
 */
package com.obnomex.util.sort;

import java.util.Comparator;

public class RankComparator implements Comparator<Ranked>
{
	public RankComparator(boolean sortByPriority, boolean releaseFirst)
	{
		
	}
	
	@Override
	// Compare the time first (newest first), then the index
	public int compare(Ranked lhs, Ranked rhs)
	{
		if(lhs.getTime() > rhs.getTime())
			return -1;
		if(lhs.getTime() < rhs.getTime())
			return 1;
		if(lhs.getIndex() < rhs.getIndex())
			return -1;
		if(lhs.getIndex() > rhs.getIndex())
			return 1;
		// Returns 0 only when time and index both match; sequence and priority play no part.
		return 0;
	}
	
}
