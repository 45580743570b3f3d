/*
 * Holds no state or behaviour; the protected constructor limits creation to this package and
 * subclasses.
 */
package com.obnomex.html;

/**
 * The reader of HTML issues, returned by P4PActivity.openHtmlReader. This app has no HTML reader
 * set up, so no instance is ever made (openHtmlReader throws "HtmlReader not initialized!").
 */
public class HtmlReader {

    protected HtmlReader() {
    }
}
