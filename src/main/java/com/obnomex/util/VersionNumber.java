/*
 * Plain holder for parsed major, minor and patch; unset parts stay 0.
 */
package com.obnomex.util;

public class VersionNumber {
	int major;
	int minor;
	int patch;
}
