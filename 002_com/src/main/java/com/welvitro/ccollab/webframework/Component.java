package com.welvitro.ccollab.webframework;

import com.google.common.collect.ImmutableSet;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A Component represents a block or small section that can be used on a page
 * to present a certain widget (the data represented as a form or a graph, for
 * example).
 * 
 * Components can be specified in the URL of a page:
 * 
 * <tt>http://collab.example:8080/collaborator/showReview.jsp?reviewId=123&component=Versions,Diagram</tt>
 * 
 * The Component class takes care of the part of the HTTP parameter space that
 * belongs to the component. During initialization (see
 * {@link Controller#doInit()}), <code>Controller</code> initializes each of
 * its components and registers their names and fingerprints in the page state.
 * 
 * Components can keep track of a fingerprint. The fingerprint is usually a hash
 * of all the relevant and necessary state.
 * 
 */
public abstract class Component extends FormContainer implements IHtmlObject
{
	/**
	 * The trailing dot matters. load() prepends this prefix and getName() strips it. For example,
	 * "com.welvitro.ccollab.component.Versions" gives the name "Versions".
	 */
	private static final String COMPONENT_PACKAGE = "com.welvitro.ccollab.component.";
	private static final Log LOG = LogFactory.getLog(Component.class);

	public static final String NAME_PARAM = "component";
	public static final String FINGER_PRINT_PARAM_SUFFIX = "_fingerPrint";
	
	private User currentUser;

	/**
	 * Stored as given. The user is null when the page has no logged-in user.
	 */
	public void setCurrentUser(User currentUser) throws CollabException
	{
		this.currentUser = currentUser;
	}

	protected final User getCurrentUser()
	{
		return currentUser;
	}

	/**
	 * @return the simple name of the Component (i.e. not the Fully Qualified
	 *         Class Name) and not including the package.
	 */
	public String getName()
	{
		String name = this.getClass().getName();
		// Validate.isTrue throws IllegalArgumentException for a class outside the package. A class
		// in a subpackage keeps its dotted remainder, for example "sub.Foo".
		Validate.isTrue(name.startsWith(COMPONENT_PACKAGE),
				"Components must be in " + COMPONENT_PACKAGE);
		return name.substring(COMPONENT_PACKAGE.length());
	}

	/**
	 * @return The anchor that should be located at this component's top so that
	 *         other elements of the page can refer to this anchor (#anchor),
	 *         without using a javascript. If you return <code>null</code>, no
	 *         anchor is rendered.
	 */
	public String getAnchor()
	{
		return null;
	}

	/**
	 * @return the fingerprint of the component
	 * @see this class's description
	 */
	public String getFingerPrint() throws CollabException
	{
		// This is a default implementation. It returns a new fingerprint
		// whenever method is called.
		//
		// In most (if not all) components, a quicker and more sophisticated
		// implementation will make sense.
		return Hashing.getGuid();
	}

	// //////////////////////////////////////////////////////
	// AutoRefresh support
	// //////////////////////////////////////////////////////

	/**
	 * Override this to control whether the component supports auto-refresh via
	 * ajax (default is <code>true</code>).
	 */
	public boolean canAutoRefresh()
	{
		return true;
	}

	/**
	 * Prints the HTML for the component to the HtmlWriter.
	 */
	public abstract void emit(HtmlWriter out) throws IOException, CollabException;

	public void printAutoRefresh(HtmlWriter out) throws IOException,
			CollabException
	{
		// A null or blank anchor prints no anchor element.
		if (StringUtils.isNotBlank(getAnchor()))
		{
			out.print("<a name=\"" + getAnchor() + "\"></a>");
		}
		// The wrapping div carries the component name as its id.
		out.print("<div id='" + getName() + "'>");
		this.emit(out);
		out.print("</div>");
	}

	/**
	 * Names listed here load as null, with no class lookup and no warning.
	 */
	static final Set<String> DEPRECATED_COMPONENTS = ImmutableSet.of(
			"ActionItems"
		);

	/**
	 * Instantiates a component from its name. If a component class with the
	 * given name exists in the <code>component</code> package, that class is
	 * instantiated, otherwise <code>null</code>.
	 */
	public static Component load(String componentName) throws CollabException
	{
		if( DEPRECATED_COMPONENTS.contains(componentName) )
		{
			return null;
		}

		String componentClassName = COMPONENT_PACKAGE + componentName;
		Class<?> componentClass;
		try
		{
			// Only the reflection failures caught below become null. A class found here that is
			// not a Component throws ClassCastException at the cast further down.
			componentClass = Class.forName(componentClassName);
		}
		catch (ClassNotFoundException e)
		{
			LOG.warn("Could not locate component " + componentClassName);
			return null;
		}
		Constructor<?> constructor;
		try
		{
			// getConstructor finds only a public no-arg constructor.
			constructor = componentClass.getConstructor();
		}
		catch (NoSuchMethodException e)
		{
			LOG.warn("Could not instantiate component " + componentName
					+ ": Components must have a default (no-arg) constructor",
					e);
			return null;
		}
		try
		{
			return (Component) constructor.newInstance();
		}
		catch (InstantiationException e)
		{
			LOG.warn("Could not instantiate component " + componentName, e);
			return null;
		}
		catch (IllegalAccessException e)
		{
			LOG.warn("Could not instantiate component " + componentName, e);
			return null;
		}
		catch (InvocationTargetException e)
		{
			// The constructor itself threw. The cause is logged and null is returned.
			LOG.warn("Could not instantiate component " + componentName, e);
			return null;
		}
	}
}
