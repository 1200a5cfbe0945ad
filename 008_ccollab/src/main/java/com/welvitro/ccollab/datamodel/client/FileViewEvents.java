/*
 * Process-wide registry that routes file-changed notifications to listeners subscribed to one file
 * within one review. Every call builds a new FileKey from the review and the file history.
 * Registration, removal and notification therefore only meet when the same review id, SCM id, SCM
 * config id and path produce equal keys. getInstance creates the single instance lazily under the
 * class lock.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.api.IScm;
import com.welvitro.ccollab.datamodel.api.IScmConfig;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.util.DeepObject;
import com.welvitro.util.ListenerMultiMap;

import java.util.Set;

public class FileViewEvents
{
    private static FileViewEvents instance = null;

    public static synchronized FileViewEvents getInstance()
    {
        if (instance == null)
        {
            instance = new FileViewEvents();
        }
        return instance;
    }

    private final ListenerMultiMap<FileKey, FileListener> fileListeners = new ListenerMultiMap<FileKey, FileListener>();

    /**
     * Identifies a file by review, SCM, SCM config and path, and takes its equality and hashing
     * from DeepObject. A freshly built key must compare equal to the stored one for a lookup to
     * find it.
     */
    public static final class FileKey extends DeepObject
    {
        public final Integer reviewId;
        public final Integer scmConfigId;
        public final Integer scmId;
        public final String path;

        public FileKey(IReview review, LogicalFileHistory fileHistory)
        {
            reviewId = review.getId();
            path = fileHistory.getFilePath();

            // Requires the history to have a changelist with an SCM; the config id stays null when
            // that SCM has no configuration.
            IScm scm = fileHistory.getChangelist().getScm();
            scmId = scm.getId();

            IScmConfig scmConfig = scm.getScmConfig();
            if( scmConfig != null )
            {
                scmConfigId = scmConfig.getId();
            }
            else
            {
                scmConfigId = null;
            }
        }
    }

    public void addListener(IReview review, LogicalFileHistory file, FileListener listener)
    {
        fileListeners.put(new FileKey(review, file), listener);
    }

    public void removeListener(IReview review, LogicalFileHistory file, FileListener listener)
    {
        fileListeners.remove(new FileKey(review, file), listener);
    }

    public void notifyFileChanged(IReview review, LogicalFileHistory file)
    {
        for (FileListener listener : fileListeners.getListeners(new FileKey(review, file)))
        {
            listener.fileChanged(review, file);
        }
    }

    /**
     * Keys under which listeners are currently registered, taken from the listener map's key set.
     */
    public Set<FileKey> getSubjects()
    {
        return fileListeners.getListeners().keySet();
    }
}
