/*
 * Resolves remote-system aliases to Collaborator users through the engine. It tries an e-mail
 * lookup for e-mail-like aliases, then a local login, then the engine's per-remote-system user
 * mapping. getUserOrAdmin and getUsers both build on getUser. Unresolved aliases are logged at
 * info level.
 */
package com.welvitro.ccollab.datamodel.remotesystem.service;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteUserMappingServiceImpl implements RemoteUserMappingService{
    public static final Log log = LogFactory.getLog(RemoteUserMappingServiceImpl.class);
    /**
     * String.matches needs the whole alias to match, and the unescaped dot matches any character,
     * so any alias with an "@" followed by at least one character qualifies, e.g. "a@b" but not
     * "a@".
     */
    private static final String EMAIL_PATTERN = "(.)*@(.)*.(.)*";
    private Engine engine;

    public RemoteUserMappingServiceImpl(Engine engine) {
        this.engine = engine;
    }

    /**
     * Aliases are tried in list order and the first one that resolves wins, so later aliases are
     * looked up only when earlier ones fail; a null or empty list, or no match at all, yields the
     * engine's system user.
     */
    public User getUserOrAdmin(List<String> aliases, RemoteSystem remoteSystem){
        if (aliases == null || aliases.isEmpty()){
            log.info("Cannot find author - it is not properly set in remote system");
            return engine.userGetSystem();
        }
        return aliases.stream()
                .map(alias -> getUser(alias, remoteSystem))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> engine.userGetSystem());
    }

    /**
     * An e-mail-like alias tries the e-mail lookup first and falls back to the login lookups if
     * that finds nobody. A null or empty alias skips every lookup and returns null. remoteSystem
     * must not be null, since both the lookup and the log message read from it.
     */
    public User getUser(String alias, RemoteSystem remoteSystem){
        User user = null;
        if (StringUtils.isNotEmpty(alias)) {
            if(alias.matches(EMAIL_PATTERN)) {
                user = engine.userByEmail(alias, true);
            }
            if (user == null) {
             user = getUserByRemoteOrLocalLogin(alias, remoteSystem.getId());
            }
        }
        if (user == null){
            log.info("Cannot find remote user mapping for user " + alias + " in remote system " + remoteSystem.getTitle());
        }
        return user;
    }

    /**
     * Aliases must be non-null; unresolved aliases are dropped and the rest keep their order, so
     * the result may be shorter than the input or empty.
     */
    public List<User> getUsers(List<String> aliases, RemoteSystem remoteSystem){
        return aliases.stream()
                .map(alias -> getUser(alias, remoteSystem))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * A local login match takes priority; the remote mapping is consulted only when that fails and
     * a remote system id is given, and its result is looked up by that same id.
     */
    private User getUserByRemoteOrLocalLogin(String alias, Integer remoteSystemId) {
        User user = engine.userByLogin(alias, true);
        if (user == null && remoteSystemId!=null) {
            Map<Integer, User> mapping = engine.findUserByRemoteSystemAndRemoteUser(remoteSystemId, alias);
            user = mapping.get(remoteSystemId);
        }
        return user;
    }

}
