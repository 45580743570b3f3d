/*
 * Abstract CellDetector subclass that only forwards its DetectorConfig to the superclass
 * constructor.
 */
package com.obnomex.pdf.crossword;

import com.obnomex.pdf.interactive.CellDetector;
import com.obnomex.pdf.interactive.DetectorConfig;

public abstract class CrosswordBase extends CellDetector {

	public CrosswordBase(DetectorConfig cfg) {
		super(cfg);
	}

}
