package com.obnomex.swmh.utils;

/**
 * Empty holder class; the generic alert dialog is its own top-level class.
 */
public final class Dialogs {}
