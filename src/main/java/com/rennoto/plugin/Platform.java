package com.rennoto.plugin;

// The platforms that the native layer's target platform names.
public enum Platform {
        ANDROID,
        AMAZON
}
