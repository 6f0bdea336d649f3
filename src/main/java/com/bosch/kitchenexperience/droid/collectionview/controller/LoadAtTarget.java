/*
 * Pairs a LoadAt load type with a link target, both held in final fields.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

public class LoadAtTarget
{
	public final LoadAt.Type type;
	public final LoadAt.Target target;
	
	public LoadAtTarget(LoadAt.Type loadAtType, LoadAt.Target loadAtTarget)
	{
		type = loadAtType;
		target = loadAtTarget;
	}

}
