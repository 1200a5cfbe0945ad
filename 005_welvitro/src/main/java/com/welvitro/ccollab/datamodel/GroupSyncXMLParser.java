package com.welvitro.ccollab.datamodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the group sync XML: a root element holding one {@code <group>} element per group, with
 * the attributes guid, title, description, includes-all-users, allow-associate-with-reviews,
 * review-pool and enabled, and the members of each group as {@code <member-user login="..."/>},
 * {@code <member-admin login="..."/>} and {@code <member-group guid="..."/>} child elements.
 * Boolean attributes take y/n/yes/no/true/false/on/off.
 */
public final class GroupSyncXMLParser
{
	private GroupSyncXMLParser()
	{
	}

	/**
	 * The kinds of member a synced group lists.
	 */
	public enum MemberType
	{
		USER {
			@Override
			public <T> T accept(IMemberTypeVisitor<T> visitor)
			{
				return visitor.visitUser();
			}
		},
		GROUP_ADMIN {
			@Override
			public <T> T accept(IMemberTypeVisitor<T> visitor)
			{
				return visitor.visitGroupAdmin();
			}
		},
		GROUP {
			@Override
			public <T> T accept(IMemberTypeVisitor<T> visitor)
			{
				return visitor.visitGroup();
			}
		};

		public abstract <T> T accept(IMemberTypeVisitor<T> visitor);
	}

	public interface IMemberTypeVisitor<T>
	{
		T visitGroupAdmin();

		T visitUser();

		T visitGroup();
	}

	/**
	 * A member of a synced group: the login of a user or group admin, or the guid of a child group.
	 * Two members are equal when type and name are.
	 */
	public static final class Member
	{
		public final MemberType type;
		public final String name;

		Member(MemberType type, String name)
		{
			this.type = type;
			this.name = name;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!(obj instanceof Member))
				return false;
			Member that = (Member) obj;
			return type == that.type && name.equals(that.name);
		}

		@Override
		public int hashCode()
		{
			return type.hashCode() * 31 + name.hashCode();
		}
	}

	/**
	 * The attributes of a synced group. An attribute that the XML leaves out is null and leaves the
	 * group's own value as it is; includes-all-users left out means false.
	 */
	public static final class GroupInfo
	{
		public final String guid;
		public final String title;
		public final String description;
		public final Boolean reportingOnly;
		public final Boolean reviewPool;
		public final Boolean enabled;
		public final Boolean includesAllUsers;

		GroupInfo(String guid, String title, String description, Boolean reportingOnly, Boolean reviewPool,
				Boolean enabled, Boolean includesAllUsers)
		{
			this.guid = guid;
			this.title = title;
			this.description = description;
			this.reportingOnly = reportingOnly;
			this.reviewPool = reviewPool;
			this.enabled = enabled;
			this.includesAllUsers = includesAllUsers;
		}

		/**
		 * @return whether the group already has every attribute this info sets
		 */
		public boolean correctFor(GroupDescription group)
		{
			return ObjectUtils.equals(title, group.getTitle())
					&& (description == null || description.equals(group.getDescription()))
					&& (reportingOnly == null || reportingOnly.booleanValue() == group.isReportingOnly())
					&& (reviewPool == null || reviewPool.booleanValue() == group.isReviewPool())
					&& (enabled == null || enabled.booleanValue() == group.isActive());
		}
	}

	/**
	 * @return every group of the XML, in document order, with its members
	 * @throws SAXException when the XML is malformed or a group or member lacks its guid, title or
	 *             login
	 */
	public static Map<GroupInfo, List<Member>> parse(InputSource syncXml) throws IOException, SAXException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// sync files never need external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			root = builder.parse(syncXml).getDocumentElement();
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException("Could not set up XML parser", e);
		}

		Map<GroupInfo, List<Member>> result = new LinkedHashMap<GroupInfo, List<Member>>();
		List<String> guids = new ArrayList<String>();
		for (Element group : children(root, "group"))
		{
			String guid = required(group, "guid");
			if (guids.contains(guid))
				throw new SAXException("Group '" + guid + "' is listed more than once");
			guids.add(guid);

			Boolean allowAssociate = bool(group, "allow-associate-with-reviews");
			Boolean includesAllUsers = bool(group, "includes-all-users");
			GroupInfo info = new GroupInfo(guid, required(group, "title"), attribute(group, "description"),
					allowAssociate == null ? null : Boolean.valueOf(!allowAssociate.booleanValue()),
					bool(group, "review-pool"), bool(group, "enabled"),
					includesAllUsers == null ? Boolean.FALSE : includesAllUsers);

			List<Member> members = new ArrayList<Member>();
			for (Element member : children(group, "member-user"))
				members.add(new Member(MemberType.USER, required(member, "login")));
			for (Element member : children(group, "member-admin"))
				members.add(new Member(MemberType.GROUP_ADMIN, required(member, "login")));
			for (Element member : children(group, "member-group"))
				members.add(new Member(MemberType.GROUP, required(member, "guid")));
			result.put(info, members);
		}
		return result;
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
				result.add((Element) node);
		}
		return result;
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static String required(Element element, String name) throws SAXException
	{
		String value = attribute(element, name);
		if (value == null || value.trim().length() == 0)
			throw new SAXException("<" + element.getNodeName() + "> needs a '" + name + "' attribute");
		return value;
	}

	private static Boolean bool(Element element, String name) throws SAXException
	{
		String value = attribute(element, name);
		if (value == null)
			return null;
		String v = value.trim().toLowerCase();
		if (v.equals("y") || v.equals("yes") || v.equals("true") || v.equals("on"))
			return Boolean.TRUE;
		if (v.equals("n") || v.equals("no") || v.equals("false") || v.equals("off"))
			return Boolean.FALSE;
		throw new SAXException("'" + name + "' must be y/n/yes/no/true/false/on/off, not '" + value + "'");
	}
}
