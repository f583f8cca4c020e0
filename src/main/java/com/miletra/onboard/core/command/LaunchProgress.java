/*
 * Holds an immutable progress snapshot: the current value out of maxValue and a duration in
 * milliseconds, handed to callbacks through a Supplier.
 */
package com.miletra.onboard.core.command;

public class LaunchProgress
{
	private final int value;
	private final int maxValue;
	private final long durationMillis;

	public LaunchProgress(int value, int maxValue, long durationMillis)
	{
		this.value = value;
		this.maxValue = maxValue;
		this.durationMillis = durationMillis;
	}

	public int getValue()
	{
		return this.value;
	}

	public int getMaxValue()
	{
		return this.maxValue;
	}

	public long getDurationMillis()
	{
		return this.durationMillis;
	}
}
