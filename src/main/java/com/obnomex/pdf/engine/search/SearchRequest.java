package com.obnomex.pdf.engine.search;

/**
 * a currently running search
 */
public interface SearchRequest {
}
