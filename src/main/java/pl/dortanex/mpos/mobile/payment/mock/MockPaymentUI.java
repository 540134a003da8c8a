/*
 * Stands in for the POS terminal screen by recording which screen the payment flow last asked to
 * show. Each PaymentUI show callback sets one MockPaymentUIScreen value through setScreen, which
 * logs the change. Test code then reads that value with getScreen or the assertScreen helpers,
 * which throw IllegalStateException on a mismatch. enterAmount and enterConfirmation work the same
 * way: each throws unless the matching screen is current. showTransactionEnded is the only
 * callback that also keeps the PaymentData it receives.
 */
package pl.dortanex.mpos.mobile.payment.mock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentUI;
import pl.dortanex.mpos.mobile.payment.reader.HaveListener;
import pl.dortanex.mpos.payment.model.PaymentData;

/**
 * Testowa implementacja ekranu terminala POS.
 */
public class MockPaymentUI extends HaveListener<PaymentHandler> implements PaymentUI {
    private static final Logger log = LoggerFactory.getLogger(MockPaymentUI.class);

    /**
     * Written only by showTransactionEnded, so it holds the data of the last transaction that
     * reached the receipt screen.
     */
    private PaymentData paymentData;

    /**
     * Null until the first show callback or setScreen call, so any screen check made before then
     * fails.
     */
    private MockPaymentUIScreen screen;

    public MockPaymentUI() {
    }

    /**
     * Accepted only while the screen is AMOUNT_ENTRY; no show callback selects that value, so it
     * must be set through setScreen beforehand.
     */
    public void enterAmount(int amount) {
        if (getScreen() != MockPaymentUIScreen.AMOUNT_ENTRY)
            throw new IllegalStateException("Amount entry screen not active");
    }

    /**
     * Passes only after showAskConfirmation (or setScreen) has made ASK_CONFIRMATION current;
     * otherwise throws.
     */
    public void enterConfirmation(boolean confirmed) {
        if (getScreen() != MockPaymentUIScreen.ASK_CONFIRMATION)
            throw new IllegalStateException("Confirmation screen not active");
    }

    public MockPaymentUIScreen getScreen() {
        return screen;
    }

    /**
     * screen.name() is called before assigning, so passing null throws NullPointerException and
     * the field keeps its old value.
     */
    public void setScreen(MockPaymentUIScreen screen) {
        log.debug("UI: setting screen to {}", screen.name());
        this.screen = screen;
    }

    /**
     * Example: expecting ASK_RECEIPT while CANCELLED is shown, with message "x", throws "Expected
     * UI Screen to be ASK_RECEIPT, have CANCELLED: x"; a null message drops the ": x" suffix.
     */
    public void assertScreen(MockPaymentUIScreen screen, String message) {
        if (getScreen() != screen) {
            String msg = "Expected UI Screen to be " + screen + ", have " + getScreen();
            if (message != null)
                msg += ": " + message;
            throw new IllegalStateException(msg);
        }
    }

    public void assertScreen(MockPaymentUIScreen screen) {
        assertScreen(screen, null);
    }

    /**
     * ASK_RECEIPT is the screen set by showTransactionEnded, so this checks that the transaction
     * has ended.
     */
    public void assertAskReceiptScreen() {
        assertScreen(MockPaymentUIScreen.ASK_RECEIPT);
    }

    /**
     * Each show callback maps one PaymentUI event to exactly one screen and ignores its
     * PaymentData, except showTransactionEnded.
     */
    @Override
    public void showInputSignature(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.INUT_SIGNATURE);
    }

    @Override
    public void showAskSignatureConfirmation(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.ASK_SIGNATURE_CONFIRMATION);
    }

    @Override
    public void showAskConfirmation(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.ASK_CONFIRMATION);
    }

    @Override
    public void showTransactionEnded(PaymentData paymentData) {
        // An ended transaction lands on ASK_RECEIPT rather than a separate ended screen.
        setScreen(MockPaymentUIScreen.ASK_RECEIPT);
        // Stored after the screen switch; the argument is kept by reference.
        this.paymentData = paymentData;
    }

    @Override
    public void showCancelled(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.CANCELLED);
    }

    @Override
    public void showTransactionDeclined(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.DECLINED);
    }

    @Override
    public void showEMVEnterPIN(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_ENTER_PIN);
    }

    @Override
    public void showEMVError(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_ERROR);
    }

    @Override
    public void showEMVCardError(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_CARD_ERROR);
    }

    @Override
    public void showEMVInit(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_INIT);
    }

    @Override
    public void showEMVInsertCard(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_INSERT_CARD);
    }

    @Override
    public void showEMVProcessing(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.EMV_PROCESSING);
    }

    @Override
    public void showConfirmationError(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.CONFIRMATION_ERROR);
    }

    @Override
    public void showHostCommunication(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.HOST_COMMUNICATION);
    }

    @Override
    public void showEMVDragMagstripe(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.DRAG_MAGSTRIPE);
    }

    @Override
    public void showEMVRemoveCard(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.REMOVE_CARD);
    }

    @Override
    public void showEMVUseEMVReader(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.USE_EMV);
    }

    @Override
    public void showEMVCardValidationError(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.CARD_VALIDATION_ERROR);
    }

    @Override
    public void showTransactionReversed(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.REVERSED);
    }

    @Override
    public void showTransactionConfirmed(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.CONFIRMED);
    }

    @Override
    public void showTransactionInDoubt(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.IN_DOUBT);
    }

    @Override
    public void showInDoubtQuestion(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.IN_DOUBT_QUESTION);
    }

    @Override
    public void showEMVContactlessCardCannotBeUsed(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.CONTACTLESS_CANNOT_BE_USED);
    }

    @Override
    public void showEMVPinIncorrectEntered(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.PIN_INCORECT_ENTERED);
    }

	@Override
	public void showManualEntry(PaymentData paymentData) {
		setScreen(MockPaymentUIScreen.START_MANUAL_ENTRY);
	}

	@Override
    public void showRequestManualInfo(PaymentData paymentData) {
        setScreen(MockPaymentUIScreen.REQUEST_MANUAL_INFO);
    }
	
	@Override
    public void showDccQuestion(PaymentData paymentData) {
		setScreen(MockPaymentUIScreen.DCC_QUESTION);
	}

	@Override
	public void showConsumerDevicePresented(PaymentData paymentData) {
		setScreen(MockPaymentUIScreen.CONSUMER_DEVICE_PRESENTED);		
	}
}
