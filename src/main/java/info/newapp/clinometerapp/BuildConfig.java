package info.newapp.clinometerapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
