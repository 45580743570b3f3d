/*
 * Base for detectors that take a greyscale image plus the objects found so far and return an
 * updated object list.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class CellDetector {

    public final DetectorConfig config;

    protected CellDetector(DetectorConfig config) {
        this.config = config;
    }

    public abstract List<InteractiveObject> detect(int[][] img, List<InteractiveObject> currentObjs);

}
