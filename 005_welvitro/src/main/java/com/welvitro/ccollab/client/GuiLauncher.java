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
     * Fixed launch targets, each a ccollabgui command plus optional extra arguments.
     */
    public static final GuiLauncher ExternalDiffConfigPrompt =
        new GuiLauncher("external-diff-config-prompt", null);

    public static final GuiLauncher ShowExternalDiffConfigPrefs = new GuiLauncher("prefs",
            new String[]{"--page-id", IGuiLauncherConstants.SHOW_PREFS_PARAM_PAGE_ID_VALUE_EXTERNAL_DIFF_CONFIG});

    public static final GuiLauncher MAIN_GUI_APP =
        new GuiLauncher("gui", null);
    private final String command;
    private final String[] args;

    private GuiLauncher(String command, String[] args)
    {
        this.command = command;
        this.args = args;
    }

    public void launch() throws IOException
    {
        // The command always comes first. ArrayUtils.addAll returns a copy of the first array when
        // args is null, so null means no extra arguments.
        String[] allArgs = (String[]) ArrayUtils.addAll(new String[]{ command }, this.args);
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
