package welmenex.geometrica_droid;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
