/*
 * Classifies launcher arguments as a launch, config, import or post-update request, or as unknown,
 * and keeps an optional URL plus the arguments it did not recognize. parseCommand does the
 * classification, isValid checks that the URL and extra arguments fit the kind, and
 * createCommandMessage and parseCommandMessage turn a request into a single "|!|"-separated string
 * and back. For example, "-url=u|!|-x" parses to a launch of u with extra argument -x, and
 * encoding that gives the same string again.
 */
package com.miletra.onboard.core.command;

import com.miletra.onboard.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LaunchParameters
{
	/**
	 * Only parseCommand builds instances, so type is never null; UNKNOWN marks conflicting or
	 * unusable arguments.
	 */
	private enum Type
	{
		UNKNOWN,
		LAUNCH,
		CONFIG,
		IMPORT,
		POST_UPDATE
	}

	public static final String POST_UPDATE_OPTION = "-post-update"; //$NON-NLS-1$

	/**
	 * The first recognized option sets the type, and any second one makes it UNKNOWN for good, so
	 * {"-config", "-url=x"} is UNKNOWN; arguments it does not recognize go to the list in order,
	 * duplicates included.
	 */
	public static LaunchParameters parseCommand(String... args)
	{
		if (args == null || args.length == 0)
		{
			return new LaunchParameters(null, Type.CONFIG, Collections.emptyList());
		}

		String url = null;
		Type type = null;
		List<String> list = new LinkedList<>();

		for (int i = 0; i < args.length; ++i)
		{
			if (args[i].equals(POST_UPDATE_OPTION))
			{
				if (type == null)
				{
					type = Type.POST_UPDATE;
				}
				else
				{
					type = Type.UNKNOWN;
				}
			}
			else if (args[i].equals(CONFIG_OPTION))
			{
				if (type == null)
				{
					type = Type.CONFIG;
				}
				else
				{
					type = Type.UNKNOWN;
				}
			}
			else if (args[i].startsWith(URL_PREFIX))
			{
				// A "-url=" whose value comes back null from emptyToNull counts as a config
				// request, not a launch.
				url = StringUtil.emptyToNull(args[i].substring(URL_PREFIX.length()));
				if (url == null)
				{
					if (type == null)
					{
						type = Type.CONFIG;
					}
					else
					{
						type = Type.UNKNOWN;
					}
				}
				else
				{
					if (type == null)
					{
						type = Type.LAUNCH;
					}
					else
					{
						type = Type.UNKNOWN;
					}
				}
			}
			else if (args[i].startsWith(IMPORT_PREFIX))
			{
				// The import URL is kept even when it comes back null; isValid then rejects it.
				url = StringUtil.emptyToNull(args[i].substring(IMPORT_PREFIX.length()));
				if (type == null)
				{
					type = Type.IMPORT;
				}
				else
				{
					type = Type.UNKNOWN;
				}
			}
			else
			{
				list.add(args[i]);
			}
		}

		if (type == null)
		{
			if (list.size() == 1)
			{
				url = list.remove(0);
				type = Type.LAUNCH;
			}
			else
			{
				type = Type.UNKNOWN;
			}
		}

		return new LaunchParameters(url, type, list);
	}

	/**
	 * Splits on "|!|" and drops empty pieces, so leading, doubled or trailing separators add
	 * nothing; an empty message gives no arguments and so a config request.
	 */
	public static LaunchParameters parseCommandMessage(String message)
	{
		Collection<String> list = new LinkedList<>();

		int index = message.indexOf(ARG_SEPARATOR);
		while (index >= 0)
		{
			if (index > 0)
			{
				list.add(message.substring(0, index));
			}

			message = message.substring(index + ARG_SEPARATOR.length());
			index = message.indexOf(ARG_SEPARATOR);
		}

		if (!message.isEmpty())
		{
			list.add(message);
		}

		String[] args = list.stream().toArray(String[]::new);
		return parseCommand(args);
	}

	/**
	 * Config, import and post-update encode only their option, plus the URL for import, so their
	 * extra arguments are not sent; launch and unknown requests send "-url=" with the URL and the
	 * filtered extra arguments.
	 */
	public static String createCommandMessage(LaunchParameters params)
	{
		StringBuilder sb = new StringBuilder();

		if (params.isConfig())
		{
			sb.append(CONFIG_OPTION);
		}
		else if (params.isImport())
		{
			sb.append(IMPORT_PREFIX).append(params.getUrl());
		}
		else if (params.isPostUpdate())
		{
			sb.append(POST_UPDATE_OPTION);
		}
		else
		{
			sb.append(URL_PREFIX).append(params.getUrl());
			for (String str : params.list())
			{
				if (shouldPassArgToServer(str))
				{
					sb.append(ARG_SEPARATOR).append(str);
				}
			}
		}

		return sb.toString();
	}

	// there are arguments we do not want to pass on to the server
	private static boolean shouldPassArgToServer(String arg)
	{
		return !"-iws.nopopup".equals(arg); //$NON-NLS-1$
	}

	private static final String CONFIG_OPTION = "-config"; //$NON-NLS-1$
	private static final String IMPORT_PREFIX = "-import="; //$NON-NLS-1$
	private static final String URL_PREFIX = "-url="; //$NON-NLS-1$
	private static final String ARG_SEPARATOR = "|!|"; //$NON-NLS-1$

	private final String url;
	private final Type type;
	private final Collection<String> list;

	private LaunchParameters(String url, Type type, Collection<String> list)
	{
		this.url = url;
		this.type = type;
		this.list = list;
	}

	/**
	 * Config and post-update need no URL and no extra arguments, import needs a URL and no extra
	 * arguments, and launch needs only a URL.
	 */
	public boolean isValid()
	{
		boolean hasUrl = (this.url != null);
		if (this.type == Type.UNKNOWN)
		{
			return false;
		}
		else if (isConfig())
		{
			return !hasUrl && this.list.isEmpty();
		}
		else if (isPostUpdate())
		{
			return !hasUrl && this.list.isEmpty();
		}
		else if (isImport())
		{
			return hasUrl && this.list.isEmpty();
		}
		else
		{
			return hasUrl;
		}
	}

	public String getUrl()
	{
		return this.url;
	}

	public boolean isConfig()
	{
		return this.type == Type.CONFIG;
	}

	public boolean isImport()
	{
		return this.type == Type.IMPORT;
	}

	public boolean isPostUpdate()
	{
		return this.type == Type.POST_UPDATE;
	}

	public boolean isLaunch()
	{
		return this.type == Type.LAUNCH;
	}

	/**
	 * A read-only view of the stored arguments, not a copy.
	 */
	public Collection<String> list()
	{
		return Collections.unmodifiableCollection(this.list);
	}

	/**
	 * Returns a new list; with prefix "-D", removePrefix true and arguments ["-Da=1", "-x"], the
	 * result is ["a=1"].
	 */
	public Collection<String> listWithPrefix(String prefixToFind, boolean removePrefix)
	{
		Stream<String> stream = this.list.stream().filter(s -> s.startsWith(prefixToFind));
		if (removePrefix)
		{
			stream = stream.map(s -> s.substring(prefixToFind.length()));
		}

		return stream.collect(Collectors.toList());
	}

	/**
	 * An exact "-iws.noargs" among the extra arguments turns logging off, and toString then prints
	 * only "suppressed".
	 */
	public boolean canLog()
	{
		return !contains("-iws.noargs"); //$NON-NLS-1$
	}

	public boolean contains(String arg)
	{
		return this.list.contains(arg);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the ordinal instead of the enum's identity-based hashCode, so the hash is the same
		// from run to run.
		result = prime * result + ((this.type == null) ? 0 : this.type.ordinal() + 1);
		result = prime * result + ((this.list == null) ? 0 : this.list.hashCode());
		result = prime * result + ((this.url == null) ? 0 : this.url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		LaunchParameters other = (LaunchParameters) obj;
		if (this.type != other.type)
		{
			return false;
		}
		// Lists are compared as Lists, so parseCommand() with its empty list and
		// parseCommand("-config") with an empty LinkedList are equal and give the same hash.
		if (this.list == null)
		{
			if (other.list != null)
			{
				return false;
			}
		}
		else if (!this.list.equals(other.list))
		{
			return false;
		}
		if (this.url == null)
		{
			if (other.url != null)
			{
				return false;
			}
		}
		else if (!this.url.equals(other.url))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		if (canLog())
		{
			return new StringBuilder()
				.append("url=").append(this.url).append('|') //$NON-NLS-1$
				.append("type=").append(this.type).append('|') //$NON-NLS-1$
				.append("list=").append(this.list).toString(); //$NON-NLS-1$
		}
		else
		{
			return "suppressed"; //$NON-NLS-1$
		}
	}
}
