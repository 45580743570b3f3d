/*
 * Scans the page image on a regular raster of points and tries each point that no grid found so
 * far covers. The colour mask built around a point gives the background colours. cellAround
 * measures the light cell through the point, cellOk checks its background, and growGrid repeats
 * the cell step by step in four directions. Each new grid's bounds are added to a list that keeps
 * later points inside it from starting another grid.
 */
package com.obnomex.pdf.color;

import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.crossword.CrosswordBase;
import com.obnomex.pdf.interactive.DetectorConfig;
import com.obnomex.pdf.interactive.InteractiveObject;

import android.graphics.Rect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds crossword grids in a greyscale page image (values 0..255, [y][x]): from a raster of scan
 * points, a light area whose dominant colours (DominantColorMask) cover enough of its surroundings
 * and that is closed by dark lines is taken as a start cell; the grid then grows cell by cell at the
 * same pitch while the neighbouring areas show the same background. Each grid of at least four
 * cells becomes a Crossword of editable cells, in image pixel units.
 */
public class ColorDetector extends CrosswordBase {

    /**
     * A grid with fewer cells than this is dropped.
     */
    private static final int MIN_CELLS = 4;

    public ColorDetector(DetectorConfig config) {
        super(config);
    }

    @Override
    public List<InteractiveObject> detect(int[][] img, List<InteractiveObject> currentObjs) {
        List<InteractiveObject> out = new ArrayList<>();
        // The objects passed in are kept in front of the new grids, so a caller gets all objects
        // back in one list.
        if (currentObjs != null) {
            out.addAll(currentObjs);
        }
        // Images under 8 pixels in either dimension return only the objects passed in. The width
        // comes from the first row, so all rows are taken to be the same length.
        if (img == null || img.length < 8 || img[0].length < 8) {
            return out;
        }
        final int h = img.length, w = img[0].length;
        // Smallest cell side in pixels, at least 4. For a 1000-pixel-wide image and the default of
        // 0.01 it is 10; for 200 pixels it would be 2, which is raised to 4.
        final int minCell = Math.max(4, (int) (config.optDouble("minBoxWidth", 0.01) * w));
        // Half the side of the window around each point. For 1000x1400 pixels, 0.05*1000 = 50
        // stays under min(w,h)/2-1 = 499 and over minCell, so it is 50. The window is then
        // 100x100.
        final int radius = Math.max(minCell, Math.min((int) (config.optDouble("scanRadius", 0.05) * w), Math.min(w, h) / 2 - 1));
        final int pointsH = Math.max(1, config.optInt("numScanPointsHorizontal", 30));
        final int pointsV = Math.max(1, config.optInt("numScanPointsVertical", 40));
        final int divide = Math.max(2, config.optInt("divide", 10));

        List<Rect> found = new ArrayList<>();
        for (int py = 0; py < pointsV; py++) {
            for (int px = 0; px < pointsH; px++) {
                // Points sit in the middle of each raster cell. With w = 1000 and 30 points
                // across, px = 0 gives x = 16 and px = 29 gives x = 983.
                int sx = (int) ((px + 0.5f) * w / pointsH);
                int sy = (int) ((py + 0.5f) * h / pointsV);
                if (inside(found, sx, sy)) {
                    continue;
                }
                DominantColorMask mask;
                // If the mask cannot be built for this window, for any reason, the point is
                // skipped.
                try {
                    mask = new DominantColorMask(img, sx - radius, sy - radius, 2 * radius, 2 * radius,
                            config.optDouble("startCellMinBgMainColorCoverage", 0.15), 0,
                            config.optInt("startCellMainBgColorTolerance", 50));
                } catch (Throwable t) {
                    continue;
                }
                // Besides enough coverage of the window, the point's own grey value must be a
                // background colour; & 0xFF keeps the index within 0..255.
                if (mask.coverage < config.optDouble("startCellMinBgColorTotalCoverage", 0.7) || !mask.selectedColors[img[sy][sx] & 0xFF]) {
                    continue;
                }
                // A run as long as the window is taken as open background, not as a cell.
                Rect start = cellAround(img, mask, sx, sy, 2 * radius);
                if (start == null || start.width() < minCell || start.height() < minCell
                        || !cellOk(img, mask, start, divide, config.optDouble("startCellMinStepBgCoverage", 0.9),
                        config.optDouble("startCellMinTotalBgCoverage", 0.98))) {
                    continue;
                }
                Crossword cw = growGrid(img, mask, start, divide);
                if (cw != null) {
                    out.add(cw);
                    // The recorded bounds are taken from the Crossword, in image pixels.
                    found.add(new Rect(cw.getStartX(), cw.getStartY(), cw.getEndX(), cw.getEndY()));
                }
            }
        }
        return out;
    }

    private static boolean inside(List<Rect> rects, int x, int y) {
        for (Rect r : rects) {
            if (r.contains(x, y)) return true;
        }
        return false;
    }

    private static boolean selected(int[][] img, DominantColorMask mask, int x, int y) {
        // Pixels outside the image never count as background, so runs stop at the image edge.
        return y >= 0 && y < img.length && x >= 0 && x < img[0].length && mask.selectedColors[img[y][x] & 0xFF];
    }

    /** The background run through (x, y) in both directions, or null when it is longer than maxSize. */
    private static Rect cellAround(int[][] img, DominantColorMask mask, int x, int y, int maxSize) {
        // Only the row and the column through the point are followed, and the rectangle is built
        // from those two runs. With a background run from x = 90 to 110, l = 90 and r = 110, so
        // the Rect is 90..111 because Rect's right and bottom are exclusive.
        int l = x, r = x, t = y, b = y;
        while (selected(img, mask, l - 1, y) && r - l < maxSize) l--;
        while (selected(img, mask, r + 1, y) && r - l < maxSize) r++;
        while (selected(img, mask, x, t - 1) && b - t < maxSize) t--;
        while (selected(img, mask, x, b + 1) && b - t < maxSize) b++;
        if (r - l >= maxSize || b - t >= maxSize) {
            return null;
        }
        return new Rect(l, t, r + 1, b + 1);
    }

    /** Enough background in the cell as a whole and along each of its inner scan lines. */
    private static boolean cellOk(int[][] img, DominantColorMask mask, Rect cell, int divide, double minStep, double minTotal) {
        Rect in = new Rect(cell);
        // The inset keeps the grid lines at the cell border out of the count. A 40x40 cell with
        // divide = 10 is cut by 4 on each side, to 32x32, and the inset is at least 1 pixel for
        // small cells.
        in.inset(Math.max(1, cell.width() / divide), Math.max(1, cell.height() / divide));
        if (in.isEmpty()) return false;
        float total = mask.selectedFraction(img, in.left, in.top, in.width(), in.height());
        // A fraction that cannot be computed (NaN) counts as failure.
        if (Float.isNaN(total) || total < minTotal) return false;
        // Each of the divide-1 inner rows and columns has to pass on its own. This rejects a cell
        // whose total coverage is high but that has a dark line across it.
        for (int k = 1; k < divide; k++) {
            int y = in.top + k * in.height() / divide;
            int x = in.left + k * in.width() / divide;
            float row = mask.selectedFraction(img, in.left, y, in.width(), 1);
            float col = mask.selectedFraction(img, x, in.top, 1, in.height());
            if (Float.isNaN(row) || Float.isNaN(col) || row < minStep || col < minStep) return false;
        }
        return true;
    }

    /** Grows the grid from the start cell at the start cell's pitch. */
    private Crossword growGrid(int[][] img, DominantColorMask mask, Rect start, int divide) {
        // gapX counts how far beyond the cell's last column the background starts again on the
        // middle row. With a cell from 100 to 130 (exclusive) and dark pixels at 130 and 131, the
        // loop checks 130, 131 and then 132, ending with gapX = 3. pitchX is then 30 + 2 = 32, so
        // the next cell starts at 132. The gap is capped at the cell width.
        int gapX = 1, gapY = 1;
        while (gapX < start.width() && !selected(img, mask, start.right - 1 + gapX, start.centerY())) gapX++;
        while (gapY < start.height() && !selected(img, mask, start.centerX(), start.bottom - 1 + gapY)) gapY++;
        final int pitchX = start.width() + gapX - 1, pitchY = start.height() + gapY - 1;
        // Later cells are checked with these defaults, which are lower than those of the start
        // cell.
        final double minStep = config.optDouble("nextCellMinStepBgCoverage", 0.8);
        final double minTotal = config.optDouble("nextCellMinTotalBgCoverage", 0.9);

        Map<Long, Rect> cells = new HashMap<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        cells.put(key(0, 0), start);
        queue.add(new int[] { 0, 0 });
        int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        // Breadth-first search over grid positions relative to the start cell. Columns and rows
        // can be negative, and the search stops after 4096 cells.
        while (!queue.isEmpty() && cells.size() < 4096) {
            int[] c = queue.poll();
            for (int[] s : steps) {
                int col = c[0] + s[0], row = c[1] + s[1];
                // A position already accepted is not checked again; a rejected one can be checked
                // again when it is reached from another neighbour.
                if (cells.containsKey(key(col, row))) continue;
                Rect cand = new Rect(start);
                cand.offset(col * pitchX, row * pitchY);
                // A candidate must lie wholly inside the image; its right and bottom edges must be
                // less than the width and height.
                if (cand.left < 0 || cand.top < 0 || cand.right >= img[0].length || cand.bottom >= img.length) continue;
                if (cellOk(img, mask, cand, divide, minStep, minTotal)) {
                    cells.put(key(col, row), cand);
                    queue.add(new int[] { col, row });
                }
            }
        }
        if (cells.size() < MIN_CELLS) {
            return null;
        }
        // Positions are shifted so the leftmost column and the top row become 0.
        int minCol = Integer.MAX_VALUE, minRow = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE, maxRow = Integer.MIN_VALUE;
        for (long k : cells.keySet()) {
            minCol = Math.min(minCol, keyCol(k)); maxCol = Math.max(maxCol, keyCol(k));
            minRow = Math.min(minRow, keyRow(k)); maxRow = Math.max(maxRow, keyRow(k));
        }
        // The array spans the grid's bounding box; positions that no accepted cell reached stay
        // null.
        Crossword.Cell[][] grid = new Crossword.Cell[maxRow - minRow + 1][maxCol - minCol + 1];
        for (Map.Entry<Long, Rect> e : cells.entrySet()) {
            int col = keyCol(e.getKey()) - minCol, row = keyRow(e.getKey()) - minRow;
            Rect r = e.getValue();
            grid[row][col] = new Crossword.Cell(3, col, row, r.left, r.top, r.right, r.bottom);
        }
        return new Crossword(img[0].length, img.length, grid);
    }

    private static long key(int col, int row) {
        // The column goes in the high 32 bits and the row in the low 32 bits. The mask keeps a
        // negative row from filling the high bits with ones. Column -1 and row 2 give
        // 0xFFFFFFFF00000002.
        return ((long) col << 32) | (row & 0xFFFFFFFFL);
    }

    private static int keyCol(long key) {
        // The arithmetic shift gives back negative columns, such as -1 from the key above.
        return (int) (key >> 32);
    }

    private static int keyRow(long key) {
        // The cast keeps only the low 32 bits, which returns the row with its sign.
        return (int) key;
    }
}
