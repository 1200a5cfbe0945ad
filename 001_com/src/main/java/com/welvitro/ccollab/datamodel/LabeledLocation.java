package com.welvitro.ccollab.datamodel;

/**
 * A user-supplied label tied to a file version.
 */
public class LabeledLocation extends EngineObjectBase< LabeledLocation, LabeledLocationData >
{
	public LabeledLocation( Engine engine, LabeledLocationData data )
	{
		super( engine, data );
	}

	/**
	 * Gets the label. This text is specified by the user. It should be
	 * rendered as plain text.
	 */
	public String getLabel()
	{
		return data.label;
	}

}
