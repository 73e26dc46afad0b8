package com.prilavia.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed address descriptor of the form type://host:port, with its creation properties.
 */
public final class UtlAddressDescriptor {
	private static final Pattern FORMAT = Pattern.compile("([A-Za-z][A-Za-z0-9]*)://([^:/\\s]+):(\\d+)");

	public final String type;
	public final String host;
	public final int port;
	public final HashMap<String, Object> props;

	private UtlAddressDescriptor(String type, String host, int port, HashMap<String, Object> props) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.props = props;
	}

	/**
	 * Parses type://host:port, keeping the given properties.
	 *
	 * @throws IllegalArgumentException if the string is not of that form
	 */
	public static UtlAddressDescriptor parse(String descriptor, HashMap<String, Object> props) {
		Matcher m = FORMAT.matcher(descriptor);
		if (!m.matches()) {
			throw new IllegalArgumentException("Malformed address descriptor [" + descriptor + "]");
		}
		return new UtlAddressDescriptor(m.group(1), m.group(2), Integer.parseInt(m.group(3)), props);
	}
}
