package com.mellera.clearsea;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
