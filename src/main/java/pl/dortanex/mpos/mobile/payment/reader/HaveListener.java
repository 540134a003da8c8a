/*
 * Holds a single listener of any type, null until set and replaced by each set.
 */
package pl.dortanex.mpos.mobile.payment.reader;

/**
 * Holds one listener.
 */
public class HaveListener<L> {

    private L listener;

    public L getListener() {
        return listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }
}
