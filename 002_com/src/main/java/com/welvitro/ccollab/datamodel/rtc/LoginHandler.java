/*
 * Answers each repository login challenge with the user id and password given at construction, so
 * the credentials stay fixed for the handler's lifetime.
 */
package com.welvitro.ccollab.datamodel.rtc;

import com.ibm.team.repository.client.ITeamRepository;

class LoginHandler implements ITeamRepository.ILoginHandler {
    private final String user;
    private final String password;

    public LoginHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public ILoginInfo challenge(ITeamRepository repository) {
        return new ITeamRepository.ILoginHandler.ILoginInfo() {
            public String getPassword() {
                return password;
            }

            public String getUserId() {
                return user;
            }
        };
    }
}
