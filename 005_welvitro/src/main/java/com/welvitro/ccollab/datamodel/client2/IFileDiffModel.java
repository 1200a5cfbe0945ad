/*
 * Read-only client view of a file's review history: a list of versions, each with a path, a
 * display name and conversations keyed by locator. Each conversation holds its thread state and
 * its ordered comments, and each comment carries author initials and a read flag.
 */
package com.welvitro.ccollab.datamodel.client2;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

import java.util.List;
import java.util.Map;

public interface IFileDiffModel {
    public List<Version> getVersions();
    public interface Comment {
        public String getAuthorInitials();
        public boolean isRead();
        public String getText();
    }
    public interface IConversation {
        public List<Comment>  getComments();
        public UserThreadState getUserThreadState();
    }
    public interface Version extends IConversationProvider {
        public String getPath();
        public String getName();
        public Map<ILocator, IConversation> getConversations();
    }

}
