/*
 * Holds the login session, meaning the current user and merchant, and builds it from the host's
 * parametrization response. getParametrization starts a host request. Callers compose
 * checkResponseCode and authenticateUser onto that stream. The first fails the stream on a
 * non-success code. The second saves the merchant and the user through MposDao and then stores
 * them in the session fields. Other services read those fields through the getters, and logoutUser
 * clears them together with the host credentials.
 */
package pl.dortanex.mpos.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.UserLoginError;
import pl.dortanex.mpos.model.UserLoginInfo;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSUserParametrizationResponse;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class UserLoginService {

    /**
     * The fields are volatile because authenticateUser writes them from an Rx thread while other
     * threads read them through the getters.
     */
    private volatile MobileUser loggedUser;
    private volatile MobileMerchant userMerchant;
    private MposDao mposDao;
    private FullHostCommunication hostCommunication;

    public FullHostCommunication getHostCommunication() {
        return hostCommunication;
    }

    public MobileMerchant getUserMerchant() {
        return userMerchant;
    }

    public MobileUser getLoggedUser() {
        return loggedUser;
    }

    public UserLoginService(MposDao mposDao,
                            FullHostCommunication hostCommunication) {
         this.mposDao = mposDao;
        this.hostCommunication = hostCommunication;
    }



    /**
     * Clears the session fields and the host credentials, so isUserLoggedIn turns false and later
     * host calls carry no username, password or token.
     */
    public void logoutUser() {
        userMerchant = null;
        loggedUser = null;
        hostCommunication.setUsername(null);
        hostCommunication.setPassword(null);
        hostCommunication.setToken(null);
    }

    /**
     * True only when both fields are non-null. authenticateUser sets both of them and logoutUser
     * clears both of them.
     */
    public boolean isUserLoggedIn() {
        return !(getUserMerchant() == null || getLoggedUser() == null);
    }


    private Observable<POSParametrizationResponse> getParametrization(String serialNumber) {
        POSParametrizationRequest request = new POSParametrizationRequest();
        request.setTerminalSerialNumber(serialNumber);

        // share() multicasts one upstream subscription to every subscriber that joins while it is
        // active. authenticateUser's zip adds two such subscribers, one directly and one through
        // saveMerchant.
        return hostCommunication.getParametrizationRx(request).share();
    }

    public Observable<POSParametrizationResponse> getParametrizationWithTerminal(String serialNumber) {
        // emptyToNull makes an empty string fail the same way null does. Both throw a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(
                Strings.emptyToNull(serialNumber), "Terminal SN must be specified");

        return getParametrization(serialNumber);
    }

    public Observable<POSParametrizationResponse> getParametrization() {
        // Sends the request with no terminal serial number, which the terminal variant above would
        // reject.
        return getParametrization(null);
    }


    public Observable.Transformer<POSParametrizationResponse, UserLoginInfo> authenticateUser() {
        return new Observable.Transformer<POSParametrizationResponse, UserLoginInfo>() {
            @Override
            public Observable<UserLoginInfo> call(Observable<POSParametrizationResponse> response) {

                Observable<POSUserParametrizationResponse> userParametrization = response.map(new Func1<POSParametrizationResponse, POSUserParametrizationResponse>() {
                    @Override
                    public POSUserParametrizationResponse call(POSParametrizationResponse posParametrizationResponse) {

                        return posParametrizationResponse.getUserParams();
                    }
                });

                // zip pairs each user-params item with the merchant saved from that same item. The
                // merchant save is on the io scheduler.
                return Observable.zip(userParametrization, saveMerchant(userParametrization), new Func2<POSUserParametrizationResponse, MobileMerchant, UserLoginInfo>() {
                    @Override
                    public UserLoginInfo call(POSUserParametrizationResponse userParams, MobileMerchant mobileMerchant) {
                        // The user is linked to the id of the merchant as read back from the DAO,
                        // not the id taken straight from the response.
                        MobileUser loggedUser = saveUser(mobileMerchant.getMerchantId(), userParams);

                        return new UserLoginInfo(mobileMerchant, loggedUser);
                    }
                }).doOnNext(new Action1<UserLoginInfo>() {
                    @Override
                    public void call(UserLoginInfo userLoginInfo) {
                        // The session fields change only after both saves succeed. If the stream
                        // fails earlier, the previous values are left as they were.
                        userMerchant = userLoginInfo.getUserMerchant();
                        loggedUser = userLoginInfo.getLoggedUser();
                    }
                });
            }
        };
    }

    public Observable.Transformer<POSParametrizationResponse, POSParametrizationResponse> checkResponseCode() {
        return new Observable.Transformer<POSParametrizationResponse, POSParametrizationResponse>() {
            @Override
            public Observable<POSParametrizationResponse> call(Observable<POSParametrizationResponse> observable) {
                return observable.doOnNext(new Action1<POSParametrizationResponse>() {
                    @Override
                    public void call(POSParametrizationResponse response) {
                        // Same check as in the history sync. A failed code becomes a
                        // UserLoginError that carries the host's code.
                        if (response.getResponseCode() != POSResponseCode.SUCCESS) {
                            throw Exceptions.propagate(new UserLoginError("Log in user error", response.getResponseCode()));
                        }
                    }
                });
            }
        };
    }

    private Observable<MobileMerchant> saveMerchant(Observable<POSUserParametrizationResponse> parametrization) {
        return parametrization
                .subscribeOn(Schedulers.io())
                .map(new Func1<POSUserParametrizationResponse, MobileMerchant>() {
                    @Override
                    public MobileMerchant call(POSUserParametrizationResponse posUserParametrizationResponse) {
                        // A response without user params fails the stream with a clear message
                        // instead of failing inside the merchant builder.
                        if (posUserParametrizationResponse == null) {
                            throw Exceptions.propagate(new IllegalArgumentException("User parametrization is null"));
                        }

                        return saveMerchant(posUserParametrizationResponse);
                    }
                });
    }

    private MobileMerchant saveMerchant(POSUserParametrizationResponse userParametrizationResponse) {
        MobileMerchant merchant = MobileMerchant.builder()
                .merchantId(userParametrizationResponse.getId())
                .merchantName(userParametrizationResponse.getMerchantName())
                .merchantCity(userParametrizationResponse.getMerchantCity())
                .merchantCountryCodeAlpha(userParametrizationResponse.getMerchantCountryCodeAlpha())
                .merchantCountryCodeNum(userParametrizationResponse.getMerchantCountryCodeNum())
                .merchantDBA(userParametrizationResponse.getMerchantDBA())
                .build();

        mposDao.insertOrUpdateMerchant(merchant);

        // Inserts or updates the merchant, then returns the stored record by id rather than the
        // freshly built object.
        return mposDao.getMerchantById(merchant.getMerchantId());
    }

    private MobileUser saveUser(String merchantId, POSUserParametrizationResponse userParametrizationResponse) {
        MobileUser user = MobileUser.builder()
                .userLogin(userParametrizationResponse.getUserLogin())
                .merchantId(merchantId)
                .paramsVersion(userParametrizationResponse.getVersion())
                .availableTransactionTypes(userParametrizationResponse.getAvailableTransactionTypes())
                .scannerAvailable(userParametrizationResponse.isCanUseBarCodes())
                .isBroker(Boolean.TRUE.equals(userParametrizationResponse.getIsBroker()))
                .canAcceptOwnPayments(Boolean.TRUE.equals(userParametrizationResponse.getCanAcceptOwnPayments()))
                .build();

        mposDao.insertOrUpdateUser(user);

        // Like the merchant, the user is read back from the store after the upsert, here looked up
        // by login.
        return mposDao.getUserByName(user.getUserLogin());
    }









}
