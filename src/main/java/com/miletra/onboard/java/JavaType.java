package com.miletra.onboard.java;

import com.miletra.onboard.common.BitSize;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.common.OperatingSystemType;
import com.miletra.onboard.core.app.AppDescriptor;
import com.miletra.onboard.core.app.AppEnvironment;
import com.miletra.onboard.core.app.AppExecution;
import com.miletra.onboard.core.app.AppType;
import com.miletra.onboard.core.cache.AppResourceCache;
import com.miletra.onboard.core.command.LaunchCommand;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The implementation of {@link AppType} interface for Java applications.
 */
public class JavaType implements AppType {

	/*
	 * (non-Javadoc)
	 * @see
	 * AppType#getId()
	 */
	@Override
	public String getId() {
		// This id is the value that selects this application type.
		return "java";
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * AppType#createExecution(AppEnvironment,
	 * com.miletra.onboard.core.cache.AppResourceCache, AppDescriptor,
	 * com.miletra.onboard.core.command.LaunchCommand, org.w3c.dom.Element)
	 */
	@Override
	public AppExecution createExecution(AppEnvironment environment, AppResourceCache resourceCache,
										AppDescriptor appDescriptor, LaunchCommand command, Element appTypeElement) {
		// Descriptor for this application
		JavaDescriptor javaDescriptor = createDescriptor(environment, appDescriptor, appTypeElement);
		return new JavaExecution(environment, resourceCache, javaDescriptor, command);
	}

	// Creates Java application descriptor
	private JavaDescriptor createDescriptor(AppEnvironment environment,
											AppDescriptor appDescriptor, Element appTypeElement) {
		OperatingSystem os = environment.getOperatingSystem();
		BitSize environmentBitSize = environment.getEnvironmentBitSize();

		// The builder delegates to the generic application descriptor. The main class comes from
		// the first "main-class" element: null if there is none, "" if it is empty.
		JavaDescriptor.Builder builder = new JavaDescriptor.Builder();
		builder.delegate(appDescriptor);
		builder.mainClass(getSingleValue(appTypeElement, "main-class"));

		NodeList list;
		int length;
		int i;

		// VM arguments
		list = appTypeElement.getElementsByTagName("vm-argument");
		// getElementsByTagName matches all descendants, not only direct children, in document
		// order. That order is kept in the built argument list.
		if (list != null) {
			length = list.getLength();
			for (i=0; i<length; ++i) {
				Element element = (Element) list.item(i);
				String value = element.hasChildNodes() ? element.getFirstChild().getNodeValue() : null;
				// Entries for another operating system or bit size are skipped. So are values that
				// trim to an empty string.
				if (value != null && isValidForOperatingSystem(element, os, environmentBitSize)) {
					value = value.trim();
					if (!value.isEmpty())
						builder.vmArgument(value);
				}
			}
		}

		// VM properties
		list = appTypeElement.getElementsByTagName("property");
		if (list != null) {
			length = list.getLength();
			for (i=0; i<length; ++i) {
				Element element = (Element) list.item(i);
				// DOM getAttribute returns "" for a missing attribute, so a property with no key
				// trims to empty and is skipped.
				String key = element.getAttribute("key");
				String value = element.hasChildNodes() ? element.getFirstChild().getNodeValue() : null;
				if (key != null && value != null
						&& isValidForOperatingSystem(element, os, environmentBitSize)) {
					key = key.trim();
					value = value.trim();
					if (!key.isEmpty() && !value.isEmpty())
						builder.vmProperty(key, value);
				}
			}
		}

		// Arguments
		list = appTypeElement.getElementsByTagName("argument");
		if (list != null) {
			length = list.getLength();
			// Application arguments keep document order, as the VM arguments do.
			for (i=0; i<length; ++i) {
				Element element = (Element) list.item(i);
				String value = element.hasChildNodes() ? element.getFirstChild().getNodeValue() : null;
				if (value != null && isValidForOperatingSystem(element, os, environmentBitSize)) {
					value = value.trim();
					if (!value.isEmpty())
						builder.appArgument(value);
				}
			}
		}

		return builder.build();
	}

	// Retrieves value for single-value element from the corresponding node
	private String getSingleValue(Element appTypeElement, String elementKey) {
		NodeList list = appTypeElement.getElementsByTagName(elementKey);
		// Only the first match counts; later elements with the same name are ignored.
		if (list != null && list.getLength() > 0) {
			Node node = list.item(0);
			return (node.hasChildNodes() ? node.getFirstChild().getNodeValue() : "");
		}
		return null;
	}



	/**
	 * Checks element for the operating system and bit size associated with the
	 * element, and determines whether element should be processed for the
	 * operating system and bit size on the environment.
	 * @param element element to check for the characteristics
	 * @param os current operating system
	 * @param environmentBitSize current environment bit size
	 * @return true if element should be processed
	 */
	public boolean isValidForOperatingSystem(Element element, OperatingSystem os, BitSize environmentBitSize) {
		// A missing or empty attribute means no restriction. When both attributes are given, both
		// must match.
		OperatingSystemType osType = null;
		BitSize bitSize = null;

		String osString = element.getAttribute("os");
		if (osString != null && !osString.isEmpty())
			osType = OperatingSystemType.fromAttribute(osString);

		// A missing, zero, negative or non-numeric bitSize counts as absent, so "abc" or "0"
		// matches every bit size.
		int bitSizeValue = getValueAsInteger(element.getAttribute("bitSize"), 0);
		if (bitSizeValue > 0)
			bitSize = BitSize.fromAttribute(bitSizeValue);

		return ((osType == null || osType == os.getType())
				&& (bitSize == null || bitSize == environmentBitSize));
	}

	// Retrieves value as integer or default when value is not a number
	private int getValueAsInteger(String value, int defaultValue) {
		// Any parse failure, including overflow, falls back to the default instead of throwing.
		int retVal = defaultValue;
		if (value != null && !value.isEmpty()) {
			try {
				retVal = Integer.parseInt(value);
			} catch (Exception e) { }
		}

		return retVal;
	}

}
