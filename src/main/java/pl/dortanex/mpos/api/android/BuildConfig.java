package pl.dortanex.mpos.api.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.dortanex.mpos.api.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDatecs";
  public static final int VERSION_CODE = 138;
  public static final String VERSION_NAME = "4.1.5";
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_terminal = "datecs";
}
