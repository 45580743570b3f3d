/*
 * Accessors by which items are ranked; RankComparator reads only time and index.
 */
package com.obnomex.util.sort;

public interface Ranked
{
	
	public long getTime();
	
	public int	getSequence();
	
	public int	getPriority();
	
	public int	getIndex();
	
}
