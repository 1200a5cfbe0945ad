/*
 * Launches a program on macOS from a command path and one argument string. A directory path is
 * opened through the open tool as an application, and any other path is run directly. The argument
 * string becomes separate words through splitArgs, which tokenizes, rejoins adjacent tokens, then
 * strips outer quotes.
 */
package com.welvitro.ccollab;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class MacUtils {

    static void openAppOrCmdlineMac(String command, String args)
            throws IOException, CollabClientInvalidInputException {
        ArrayList<String> allArgs = new ArrayList<String>();
        File file = new File(command);
        // A directory, such as an application bundle, is launched by open -a, and --args hands the
        // remaining words to that application.
        if (file.isDirectory()) {
            allArgs.add("open");
            allArgs.add("-a");
            allArgs.add(command);
            allArgs.add("--args");
        } else {
            allArgs.add(command);
        }
        allArgs.addAll(splitArgs(args));
        ProcessBuilder pb = new ProcessBuilder(allArgs);
        // The process is started but never waited for, and its exit status is not read.
        pb.start();
    }

    /**
     * The arguments of an argument string: line breaks count as spaces, and quotes group words and
     * are removed.
     */
    static ArrayList<String> splitArgs(String args) throws CollabClientInvalidInputException {
        args = StringUtils.replace(args, "\r\n", " ");
        args = StringUtils.replace(args, "\n", " ");
        return stripQuotes(restoreArgs(args, Strings.listStringTokens(args, true)));
    }

    // Joins consecutive tokens that were not separated by a space in the original argument string.
    private static ArrayList<String> restoreArgs(String args, ArrayList<String> rawArgs) {
        char space = ' ';
        ArrayList<String> finalArgs = new ArrayList<String>();
        String currentArg = "";
        args = args.trim();
        for (String arg : rawArgs) {
            currentArg += arg;
            args = args.substring(arg.length());
            // Example: for args "ab c" with tokens a, b and c, the remainder after a is "b c",
            // which has no leading space, so a and b join into ab; after c the remainder is empty
            // and the final check adds c.
            if (args.length() > 0 && args.charAt(0) == space) {
                finalArgs.add(currentArg);
                currentArg = "";
                args = args.trim();
            }
        }
        if (currentArg.length() > 0) {
            finalArgs.add(currentArg);
        }
        return finalArgs;
    }

    private static ArrayList<String> stripQuotes(ArrayList<String> rawArgs) {
        ArrayList<String> finalArgs = new ArrayList<String>();
        for (int i = 0; i < rawArgs.size(); i++) {
            String arg = rawArgs.get(i);
            // Only a matching pair of double or single quotes is removed; mixed ends or a lone
            // quote character stay as they are.
            if (arg.length() >= 2
                    && (arg.startsWith("\"") && arg.endsWith("\"") ||
                    arg.startsWith("'") && arg.endsWith("'"))) {
                arg = arg.substring(1, arg.length() - 1);
            }
            finalArgs.add(arg);
        }
        return finalArgs;
    }
}
