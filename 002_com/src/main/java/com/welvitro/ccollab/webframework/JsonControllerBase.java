package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.io.JsonWriter;

import java.io.IOException;

/**
 * A controller that answers with JSON, for the scripts of the web interface.
 */
public abstract class JsonControllerBase extends Controller
{
	/**
	 * Creates the controller's forms, if it has any.
	 */
	protected abstract void createForms();

	/**
	 * Registers the page state variables the controller reads.
	 */
	protected abstract void registerPageState();

	protected abstract void print(JsonWriter json) throws IOException, CollabException;

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();
		createForms();
		registerPageState();
	}

	@Override
	public String getMimeType()
	{
		return "application/json";
	}

	@Override
	public boolean wantPageWrapper()
	{
		return false;
	}

	@Override
	public void emitResponse() throws IOException, CollabException
	{
		JsonWriter json = new JsonWriter(getResponse().getWriter());
		print(json);
		json.flush();
	}
}
