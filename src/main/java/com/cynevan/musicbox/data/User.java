/*
 * Declares an empty User class with no fields or methods.
 */
package com.cynevan.musicbox.data;

public class User {
}
