/*
 * Answer of the history call in both its blocking and Rx forms.
 */
package pl.dortanex.mpos.tms.api;

import java.util.List;

import javax.validation.Valid;

public class POSTransactionHistoryResponse extends POSResponse {

	private static final long serialVersionUID = 4179984680246969425L;

	@Valid
	private List<POSTransaction> transactions;

	public void setTransactions(List<POSTransaction> transactions) {
		this.transactions = transactions;
	}

	public List<POSTransaction> getTransactions() {
		return transactions;
	}
}
