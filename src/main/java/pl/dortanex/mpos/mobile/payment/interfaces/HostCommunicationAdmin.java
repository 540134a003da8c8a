/*
 * Client settings exposed through getters and setters: credentials, a token, and details of the
 * app and OS.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

/**
 * Credentials and client description sent with every host request.
 */
public interface HostCommunicationAdmin {

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);

    String getToken();

    void setToken(String token);

    String getOperatingSystem();

    void setOperatingSystem(String operatingSystem);

    String getAppVer();

    void setAppVer(String appVer);

    String getBrand();

    void setBrand(String brand);

    /**
     * MposApiFactory sets the external app name and version from its caller.
     */
    String getExternalAppVersion();

    void setExternalAppVersion(String externalAppVersion);

    String getOperatingSystemVersion();

    /**
     * MposApiFactory fills this from Build.VERSION.RELEASE.
     */
    void setOperatingSystemVersion(String operatingSystemVersion);

    String getExternalAppName();

    void setExternalAppName(String externalAppName);
}
