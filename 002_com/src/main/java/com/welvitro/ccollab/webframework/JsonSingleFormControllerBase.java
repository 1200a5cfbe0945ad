package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.io.JsonWriter;

import java.io.IOException;

/**
 * An ajax controller with a single form, which a dialog submits; it answers whether the
 * submission succeeded, with the errors if it did not.
 */
public abstract class JsonSingleFormControllerBase extends JsonControllerBase
{
	@Override
	protected void print(JsonWriter json) throws IOException, CollabException
	{
		json.printObjectStart();
		json.printProperty("success", !haveErrors());
		json.printPropertyKey("errors");
		json.printArray(getEncodedErrors().toArray());
		json.printObjectEnd();
	}
}
