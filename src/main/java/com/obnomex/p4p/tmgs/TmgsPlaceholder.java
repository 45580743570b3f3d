/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.obnomex.p4p.tmgs;

public class TmgsPlaceholder {
}
