package com.vellato.gnturnbeads;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
