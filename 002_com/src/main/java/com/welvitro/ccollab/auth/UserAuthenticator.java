package com.welvitro.ccollab.auth;

/**
 * Checks a login and password against the configured source of users.
 */
public interface UserAuthenticator {

    /**
     * @return null if the user is authenticated, otherwise the reason why not.
     */
    String authenticateUser(String username, String password);

    /**
     * Authenticates the user and, when adminRoles are given, tells whether the user is in one of them.
     */
    AuthenticationResult authenticateUser(String username, String password, String[] adminRoles);

    public static class AuthenticationResult {
        private boolean success;
        private boolean inAdminRole;
        private String errorMessage;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isInAdminRole() {
            return inAdminRole;
        }

        public void setInAdminRole(boolean inAdminRole) {
            this.inAdminRole = inAdminRole;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }
}
