package selnelio.kspsoft.se;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
