package com.welvitro.ccollab.datamodel;

import com.welvitro.io.JsonWriter;

import java.io.IOException;

/**
 * Locator class that marks an object as being deleted.  Locatable objects should not
 * have their location set directly to an instance of this class.  Instead, the various
 * methods that delete locatable objects should set the object's location to deleted.
 *
 * @see Reply#delete(User)
 */
public class DeletedLocator implements ILocator
{
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//    Static Fields

	private static final String JSON_REPRESENTATION = "D";

	 /**
	  * This is the only instance, because the constructor is private.
	  */
	 public static final DeletedLocator INSTANCE = new DeletedLocator();

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//    Constructors

	private DeletedLocator()
	{
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//    Implementation and Abstract Method Overrides

	public LocatorType getType()
	{
		return LocatorType.DELETED;
	}

	public void initialize(Engine engine, VersionLocatableDataObjectBase locatableObject)
	{
		// This always throws. Deletion goes through the deleting methods of locatable objects, not
		// through this locator.
		throw new UnsupportedOperationException("Objects may not have their location set to deleted directly.");
	}

	public String toJsonString()
	{
		// Produces the quoted JSON string "D", matching the value written by writeAsJson.
		return '"' + JSON_REPRESENTATION + '"';
	}

	public void writeAsJson(JsonWriter writer, String name) throws IOException
	{
		writer.printProperty(name, JSON_REPRESENTATION);
	}

	public int compareTo(ILocator o)
	{
		// This orders by locator type only, so any two deleted locators compare as equal.
		return getType().compareTo(o.getType());
	}

	@Override public String toString()
	{
		return "Deleted";
	}
}
