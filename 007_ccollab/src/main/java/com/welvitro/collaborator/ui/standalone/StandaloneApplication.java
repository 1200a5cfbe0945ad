package com.welvitro.collaborator.ui.standalone;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collections.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

/**
 * Base of the applications that ccollabgui starts. The launching command hands over a map (the
 * application argument): the global and SCM options serialized under their class names, and the
 * command's own arguments under their option names.
 */
public abstract class StandaloneApplication implements IApplication
{
	protected Object argument;
	protected Map<?, ?> args;
	protected GlobalOptions globalOptions;
	protected ScmOptions scmOptions;
	protected Display display;

	public Object start(IApplicationContext context) throws Exception
	{
		argument = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		args = argument instanceof Map ? (Map<?, ?>) argument : Collections.emptyMap();
		// started without options (EclipseLauncher): the saved configuration, as "ccollab" reads it
		Pair<IGlobalOptions, IScmOptions> saved = args.isEmpty() ? ConfigUtils.loadConfigFiles() : null;
		globalOptions = saved != null ? (GlobalOptions) saved.getA() : read(GlobalOptions.class);
		scmOptions = saved != null ? (ScmOptions) saved.getB() : read(ScmOptions.class);
		display = new Display();
		try
		{
			return run();
		}
		finally
		{
			display.dispose();
		}
	}

	public void stop()
	{
	}

	/** Runs the application on the display; returns the exit code. */
	protected abstract Object run() throws Exception;

	/** Runs the event loop until the shell is closed. */
	protected void loop(org.eclipse.swt.widgets.Shell shell)
	{
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	private <T> T read(Class<T> type) throws IOException, ClassNotFoundException
	{
		byte[] bytes = (byte[]) args.get(type.getName());
		if (bytes == null)
			return null;
		ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try
		{
			return type.cast(input.readObject());
		}
		finally
		{
			input.close();
		}
	}
}
