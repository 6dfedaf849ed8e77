/*
 * Declares a class in this package with no members of its own.
 */
package com.net.utility;

public class PreferenceUtility {

}
