/*
 * Builds a process configuration tree from hand-made IProcessConfigurationElement stubs and feeds
 * it to Configuration.create. The test reads back the server connection, the reviewer flag and the
 * retries. It then asks CheckAccessUtils which work item type and state pairs start an upload.
 */
package com.welvitro.collaborator.rtc.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.welvitro.scm.impl.rtc.CheckAccessUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The follow-up configuration of the RTC process participant and the states it uploads on. */
public class ConfigurationTest {
	/**
	 * A stub element with a fixed name, children and attribute map; an attribute absent from the
	 * map reads as null, as from a plain map lookup.
	 */
	private static IProcessConfigurationElement element(final String name, final Map<String, String> attributes,
			final IProcessConfigurationElement... children) {
		return new IProcessConfigurationElement() {
			public String getName() {
				return name;
			}

			public String getAttribute(String attribute) {
				return attributes.get(attribute);
			}

			public IProcessConfigurationElement[] getChildren() {
				return children;
			}
		};
	}

	/**
	 * A child element whose only attribute is "value", the form used for single settings.
	 */
	private static IProcessConfigurationElement value(String name, String value) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("value", value);
		return element(name, attributes);
	}

	/**
	 * An OnStatus child carrying a type and a state together.
	 */
	private static IProcessConfigurationElement status(String type, String state) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("type", type);
		attributes.put("state", state);
		return element("OnStatus", attributes);
	}

	@Test
	public void elementsConfigureTheServerAndTheStatesThatStartAnUpload() {
		// The root has no attributes of its own; "3s" is a non-numeric retries value and "unknown"
		// a name the configuration does not read.
		Configuration config = Configuration.create(element("followup-action", new HashMap<String, String>(),
				value("CollaboratorURL", "http://localhost:8080/"), value("CollaboratorUserID", "rtc"),
				value("type", "Defect"), value("StateChangedTo", "Resolved"), status("Task", "Done"),
				value("updateReviewers", "no"), value("retries", "3s"), value("unknown", "x")));

		assertEquals("http://localhost:8080/", config.getConnectionInfo().getUrl());
		assertEquals("rtc", config.getConnectionInfo().getUserID());
		assertFalse(config.updateReviewers());
		// The non-numeric "3s" yields no retries value rather than an error.
		assertNull(config.getRetries());

		// Both the type/StateChangedTo pair and the OnStatus element allow an upload, and the
		// crossed pairs below are refused, so type and state are matched as a pair, not each on
		// its own.
		assertTrue(CheckAccessUtils.checkAllowedStatus(config, "Defect", "Resolved"));
		assertTrue(CheckAccessUtils.checkAllowedStatus(config, "Task", "Done"));
		assertFalse(CheckAccessUtils.checkAllowedStatus(config, "Task", "Resolved"));
		assertFalse(CheckAccessUtils.checkAllowedStatus(config, "Defect", "Done"));
	}
}
