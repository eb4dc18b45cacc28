package com.example.estateandroid;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
