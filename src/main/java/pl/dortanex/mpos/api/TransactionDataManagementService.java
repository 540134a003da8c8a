/*
 * Keeps the local store of payment transactions in step with the host and reads it back for the
 * logged-in user and merchant. synchronizeTransactions fetches history from the host, checks its
 * response code, maps each entry to the local model and saves it through MposDao. getTransactions
 * and getTransactionById read the stored rows back as Observables. The user, merchant and host
 * connection all come from the shared UserLoginService, so the results depend on the session it
 * currently holds.
 */
package pl.dortanex.mpos.api;

import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationRx;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentTransactionDB;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.TransactionHistoryError;
import pl.dortanex.mpos.model.mappers.POSTransactionToModelMapper;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TransactionDataManagementService implements PaymentTransactionDB {


    private MposDao mposDao;
    private UserLoginService userLoginService;
    private HostCommunicationRx hostCommunication;


    public TransactionDataManagementService(MposDao mposDao,
                                            UserLoginService userLoginService) {

        this.mposDao = mposDao;
        this.userLoginService = userLoginService;
        // The host connection is read once here, so this service keeps using the instance
        // UserLoginService held at construction time.
        this.hostCommunication = userLoginService.getHostCommunication();


    }


    @Override
    public void updatePaymentState(PaymentData paymentData) {
        mposDao.saveFinancialTransaction(paymentData);
    }


    /**
     * Emits a single null once every history entry has been saved, or an error if the host reports
     * failure. An empty history still completes with one null.
     */
    public Observable<Void> synchronizeTransactions(final int days) {

        POSTransactionHistoryRequest historyRequest = new POSTransactionHistoryRequest();
        historyRequest.setMaxDays(days);

        // The host request runs on the io scheduler, and every operator after it runs on that
        // thread too, including the DAO saves.
        return hostCommunication.getTransactionHistoryRx(historyRequest)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<POSTransactionHistoryResponse>() {
                              @Override
                              public void call(POSTransactionHistoryResponse response) {
                                  // Any code other than SUCCESS ends the stream with a
                                  // TransactionHistoryError before anything is flattened or saved.
                                  if (response.getResponseCode() != POSResponseCode.SUCCESS) {
                                      throw Exceptions.propagate(new TransactionHistoryError(response.getResponseCode()));
                                  }
                              }
                          }
                )
                .flatMap(new Func1<POSTransactionHistoryResponse, Observable<POSTransaction>>() {
                    @Override
                    public Observable<POSTransaction> call(POSTransactionHistoryResponse response) {
                        return Observable.from(response.getTransactions());
                    }
                })
                .map(new Func1<POSTransaction, MPOSTransaction>() {
                    @Override
                    public MPOSTransaction call(POSTransaction posTransaction) {
                        // The logged user and merchant are read as each entry is mapped, so the
                        // stored rows belong to the session active at that moment.
                        return POSTransactionToModelMapper.
                                toMPOSTransaction(posTransaction,
                                        userLoginService.getLoggedUser(),
                                        userLoginService.getUserMerchant());
                    }
                })
                .doOnNext(new Action1<MPOSTransaction>() {
                    @Override
                    public void call(MPOSTransaction transaction) {
                        // Each transaction is saved as it passes, before toList collects it.
                        mposDao.saveFinancialTransaction(transaction);
                    }
                })
                .toList()
                .flatMap(new Func1<List<MPOSTransaction>, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(List<MPOSTransaction> transactions) {
                        // toList waits for the whole stream to finish, so this fires only after
                        // all saves are done. It turns the list into one data-free completion
                        // signal.
                        return Observable.just(null);
                    }
                });

    }


    public Observable<MPOSTransaction> getTransactions(final int days) {

        // Counts today as the first day. For example, days = 1 starts at today's midnight and days
        // = 7 starts at midnight six days ago, which gives seven calendar days. The date is fixed
        // when this is called, not when the stream is subscribed.
        final DateTime fromDate = DateTime.now().withTimeAtStartOfDay().minusDays(days - 1);

        return getTransactionsFromDate(fromDate);
    }

    private Observable<MPOSTransaction> getTransactionsFromDate(final DateTime fromDate) {
        // The DAO query runs on whichever thread subscribes. The subscribeOn below applies only to
        // the inner stream that emits the list's items.
        return Observable.fromCallable(new Callable<List<MPOSTransaction>>() {
            @Override
            public List<MPOSTransaction> call() throws Exception {
                return mposDao.getFinancialTransactionsByUserAndDate(fromDate.getMillis(),
                        userLoginService.getLoggedUser(), userLoginService.getUserMerchant());
            }
        })
                .flatMap(new Func1<List<MPOSTransaction>, Observable<MPOSTransaction>>() {
                    @Override
                    public Observable<MPOSTransaction> call(List<MPOSTransaction> transactions) {
                        return Observable.from(transactions).subscribeOn(Schedulers.io());
                    }
                });
    }


    public Observable<MPOSTransaction> getTransactionById(final String id) {
        // Unlike the date query, the whole lookup including the DAO call is moved to the io
        // scheduler.
        return Observable.fromCallable(new Callable<MPOSTransaction>() {
            @Override
            public MPOSTransaction call() throws Exception {
                return mposDao.getFinancialTransactionsById(id,
                        userLoginService.getLoggedUser(), userLoginService.getUserMerchant());
            }
        }).subscribeOn(Schedulers.io());
    }


}
