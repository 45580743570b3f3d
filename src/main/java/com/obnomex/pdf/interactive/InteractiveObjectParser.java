/*
 * Turns a JSON array into interactive objects, and runs a chain of cell detectors over a greyscale
 * image. Parsing picks a Crossword or a BoxObject for each entry from its "type" field. Detection
 * starts from an empty list and hands each detector the list returned by the one before, so
 * detector order matters.
 */
package com.obnomex.pdf.interactive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.obnomex.pdf.crossword.Crossword;

public class InteractiveObjectParser {

    protected CellDetector[] detectors;

    public List<InteractiveObject> parseObjects(JSONArray json) {
        try {
            List<InteractiveObject> objs = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject objJson = json.getJSONObject(i);
                InteractiveObject obj;
                // A missing or unrecognised type falls back to BOX; for example, {"type":"X"}
                // becomes a BoxObject.
                InteractiveObject.ObjectType type = objJson.optString("type", "").equals("CROSSWORD")
                        ? InteractiveObject.ObjectType.CROSSWORD
                        : InteractiveObject.ObjectType.BOX;

                switch (type) {
                    case CROSSWORD:
                        obj = new Crossword(objJson);
                        break;
                    case BOX:
                    default:
                        obj = new BoxObject(objJson);
                        break;
                }
                objs.add(obj);
            }
            return objs;

        } catch (Throwable ex) {
            // One malformed entry discards the whole result: the stack trace is printed and an
            // empty list is returned, never a partial one.
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Detectors run in the order given here; passing none makes detectObjects throw.
     */
    public InteractiveObjectParser(CellDetector... detectors) {
        this.detectors = detectors;
    }

    /**
     * run the initialized detectors in series, passing the list of objects generated from each to the next;
     */
    public List<InteractiveObject> detectObjects(int[][] greyscale) {
        if (detectors==null || detectors.length==0)
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        List<InteractiveObject> hints = new ArrayList<>();
        for (int i = 0; i < detectors.length; i++) {
            hints = detectors[i].detect(greyscale,hints);
        }
        return hints;
    }
}
