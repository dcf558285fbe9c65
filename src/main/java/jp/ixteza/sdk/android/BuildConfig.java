package jp.ixteza.sdk.android;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
