package com.renneza.engine3d.entity.ai;

public class ConditionTest {
	protected Object source = null;
	/**
	 * Basic condition test that will return true or false, used for condition based looping/branching. 
	 * Will be subclassed for these use cases.
	 */
	public ConditionTest(
		Object _source)
	{
		this.source = _source;
	}
	
	/**
	 * The base test always fails; subclasses override it to inspect source.
	 */
	public boolean test()
	{
		return false;
	}
};
