/*
 * Checks the inputs, then builds the TLV list that starts a reader transaction: transaction type
 * 9C, amount 9F02, currency code 5F2A and currency exponent 5F36, in that order.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import com.datecs.tlv.BerTlv;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.tms.api.POSCurrency;

public final class StartTransactionInputParametersFactory {

	private static final String DEFAULT_TRANSACTION_TYPE = "00";

	private static final int AMOUNT_STRING_SIZE = 12;

	public static List<BerTlv> createParameterization(final long amount, final POSCurrency posCurrency) {
		return createParameterization(amount, posCurrency, DEFAULT_TRANSACTION_TYPE);
	}

	public static List<BerTlv> createParameterization(final long amount, final POSCurrency posCurrency, final String transactionTypeHex) {
		Preconditions.checkNotNull(transactionTypeHex, "Transaction type must not be null");
		Preconditions.checkNotNull(posCurrency, "Currency code must not be null");
		Preconditions.checkArgument(amount > 0, "Transaction amount must be positive!");
		Preconditions.checkArgument(posCurrency.getCode().length() == 3 && StringUtils.isNumeric(posCurrency.getCode()),
				"Currency code must consist of three digts");

		List<BerTlv> inputParams = new ArrayList<BerTlv>();

		inputParams.add(new BerTlv(0x9C, decode(transactionTypeHex)));

		// The amount is padded to 12 digits and decoded as hex, e.g. 1234 becomes "000000001234"
		// and six bytes 00 00 00 00 12 34.
		String alignedString = StringUtils.leftPad(String.valueOf(amount), AMOUNT_STRING_SIZE, '0');
		inputParams.add(new BerTlv(0x9F02, decode(alignedString)));
		// A leading zero turns the three-digit code into an even four-digit string, e.g. "985"
		// gives "0985" and bytes 09 85.
		inputParams.add(new BerTlv(0x5F2A, decode('0' + posCurrency.getCode())));

		// The minor unit count is padded to two digits, e.g. 2 gives "02", and is passed as a
		// string rather than decoded bytes.
		String currencyMinorUnits = StringUtils.leftPad(String.valueOf(posCurrency.getMinorUnit()), 2, '0');
		inputParams.add(new BerTlv(DatecsTag.CL_TAG_5F36_TRANSACTION_CURRENCY_EXPONENT.getTagCode(), currencyMinorUnits));
		return inputParams;
	}

	private static byte[] decode(String s) {
		return HexUtil.hexStringToByteArray(s, ' ');
	}

}
