/*
 * Reads, stores and checks terminal permissions. Storage and lookup are keyed by the logged user's
 * id, the device and the merchant id taken from the login service, so both need a logged-in user.
 * Saving first requires SALE to be among the available transaction types. canStartTransaction
 * rejects a sale whose mode, DCC flag or type the permissions don't allow.
 */
package pl.dortanex.mpos.api;

import com.google.common.collect.Sets;

import java.util.Set;

import pl.dortanex.mpos.dao.MposDao;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.TransactionType;

public class TerminalPermissionService {

	private final ValidityChecker validityChecker = new ValidityChecker();
	private MposDao mposDao;
	private UserLoginService userLoginService;

	public TerminalPermissionService(MposDao mposDao, UserLoginService userLoginService) {
		this.mposDao = mposDao;
		this.userLoginService = userLoginService;
	}

	/**
	 * Null permissions count as not actual. Otherwise ValidityChecker decides from the last
	 * refresh time.
	 */
	public boolean arePermissionsActualForDevice(TerminalPermissions terminalPermissions) {
		return terminalPermissions != null && validityChecker.isActual(terminalPermissions.getLastRefreshTime());
	}

	public void saveTerminalPermissions(TerminalPermissions terminalPermissions, StoredDevice device) {
		// Throws IllegalStateException before anything is written when SALE is missing. An empty
		// type set fails; any set containing SALE passes.
		assertParametrizationValid(terminalPermissions);
		mposDao.saveTerminalPermissions(terminalPermissions, userLoginService.getLoggedUser().getId(), device, userLoginService.getUserMerchant().getMerchantId());
	}

	public TerminalPermissions getTerminalPermissions(StoredDevice device) {
		// device must not be null, because its serial number is read. The result is whatever the
		// DAO holds for that user, serial number and merchant.
		return mposDao.getTerminalPermissions(userLoginService.getLoggedUser().getId(), device.getSerialNumber(), userLoginService.getUserMerchant().getMerchantId());
	}

	/**
	 * Checks run in order, and the first one that fails throws IllegalStateException; returning
	 * normally means the sale is allowed. For example, MANUAL_ENTRY mode with no KEY_ENTERED among
	 * the entry modes fails before DCC or type are looked at. terminalPermissions must not be
	 * null, because the type check always reads it.
	 */
	public void canStartTransaction(TransactionParameters<MPOSTransaction> transactionParameters, TerminalPermissions terminalPermissions) throws IllegalStateException {
		if (TransactionMode.MANUAL_ENTRY == transactionParameters.getTransactionMode() && !terminalPermissions.getAvailableEntryModes().contains(EntryMode.KEY_ENTERED)) {
			throw new IllegalStateException("Terminal actual parametrization do not let manual transaction");
		}
		if (transactionParameters.isDccPossible() && !terminalPermissions.isDccEligible()) {
			throw new IllegalStateException("Terminal actual parametrization do not let dcc transaction");
		}
		if (!terminalPermissions.getAvailableTransactionTypes().contains(transactionParameters.getTransactionType())) {
			throw new IllegalStateException("Terminal actual parametrization do not let transaction with type " + transactionParameters.getTransactionType());
		}
	}

	private void assertParametrizationValid(TerminalPermissions terminalPermissions) throws IllegalArgumentException {
		// SALE is the only required type, so a set holding SALE among other types passes
		// containsAll.
		Set<TransactionType> requiredTransactionTypes = Sets.newHashSet(TransactionType.SALE);
		if (!terminalPermissions.getAvailableTransactionTypes().containsAll(requiredTransactionTypes)) {
			throw new IllegalStateException("Terminal actual parametrization is not valid for MposAPI use - not all required transaction types are supplied");
		}
	}

}
