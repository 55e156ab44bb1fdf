package cn.melraro.nb;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
