package milo.android.app.bshi;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
