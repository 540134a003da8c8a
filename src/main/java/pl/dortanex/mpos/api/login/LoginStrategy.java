package pl.dortanex.mpos.api.login;

import pl.dortanex.mpos.model.UserLoginInfo;

import rx.Observable;

/**
 * Logs a user in to the host, with a password or with a one-time code.
 */
public interface LoginStrategy {

    Observable<UserLoginInfo> loginUser(String username, String password);

    Observable<UserLoginInfo> loginUser(String token);
}
