package com.welvitro.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.LogFactory;

/**
 * Tasks to run when a program's main method ends (before it calls System.exit). Each task runs
 * once, in the order added; a failing task is logged and the others still run.
 */
public final class ShutdownHooks {

    private static final List<Runnable> hooks = new ArrayList<Runnable>();

    private ShutdownHooks() {
    }

    public static synchronized void add(Runnable hook) {
        hooks.add(hook);
    }

    public static void runAll() {
        List<Runnable> toRun;
        synchronized (ShutdownHooks.class) {
            toRun = new ArrayList<Runnable>(hooks);
            hooks.clear();
        }
        for (Runnable hook : toRun) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                LogFactory.getLog(ShutdownHooks.class).warn("Shutdown hook failed", e);
            }
        }
    }
}
