/*
 * Runs a script of XML "action" elements against review data held by the Engine. Each process
 * overload reduces its input to an XMLStreamReader, and every action start tag found in it has its
 * attributes gathered into a Properties map. processAction dispatches that map on its "command"
 * attribute to a handler, which resolves reviews, roles and users through the Engine via the get*
 * helpers and then changes the review. Actions run in document order, and the first
 * SyntaxException stops the run, leaving earlier actions already applied.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.argrefs.ReviewAccessRefBySpec;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

public class XmlCommander
{
	/**
	 * Supplies the log, workflow templates, roles, users and reviews that the actions read or
	 * change.
	 */
	private final Engine engine;

	/**
	 * Raised for any bad action: an unknown command, a missing or empty attribute, a bad ID, or a
	 * name that resolves to nothing. For fields and drop-down items, the message also lists the
	 * allowed choices.
	 */
	public static class SyntaxException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public SyntaxException(String msg)
		{
			super(msg);
		}
	}

	public XmlCommander(Engine engine)
	{
		this.engine = engine;
	}

	public void process(String xml) throws XMLStreamException, SyntaxException
	{
		process(new StringReader(xml));
	}

	public void process(InputStream is) throws XMLStreamException, SyntaxException
	{
		final PushbackInputStream pushPull;
		if (is instanceof PushbackInputStream)
		{
			pushPull = (PushbackInputStream) is;
		}
		else
		{
			pushPull = new PushbackInputStream(is);
		}

		try
		{
			// Reading one byte tells an empty stream (-1) apart from one with data, so empty input
			// returns at once and no parser is created.
			final int firstByte = pushPull.read();
			if (firstByte < 0)
			{
				return;
			}
			// Push the byte back so the parser starts at the document's first byte.
			pushPull.unread(firstByte);

			final XMLStreamReader xsr = createInputFactory().createXMLStreamReader(pushPull);

			try
			{
				process(xsr);
			}
			finally
			{
				xsr.close();
			}
		}
		catch (final IOException ioException)
		{
			// An IOException from the peek is reported as XMLStreamException, so callers handle a
			// single failure type.
			throw new XMLStreamException("Could not validate stream contained data.", ioException);
		}
		finally
		{
			// Closing the wrapper also closes the caller's stream, whether parsing succeeded, the
			// input was empty or an error was thrown.
			IOUtils.closeQuietly(pushPull);
		}
	}

	/**
	 * Follows the same flow as the InputStream overload, but peeks one character instead of one
	 * byte; the String overload arrives here.
	 */
	public void process(Reader reader) throws XMLStreamException, SyntaxException
	{
		final PushbackReader pushPull;
		if (reader instanceof PushbackReader)
		{
			pushPull = (PushbackReader) reader;
		}
		else
		{
			pushPull = new PushbackReader(reader);
		}

		try
		{
			// Despite its name, this holds a character code; -1 means end of input.
			final int firstByte = pushPull.read();
			if (firstByte < 0)
			{
				return;
			}
			pushPull.unread(firstByte);

			final XMLStreamReader xsr = createInputFactory().createXMLStreamReader(pushPull);

			try
			{
				process(xsr);
			}
			finally
			{
				xsr.close();
			}
		}
		catch (final IOException ioException)
		{
			throw new XMLStreamException("Could not validate reader contained data.", ioException);
		}
		finally
		{
			IOUtils.closeQuietly(pushPull);
		}
	}

	/** Creates a parser factory that resolves no DTDs or external entities. */
	private static XMLInputFactory createInputFactory()
	{
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Walks every event up to the end of the document. Action elements are found at any depth and
	 * under any namespace prefix, because only the local name is compared. All other elements and
	 * text are skipped.
	 */
	public void process(XMLStreamReader reader) throws XMLStreamException, SyntaxException
	{
		while (reader.hasNext())
		{
			final int elType = reader.next();
			final String elName = (elType == XMLStreamConstants.START_ELEMENT) ? reader.getLocalName() : null;
			if ((elType == XMLStreamConstants.START_ELEMENT) && "action".equals(elName))
			{
				final Properties attrs = new Properties();
				// Attributes are copied from last to first. If two attributes share a local name
				// in different namespaces, the lower-index one is written last and wins.
				for (int n = reader.getAttributeCount(); n-- > 0;)
				{
					attrs.put(reader.getAttributeLocalName(n), reader.getAttributeValue(n));
				}
				processAction(attrs);
			}
		}
	}

	private void processAction(Properties attrs) throws SyntaxException
	{
		// Command names match case-sensitively; for example, command="LogInfo" falls through to
		// the unknown-command error.
		final String command = getRequiredReal(attrs, "command");
		if (command.equals("logInfo"))
		{
			final String message = getRequiredReal(attrs, "message");
			engine.getLog().info(message);
		}
		else if (command.equals("addParticipant"))
		{
			processAddParticipant(attrs);
		}
		else if (command.equals("setReviewField"))
		{
			processSetReviewField(attrs);
		}
		else if (command.equals("setRestricted"))
		{
			processSetRestricted(attrs);
		}
		else
		{
			throw new SyntaxException("unknown command: " + command);
		}
	}

	/**
	 * Edits a copy of the review's assignment list and passes the whole list back through
	 * setAssignments. The review, then the role, then the user are resolved, so the first of these
	 * to fail supplies the error.
	 */
	private void processAddParticipant(Properties attrs) throws SyntaxException
	{
		final Review review = getReview(attrs, "review");
		final Role role = getRole(attrs, "role");
		final User user = getUser(attrs, "user");
		final ArrayList<Review.AssignmentInfo> infos = new ArrayList<Review.AssignmentInfo>(review.getAssignmentInfos());
		for (final Iterator<Review.AssignmentInfo> iter = infos.iterator(); iter.hasNext();)
		{
			final Review.AssignmentInfo info = iter.next();
			// Only the first entry for the user is considered. Its role is replaced when it
			// differs, and nothing is saved when it is equal, so a user is never assigned twice.
			if (info.user.equals(user))
			{
				if (!info.role.equals(role))
				{
					info.role = role;
					review.setAssignments(infos);
				}
				return;
			}
		}
		// The user is not yet assigned, so a new user/role entry is appended.
		infos.add(new Review.AssignmentInfo(user, role));
		review.setAssignments(infos);
	}

	private void processSetReviewField(Properties attrs) throws SyntaxException
	{
		final Review review = getReview(attrs, "review");
		final String field = getRequiredReal(attrs, "field");
		// Unlike field, the value may be an empty string.
		final String value = getRequired(attrs, "value");

		// "title" and "workflow" are checked before the user-defined fields, so they take
		// precedence over any custom field looked up under the same name.
		if (field.equals("title"))
		{
			review.setTitle(value);
		}
		else if (field.equals("workflow"))
		{
			// An unknown template name gives null, which becomes a SyntaxException; the review is
			// left unchanged.
			final ReviewTemplate template = engine.reviewTemplateByName(value);
			if (template == null)
			{
				throw new SyntaxException("setting review workflow template: this template doesn't exist or is currently inactive: " + value);
			}
			review.setTemplate(template);
		}
		else
		{
			final MetaDataObject mdo = review.getUserDefinedFields();
			final MetaDataDescription mdd = mdo.getField(field);
			if (mdd == null)
			{
				// The error lists the two built-in names first, then the title of each
				// user-defined field.
				final List<MetaDataDescription> mdds = mdo.getFields();
				final StringBuilder sb = new StringBuilder("invalid review field ");
				sb.append(field).append("; pick from: title, workflow");
				for (final MetaDataDescription d : mdds)
				{
					sb.append(", ").append(d.getTitle());
				}
				throw new SyntaxException(sb.toString());
			}
			else if (mdd.getType() == MetaDataDescription.Type.SELECTION)
			{
				final List<? extends IDropDownItem> items = mdd.getDropDownItems(true);
				for (final IDropDownItem i : items)
				{
					// Display names are compared case-insensitively and the first match wins; for
					// example, value "high" selects an item shown as "High".
					if (i.getDisplayName().equalsIgnoreCase(value))
					{
						mdo.setSelectItem(field, i);
						return;
					}
				}
				final StringBuilder sb = new StringBuilder("invalid drop-down item value ");
				sb.append(value).append("; pick from: ");
				// Items are joined with bare commas, for example "Low,High".
				for (int i = 0; i < items.size(); ++i)
				{
					if (i > 0)
					{
						sb.append(',');
					}
					sb.append(items.get(i).getDisplayName());
				}
				throw new SyntaxException(sb.toString());
			}
			else
			{
				// For non-selection types, the converter tied to the field's type turns the string
				// into the stored object.
				mdo.setObject(field, MetaDataDescription.UnderlyingType.get(mdd.getType()).convertFrom(value));
			}
		}
	}

	private void processSetRestricted(Properties attrs) throws SyntaxException
	{
		final Review review = getReview(attrs, "review");
		final String restricted = getRequiredReal(attrs, "restricted");
		try
		{
			review.setReviewAccess(new ReviewAccessRefBySpec(restricted).getReviewAccess());
		}
		catch (CollabClientInvalidInputException ciie)
		{
			// An invalid access spec keeps only its message; the original exception is not
			// attached.
			throw new SyntaxException(ciie.getMessage());
		}
	}

	/**
	 * Fails when the attribute is absent; an empty string is accepted.
	 */
	private String getRequired(Properties attrs, String attr) throws SyntaxException
	{
		final String val = attrs.getProperty(attr, null);
		if (val == null)
		{
			throw new SyntaxException("missing required attribute: " + attr);
		}
		return val;
	}

	/**
	 * Adds a rejection of the empty string on top of getRequired.
	 */
	private String getRequiredReal(Properties attrs, String attr) throws SyntaxException
	{
		final String val = getRequired(attrs, attr);
		if (val.length() == 0)
		{
			throw new SyntaxException("attribute cannot be empty: " + attr);
		}
		return val;
	}

	private int getRequiredId(Properties attrs, String attr) throws SyntaxException
	{
		final int id = NumberUtils.parseInteger(getRequired(attrs, attr), Integer.MIN_VALUE);
		// Any result of 0 or less fails, including the Integer.MIN_VALUE fallback handed to the
		// parser, so values such as "0" or "-5" are rejected.
		if (id <= 0)
		{
			throw new SyntaxException("object attribute must be an ID: " + attr);
		}
		return id;
	}

	private Review getReview(Properties attrs, String attr) throws SyntaxException
	{
		final int rid = getRequiredId(attrs, attr);
		final Review review = engine.loadEngineObjectById(Review.class, rid);
		if (review == null)
		{
			throw new SyntaxException("invalid or non-existant review ID: " + rid);
		}
		return review;
	}

	private Role getRole(Properties attrs, String attr) throws SyntaxException
	{
		final String name = getRequiredReal(attrs, attr);
		// Only roles from the standard template are searched. For each role, the system name is
		// tested before the display name, both case-insensitively, and the first role in list
		// order that matches either one wins.
		final List<Role> roles = engine.rolesFind(engine.roleStandardTemplateName(), true);
		for (final Role r : roles)
		{
			if (r.getSystemName().equalsIgnoreCase(name))
			{
				return r;
			}
			if (r.getDisplayName().equalsIgnoreCase(name))
			{
				return r;
			}
		}
		throw new SyntaxException("unrecognized role name: " + name);
	}

	private User getUser(Properties attrs, String attr) throws SyntaxException
	{
		final String data = getRequiredReal(attrs, attr);
		final int userId = NumberUtils.parseInteger(data, Integer.MIN_VALUE);
		// A positive number is tried only as a user ID. If no user has that ID, this fails without
		// trying the value as a login, so a login made only of digits, such as "1001", cannot be
		// reached.
		if (userId > 0)
		{
			final User user = engine.loadEngineObjectById(User.class, userId);
			if (user != null)
			{
				return user;
			}
			throw new SyntaxException("user id not found (maybe try using login?): " + userId);
		}
		// Text, or a number of 0 or less, is looked up as a login name.
		final User user = engine.userByLogin(data);
		if (user == null)
		{
			throw new SyntaxException("cannot locate user by ID or login: " + data);
		}
		return user;
	}
}
