package com.jaltalor.utils;

/**
 * Marker for types whose names must survive obfuscation (they are looked up or implemented by
 * name). Declares nothing.
 */
public interface NotProguard {
}
