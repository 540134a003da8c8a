/*
 * Result of a login: required merchant and user plus a settable outcome.
 */
package pl.dortanex.mpos.model;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@RequiredArgsConstructor
public class UserLoginInfo {

    @Getter
    @NonNull
    private final MobileMerchant userMerchant;

    @Getter
    @NonNull
    private final MobileUser loggedUser;

    /**
     * Defaults to SIMPLE_LOGIN; not final, so the constructor omits it and only the setter changes
     * it.
     */
    @Getter
    @Setter
    private LOGIN_RESULT loginResult = LOGIN_RESULT.SIMPLE_LOGIN;

    public static enum LOGIN_RESULT {
        DEFAULT_TERMINAL_REMOVED,
        PARAMETRIZATION_REFRESH_SUCCESS,
        PARAMETRIZATION_REFRESH_PROBLEM,
        SIMPLE_LOGIN
    }
}
