/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.cynevan.musicbox.data.api;

public final class CloudAPI$$ExternalSyntheticBackport0 {
}
