/*
 * Logs a user in and then, if a default terminal is stored, makes sure its parametrization is
 * current, recording which path was taken in the login result of the returned UserLoginInfo. Both
 * loginUser overloads put their credentials on the host communication object shared through
 * userLoginService and then build the same chain: fetch parametrization, check the response code,
 * authenticate, then run the default-device step. Neither overload clears what the other one set.
 * Failures before the device step end the Observable with an error, while a failure of the refresh
 * itself is turned into a result value.
 */
package pl.dortanex.mpos.api.login;

import pl.dortanex.mpos.api.DeviceManagementService;
import pl.dortanex.mpos.api.TerminalParamsRefreshingInfo;
import pl.dortanex.mpos.api.TerminalPermissionService;
import pl.dortanex.mpos.api.UserLoginService;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.UserLoginInfo;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class LoginWithParametrizationRefresh implements LoginStrategy {
    private final UserLoginService userLoginService;
    private final DeviceManagementService deviceManagementService;
    private final TerminalPermissionService terminalPermissionService;

    /**
     * All three services are required; a null one fails here with a NullPointerException naming
     * it, rather than later inside the chain.
     */
    public LoginWithParametrizationRefresh(UserLoginService userLoginService, DeviceManagementService deviceManagementService, TerminalPermissionService terminalPermissionService) {
        if (userLoginService == null) {
            throw new NullPointerException("userLoginService");
        }

        if (deviceManagementService == null) {
            throw new NullPointerException("deviceManagementService");
        }

        if (terminalPermissionService == null) {
            throw new NullPointerException("terminalPermissionService");
        }
        this.userLoginService = userLoginService;
        this.deviceManagementService = deviceManagementService;
        this.terminalPermissionService = terminalPermissionService;
    }

    @Override
    public Observable<UserLoginInfo> loginUser(String username, String password) {
        userLoginService.getHostCommunication().setUsername(username);
        userLoginService.getHostCommunication().setPassword(password);

        return processLoginWithTwoRequests();
    }

    @Override
    public Observable<UserLoginInfo> loginUser(String token) {
        userLoginService.getHostCommunication().setToken(token);

        return processLoginWithTwoRequests();
    }

    /**
     * The device step runs inside flatMap once authentication emits. It changes and re-emits that
     * same UserLoginInfo object rather than creating a new one.
     */
    private Observable<UserLoginInfo> processLoginWithTwoRequests() {
        return userLoginService.getParametrization()
                .compose(userLoginService.checkResponseCode())
                .compose(userLoginService.authenticateUser())
                .flatMap(new Func1<UserLoginInfo, Observable<UserLoginInfo>>() {
                    @Override
                    public Observable<UserLoginInfo> call(final UserLoginInfo userLoginInfo) {
                        // Any exception while reading the default device escapes this function
                        // unchecked and ends the Observable with an error. A null device means
                        // none is stored and counts as a simple login.
                        StoredDevice defaultDevice = getDefaultDeviceOrThrow();

                        if (defaultDevice == null) {
                            userLoginInfo.setLoginResult(UserLoginInfo.LOGIN_RESULT.SIMPLE_LOGIN);
                            return Observable.just(userLoginInfo);
                        }

                        // Only an outdated parametrization triggers a refresh request; a current
                        // one is a simple login with no extra request.
                        if (!deviceManagementService.isDeviceParametrizationActual(defaultDevice)) {
                            return deviceManagementService.refreshTerminalParametrization(defaultDevice)
                                    .map(new Func1<TerminalParamsRefreshingInfo, UserLoginInfo>() {
                                        @Override
                                        public UserLoginInfo call(final TerminalParamsRefreshingInfo terminalParamsRefreshingInfo) {
                                            // SUCCESS and TERMINAL_REMOVED set a result. Any other
                                            // status leaves the result as the earlier steps set
                                            // it.
                                            switch (terminalParamsRefreshingInfo.getRefreshingStatus()) {
                                                case SUCCESS:
                                                    userLoginInfo.setLoginResult(UserLoginInfo.LOGIN_RESULT.PARAMETRIZATION_REFRESH_SUCCESS);
                                                    break;
                                                case TERMINAL_REMOVED:
                                                    userLoginInfo.setLoginResult(UserLoginInfo.LOGIN_RESULT.DEFAULT_TERMINAL_REMOVED);
                                                    break;
                                            }

                                            return userLoginInfo;
                                        }
                                    }).onErrorReturn(new Func1<Throwable, UserLoginInfo>() {
                                        @Override
                                        public UserLoginInfo call(Throwable throwable) {
                                            userLoginInfo.setLoginResult(UserLoginInfo.LOGIN_RESULT.PARAMETRIZATION_REFRESH_PROBLEM);
                                            return userLoginInfo;
                                        }
                                    });
                        } else {
                            userLoginInfo.setLoginResult(UserLoginInfo.LOGIN_RESULT.SIMPLE_LOGIN);
                            return Observable.just(userLoginInfo);
                        }
                    }
                });
    }

    /**
     * Exceptions.propagate rethrows runtime exceptions and errors unchanged and wraps checked ones
     * in a RuntimeException. That lets this call be used inside Func1.call, which declares no
     * checked exceptions.
     */
    private StoredDevice getDefaultDeviceOrThrow() {
        try {
            return deviceManagementService.getDefaultDevice();
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }
}
