package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.Hashing;

/**
 * Authenticates against the user accounts stored by the server itself (salted password hashes, or
 * the MD5 hashes of older versions). An account whose hash is empty has no password set.
 */
public class CollaboratorUserAuthenticator implements UserAuthenticator {

    public String authenticateUser(String username, String password) {
        AuthenticationResult result = authenticateUser(username, password, null);
        return result.isSuccess() ? null : result.getErrorMessage();
    }

    public AuthenticationResult authenticateUser(String username, String password, String[] adminRoles) {
        AuthenticationResult result = new AuthenticationResult();
        User user = CollabReusable.getEngineUser(username);
        String hash = user == null ? null : user.getPasswordHash();
        if (hash == null || password == null
                || !(hash.length() == 0 ? password.length() == 0 : Hashing.isPasswordHash(hash, password))) {
            result.setErrorMessage("Could not authenticate user '" + username + "' using password provided.");
            return result;
        }
        result.setSuccess(true);
        return result;
    }
}
