package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientConnection;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Accumulate a discrete list of local-checkouts.
 * 
 */
public final class LocalCheckoutList {

    public void addLocalCheckout(IScmLocalCheckout checkout) {
        // Checkouts are keyed by canonical local path. The first checkout added for a path wins,
        // and later ones for the same path are ignored.
        String key = PathUtils.canonicalize(checkout.getLocalPath());
        if (!localCheckouts.containsKey(key))
            localCheckouts.put(key, checkout);
    }

    public void addLocalCheckouts(IScmLocalCheckout checkouts[]) {
        for (int c = 0; c < checkouts.length; c++)
            addLocalCheckout(checkouts[c]);
    }

    /**
     * Checkouts from the other list go through addLocalCheckout, so existing entries win on the
     * same path. Its pending files and directories are appended unresolved, and repeats are not
     * removed.
     */
    public void addLocalCheckouts(LocalCheckoutList list) {
        for (Iterator iter = list.localCheckouts.values().iterator(); iter.hasNext();) {
            IScmLocalCheckout checkout = (IScmLocalCheckout) iter.next();
            addLocalCheckout(checkout);
        }

        scanFiles.addAll(list.scanFiles);
        scanDirectories.addAll(list.scanDirectories);
    }

    /**
     * Add a file/directory that needs to be scan by the SCM system to determine how to
     * handle this local-checkout.
     * 
     * @see #getLocalCheckouts(CollabClientConnection, IScmClientConfiguration, IProgressMonitor)
     * @param file
     * @throws CollabClientException
     */
    public void addLocalCheckout(File file) throws CollabClientException {
        // A path that does not exist is rejected here rather than at scan time. Anything that
        // exists but is not a regular file is queued as a directory.
        if (!file.exists())
            throw new CollabClientInvalidInputException("Path does not exist: " + PathUtils.canonicalize(file));

        if (file.isFile())
            scanFiles.add(file);
        else
            scanDirectories.add(file);
    }

    public boolean isEmpty() {
        // The list is empty only when nothing is resolved and nothing is waiting to be scanned.
        return localCheckouts.size() == 0 && scanFiles.size() == 0 && scanDirectories.size() == 0;
    }

    /**
     * Convert this list of local-checkouts and file/directory specs into a list of local checkouts.
     * 
     * This step may call into the SCM system to verify that the file/directories referenced here
     * are properly version controlled in the local working directory.
     * 
     * @param client
     * @param scmClient
     * @param monitor
     */
    public IScmLocalCheckout[] getLocalCheckouts(CollabClientConnection client, IScmClientConfiguration scmClient,
            IProgressMonitor monitor) throws CollabClientException {
        // 100 units go to the file scan and 100 to the directory scan.
        monitor.beginTask("Loading local files", 200);

        // scan for modified files for each file and directory supplied
        addScanFilesToCheckouts(client, scmClient, new SubProgressMonitor(monitor, 100));
        // Files are scanned before directories, so a file's own checkout is kept over one that a
        // directory scan finds for the same path. The array comes back in HashMap order.
        addScanDirsToCheckouts(client, scmClient, new SubProgressMonitor(monitor, 100));

        // return the array of local checkouts
        return (IScmLocalCheckout[]) localCheckouts.values().toArray(new IScmLocalCheckout[localCheckouts.values().size()]);
    }

    /**
     * Each queued file is scanned once; the queue is cleared afterwards, so a second call does not
     * scan it again. Resolved checkouts remain.
     */
    private void addScanFilesToCheckouts(CollabClientConnection client, IScmClientConfiguration scmClient,
            IProgressMonitor monitor) throws ScmCommunicationException {
        String workMessage = "Loading information on " + scanFiles.size() + " files";
        // 100 units per file; for example, 3 files give 300. With no files the task ends at once,
        // before any progress is logged.
        monitor.beginTask(workMessage, scanFiles.size() * 100);

        if (scanFiles.size() == 0) {
            monitor.done();
            return;
        }

        client.logProgress(workMessage);

        // accumulate the local checkouts here
        Iterator iterFile = scanFiles.iterator();
        while (iterFile.hasNext()) {
            File file = (File) iterFile.next();

            // load the local checkout of this file
            IProgressMonitor fileMonitor = new SubProgressMonitor(monitor, 100);
            addLocalCheckout(scmClient.getLocalCheckout(file, fileMonitor));
            fileMonitor.done();
        }

        // remove all scanFiles files from the list
        scanFiles.clear();
    }

    private void addScanDirsToCheckouts(CollabClientConnection client, IScmClientConfiguration scmClient,
            IProgressMonitor monitor) throws ScmCommunicationException {
        String workMessage = "Loading modified files in " + scanDirectories.size() + " directories";
        // 100 units per directory. The directory queue is cleared after scanning, just like the
        // file queue.
        monitor.beginTask(workMessage, scanDirectories.size() * 100);

        if (scanDirectories.size() == 0) {
            monitor.done();
            return;
        }

        Iterator iterDir = scanDirectories.iterator();
        while (iterDir.hasNext()) {
            File dir = (File) iterDir.next();

            // scan for modified files
            IProgressMonitor dirMonitor = new SubProgressMonitor(monitor, 100);
            client.logProgress("Loading modified files in " + PathUtils.canonicalize(dir));
            IScmLocalCheckout[] modifieds = scmClient.getModifiedFiles(dir, dirMonitor);
            // The modified files of each directory are merged by canonical path; entries already
            // present win.
            addLocalCheckouts(modifieds);
            dirMonitor.done();
        }

        // clear the list of all directories
        scanDirectories.clear();
    }

    /**
     * Maps canonical path to checkout. The two lists hold files and directories still waiting to
     * be scanned.
     */
    private final HashMap localCheckouts = new HashMap();
    private final ArrayList scanDirectories = new ArrayList();
    private final ArrayList scanFiles = new ArrayList();
}
