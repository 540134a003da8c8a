/*
 * Logs a user in with either a username and password or a token. Each overload stores the
 * credentials on the host communication object shared through userLoginService, then returns the
 * parametrization request chained through the response-code check and authentication, with no
 * terminal parametrization step.
 */
package pl.dortanex.mpos.api.login;

import pl.dortanex.mpos.api.UserLoginService;
import pl.dortanex.mpos.model.UserLoginInfo;

import rx.Observable;

public class SimpleLogin implements LoginStrategy {
    private UserLoginService userLoginService;

    /**
     * A null service is rejected here with a NullPointerException.
     */
    public SimpleLogin(UserLoginService userLoginService) {
        if(userLoginService == null) {
            throw new NullPointerException("userLoginService");
        }

        this.userLoginService = userLoginService;
    }

    @Override
    public Observable<UserLoginInfo> loginUser(String username, String password) {
        userLoginService.getHostCommunication().setUsername(username);
        userLoginService.getHostCommunication().setPassword(password);

        return userLoginService.getParametrization()
                .compose(userLoginService.checkResponseCode())
                .compose(userLoginService.authenticateUser());
    }

    @Override
    public Observable<UserLoginInfo> loginUser(String token) {
        userLoginService.getHostCommunication().setToken(token);

        return userLoginService.getParametrization()
                .compose(userLoginService.checkResponseCode())
                .compose(userLoginService.authenticateUser());
    }
}
