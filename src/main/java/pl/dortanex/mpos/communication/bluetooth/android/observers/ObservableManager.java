/*
 * Forwards every observer-list operation to a wrapped controller. The manager exposes the observer
 * API, while the controller owns the set and any registration side effects. These methods take no
 * lock of their own; they rely on the controller's synchronization.
 */
package pl.dortanex.mpos.communication.bluetooth.android.observers;

public abstract class ObservableManager<K> implements ObservableControllerInterface<K>{

    protected ObservableController<K> observerController;

    public ObservableManager(ObservableController<K> observerController) {
        this.observerController = observerController;
    }

    @Override
    public void addStateObserver(K observer) {
        observerController.addStateObserver(observer);
    }

    @Override
    public void removeStateObserver(K observer) {
        observerController.removeStateObserver(observer);
    }

    @Override
    public void removeAllStateObservers() {
        observerController.removeAllStateObservers();
    }

    @Override
    public int getObserversSize() {
        return observerController.getObserversSize();
    }
}
