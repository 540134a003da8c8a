package pl.dortanex.mpos.communication.bluetooth.android.observers;

/**
 * A set of observers that can be added and removed.
 */
public interface ObservableControllerInterface<L> {

    void addStateObserver(L observer);

    void removeStateObserver(L observer);

    void removeAllStateObservers();

    int getObserversSize();
}
