/*
 * Builds the default detection settings as a JSON object of named values: fractions for box width,
 * scan radius and background coverage, integer colour tolerances, scan-point counts and a divide
 * value. Start cells and next cells use the same main-colour coverage and tolerance, but next
 * cells accept lower step and total background coverage.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONObject;

public class DetectorConfig extends JSONObject {

    protected DetectorConfig() {
    }

    public static DetectorConfig createDefault() {

        try {
            DetectorConfig config = new DetectorConfig();
            config.put("minBoxWidth", 0.01f);
            config.put("scanRadius", 0.05f);


            config.put("startCellMinBgMainColorCoverage", 0.15f);
            config.put("startCellMinBgColorTotalCoverage", 0.7f);
            config.put("startCellMinStepBgCoverage", 0.9f);
            config.put("startCellMinTotalBgCoverage", 0.98f);
            config.put("startCellMainBgColorTolerance", 50);

            config.put("nextCellMinBgMainColorCoverage", 0.15f);
            config.put("nextCellMinBgColorTotalCoverage", 0.7f);
            config.put("nextCellMinStepBgCoverage", 0.8f);
            config.put("nextCellMinTotalBgCoverage", 0.90f);
            config.put("nextCellMainBgColorTolerance", 50);

            config.put("numScanPointsHorizontal", 30);
            config.put("numScanPointsVertical", 40);
            config.put("divide", 10);

            return config;
        } catch (Throwable ex) {
            return null;
        }


    }
}
