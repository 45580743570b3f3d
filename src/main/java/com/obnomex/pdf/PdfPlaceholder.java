/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.obnomex.pdf;

public class PdfPlaceholder {
}
