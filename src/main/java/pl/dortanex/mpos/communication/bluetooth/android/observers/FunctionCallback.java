package pl.dortanex.mpos.communication.bluetooth.android.observers;

/**
 * What to call on each observer.
 */
public interface FunctionCallback<L> {

    void call(L observer);
}
