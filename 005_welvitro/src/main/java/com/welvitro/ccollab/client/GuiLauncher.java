package com.welvitro.ccollab.client;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Class, which launch GUI parts with given parameters
 */
public final class GuiLauncher
{
    /**
     * Fixed launch targets, each an application id plus optional extra arguments.
     */
    public static final GuiLauncher ExternalDiffConfigPrompt =
        new GuiLauncher(IGuiLauncherConstants.EXTERNAL_DIFF_CONFIG_PROMPT_ID, null);

    public static final GuiLauncher ShowExternalDiffConfigPrefs = new GuiLauncher(IGuiLauncherConstants.SHOW_PREFS_ID,
            new String[]{IGuiLauncherConstants.SHOW_PREFS_PARAM_PAGE_ID,
                    IGuiLauncherConstants.SHOW_PREFS_PARAM_PAGE_ID_VALUE_EXTERNAL_DIFF_CONFIG});

    public static final GuiLauncher MAIN_GUI_APP =
        new GuiLauncher(IGuiLauncherConstants.MAIN_GUI_APP_ID, null);
    private final String applicationId;
    private final String[] args;

    private GuiLauncher(String applicationId, String[] args)
    {
        this.applicationId = applicationId;
        this.args = args;
    }

    public void launch() throws IOException
    {
        // "-application" and the id always come first. ArrayUtils.addAll returns a copy of the
        // first array when args is null, so null means no extra arguments.
        String[] allArgs = (String[]) ArrayUtils.addAll(new String[]{ "-application", applicationId }, this.args);
        String exe;

        // On macOS the executable sits inside the app bundle; both paths are relative to the
        // install directory.
        if (SystemUtils.IS_OS_MAC)
        {
            exe = "ccollabgui.app/Contents/MacOS/JavaApplicationStub";
        }
        else
        {
            exe = "ccollabgui";
        }

        CommandLine.fireAndForgetCommandLine( SmartBearUtils.getCollabInstallDir(), exe, allArgs);
    }
}
