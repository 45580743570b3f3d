/*
 * Value pair of an index and a group, ordered by group first and then by index; equals and
 * hashCode agree with that ordering.
 */
package com.obnomex.util.sort;

public class IndexPair implements Comparable<IndexPair> 
{
	
	public int index;
	
	public int group;
	
	public IndexPair(int index, int group)
	{
		this.index = index;
		this.group = group;
	}
	
	public int compareTo(IndexPair another) 
	{
		if(group < another.group)
			return -1;
		if(group > another.group)
			return 1;
		if(index < another.index)
			return -1;
		if(index > another.index)
			return 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if(this==obj)
			return true;
		if(obj==null)
			return false;
		if(IndexPair.class!=obj.getClass())
			return false;
		IndexPair thatObj = (IndexPair)obj;
		if(index!=thatObj.index)
			return false;
		return group == thatObj.group;
	}

	@Override
	public int hashCode() 
	{
		// Starts at 31, adds index, then mixes in group: index 2 and group 5 give 31*33+5 = 1028.
		int result = 31;
		result += index;
		result = 31*result+group;
		return result;
	}
}
