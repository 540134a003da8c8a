/*
 * Forms the base for wrappers around a FullHostCommunication: the constructor stores the one
 * wrapped object under five interface-typed fields, and the listener and admin accessors forward
 * straight to it. Because the class is abstract and declares none of the request methods, each
 * concrete subclass supplies those and decides how requests reach the wrapped object. Listener and
 * admin state is held only by the wrapped object, so values set through the decorator are read
 * back from it.
 */
package pl.dortanex.mpos.tms.api.rest;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationAdmin;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationRx;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunicationListener;

/**
 * Base decorator which delegates listener and admin methods to the wrapped FullHostCommunication object
 */
public abstract class HostCommunicationDecorator implements FullHostCommunication {

    /**
     * All five fields refer to the same object; the separate types let subclasses call each
     * interface's methods through a narrower reference.
     */
    protected HostCommunication hostCommunication;
    protected HostCommunicationRx hostCommunicationRx;
    protected HostCommunicationAdmin hostCommunicationAdmin;
    protected UIHostCommunication uiHostCommunication;
    protected RKIHostCommunication rkiHostCommunication;

    /**
     * The argument must be non-null, since every forwarded method dereferences these fields.
     */
    protected HostCommunicationDecorator(FullHostCommunication fullHostCommunication) {
        this.hostCommunication = fullHostCommunication;
        this.hostCommunicationRx = fullHostCommunication;
        this.hostCommunicationAdmin = fullHostCommunication;
        this.uiHostCommunication = fullHostCommunication;
        this.rkiHostCommunication = fullHostCommunication;
    }

    @Override
    public HostCommunicationListener getListener() {
        // Reads the listener from the wrapped object, so a listener set directly on that object is
        // visible here too.
        return hostCommunication.getListener();
    }

    @Override
    public void setListener(HostCommunicationListener paymentListener) {
        hostCommunication.setListener(paymentListener);

    }

    @Override
    public UIHostCommunicationListener getUiListener() {
        // The UI listener is likewise held only by the wrapped object; the decorator stores no
        // copy of it.
        return uiHostCommunication.getUiListener();
    }

    @Override
    public void setUiListener(UIHostCommunicationListener uiListener) {
        uiHostCommunication.setUiListener(uiListener);
    }

    @Override
    public String getUsername() {
        // Credentials and client metadata from here on pass through unchanged in both directions,
        // with nothing cached in the decorator.
        return hostCommunicationAdmin.getUsername();
    }

    @Override
    public void setUsername(String username) {
        hostCommunicationAdmin.setUsername(username);
    }

    @Override
    public String getPassword() {
        return hostCommunicationAdmin.getPassword();
    }

    @Override
    public void setPassword(String password) {
        hostCommunicationAdmin.setPassword(password);
    }

    @Override
    public String getToken() {
        return hostCommunicationAdmin.getToken();
    }

    @Override
    public void setToken(String token) {
        hostCommunicationAdmin.setToken(token);
    }

    @Override
    public String getOperatingSystem() {
        return hostCommunicationAdmin.getOperatingSystem();
    }

    @Override
    public void setOperatingSystem(String operatingSystem) {
        hostCommunicationAdmin.setOperatingSystem(operatingSystem);
    }

    @Override
    public String getAppVer() {
        return hostCommunicationAdmin.getAppVer();
    }

    @Override
    public void setAppVer(String appVer) {
        hostCommunicationAdmin.setAppVer(appVer);
    }

    @Override
    public String getBrand() {
        return hostCommunicationAdmin.getBrand();
    }

    @Override
    public void setBrand(String brand) {
        hostCommunicationAdmin.setBrand(brand);
    }

    @Override
    public String getExternalAppVersion() {
        return hostCommunicationAdmin.getExternalAppVersion();
    }

    @Override
    public void setExternalAppVersion(String externalAppVersion) {
        hostCommunicationAdmin.setExternalAppVersion(externalAppVersion);
    }

    @Override
    public String getOperatingSystemVersion() {
        return hostCommunicationAdmin.getOperatingSystemVersion();
    }

    @Override
    public void setOperatingSystemVersion(String platformVersion) {
        // Despite the parameter name, the value becomes the wrapped object's operating system
        // version.
        hostCommunicationAdmin.setOperatingSystemVersion(platformVersion);
    }

    @Override
    public String getExternalAppName() {
        return hostCommunicationAdmin.getExternalAppName();
    }

    @Override
    public void setExternalAppName(String externalAppName) {
        hostCommunicationAdmin.setExternalAppName(externalAppName);
    }
}
