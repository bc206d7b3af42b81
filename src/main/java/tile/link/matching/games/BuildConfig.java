package tile.link.matching.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tile.link.matching.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1353;
  public static final String VERSION_NAME = "2.1.0.0";
}
