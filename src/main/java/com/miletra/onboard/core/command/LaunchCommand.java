package com.miletra.onboard.core.command;

/**
 * Immutable pairing of a command id with its launch parameters.
 */
public final class LaunchCommand
{
	private final int id;
	private final LaunchParameters parameters;

	public LaunchCommand(int id, LaunchParameters parameters)
	{
		this.id = id;
		this.parameters = parameters;
	}

	public int getId()
	{
		return id;
	}

	public LaunchParameters getParameters()
	{
		return parameters;
	}

	public boolean canLog()
	{
		return parameters.canLog();
	}

	public boolean isValid()
	{
		return parameters.isValid();
	}

	@Override
	public String toString()
	{
		// the parameters hide themselves when they may not be logged
		return "LaunchCommand " + id + " " + parameters;
	}
}
