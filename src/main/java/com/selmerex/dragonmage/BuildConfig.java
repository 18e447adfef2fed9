package com.selmerex.dragonmage;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
