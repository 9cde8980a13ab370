package com.torlelin.cloudagent.api;

class BuildConfig {
    static final int VERSION = 121;
}
