package com.obnomex.pdf.color;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Color mask for "dominant" colors.
 */
class DominantColorMask {
      int colorCount = 0;	// number of distinct color codes
      
      int[][] colorHistogram;	// with [i][0] color codes and [i][1] their occurrence, sorted by descending occurrence
      int[] chosenColors;
      int chosenCount;
      boolean[] selectedColors;		// if true, corresponding color code is relevant
      float [] colorRatios;	// relative frequency of color i
      float coverage; 		// coverage of the color selection as a whole
      double threshold; 	// minimum relative frequency for a color to be chosen
      int tolerance;       // color tolerance
      
      /**
       * Create a DominantColorMask
       * @param grid original pixel array;
       * @param xOffs, yOffs nominal offset a far upper left as portion of grid
       * @param width, height width and height of grid but NOT adjusted by offset
       * @param threshold pixels of a color coverage larger than this factor times width*height are relevant. Note that coverage of the whole mask is usually significantly higher than the threshold.
       * @param selectionThreshold not used
       * @param tolerance constant to use as tolerance around selected colors
       * @throws Exception if the area holds more than 256 distinct colors
       */
      public DominantColorMask(int [][] grid, int xOffs, int yOffs, int width, int height, 
                  double threshold, double selectionThreshold,  int tolerance) 
      throws Exception {
            // Negative offsets are clamped to zero first; the right and bottom shifts below can
            // still push them negative again if width or height exceed the grid.
            if (xOffs<0) xOffs = 0;
            if (yOffs<0) yOffs = 0;
            // Shifts the window left so it ends at the grid edge, keeping its full width. Example:
            // grid width 100, xOffs 90, width 20 gives extraRight 10 and xOffs 80.
            int extraRight = xOffs+width - grid[0].length;
            if (extraRight>0) {
                  xOffs -= extraRight;
            }
            int extraBelow = yOffs+height - grid.length;
            if (extraBelow>0) {
                  yOffs -= extraBelow;
            }
 
            this.threshold = threshold;
            this.tolerance = tolerance;
            // Room for at most 256 distinct colors; filled slots are the first colorCount rows,
            // the rest stay at count 0.
            colorHistogram = new int[256][2];
 
            // generate a histogram (for small number of colors only!)
            for (int y = yOffs; y<yOffs+height; ++y) {
                  for (int x = xOffs; x<xOffs+width; ++x) {
                        int color = grid[y][x];
                        int i;
                        // Linear search over the colors seen so far, so cost grows with the number
                        // of distinct colors per pixel.
                        for (i=0; i<colorCount && colorHistogram[i][0] !=color; ++i);
                        if (i<colorCount) colorHistogram[i][1]++;
                        else {
                              // The 257th distinct color aborts construction with an exception.
                              if (colorCount<256) {
                                    ++colorCount;
                                    colorHistogram[i][0] = color;
                                    colorHistogram[i][1] = 1;
                              } else throw new Exception("Too many colors for reasonable crossword histogram");
                        }
                  }
            }
            // sort by color count
            Arrays.sort(colorHistogram, new Comparator<int []>(){
                  @Override
                  public int compare(final int[] a1, final int[] a2) {
                        // Descending by count; unused rows with count 0 sort to the end, so the
                        // first colorCount rows stay the real colors.
                        return a2[1] - a1[1];
                  }
            });
            // select a color if its relative frequency is >= threshold
            // prepare relative color frequencies
            colorRatios = new float[colorCount];
            selectedColors = new boolean[256];
            chosenColors = new int[256];
            // Uses the nominal width*height, matching the pixels actually scanned.
            final float nPixels = width*height;
            for (int i = 0; i<colorCount; ++i) {
                  colorRatios[i] = colorHistogram[i][1]/nPixels;
                  if (colorRatios[i] >= threshold || chosenCount==0) {  // select at least one color, even if all are below threshold
                        coverage += colorRatios[i];
                        int color = colorHistogram[i][0];
                        // Color codes index a 256-entry array, so a code outside 0..255 throws
                        // here.
                        selectedColors[color] =  true;
                        chosenColors[chosenCount] = color;
                        chosenCount++;
                  }
            }
            // complete selection to account for tolerance
            for (int i = 0; i<colorCount; ++i) {
                  int color = colorHistogram[i][0];
                  if (matchesChosen(color)) {
                        coverage += colorRatios[i];
                        selectedColors[color] =  true;
                  }
            }
            // finally, check ALL color codes against the tolerance
            for (int i = 0; i<256; ++i) {
                  if (matchesChosen(i)) {
                        selectedColors[i] =  true;
                  }
            }
            // color codes below 100 are never selected
            for (int i=0; i<100; ++i) {
                  selectedColors[i] = false;
            }
      }
 
      /**
       * Get fraction (between 0 and 1) of selected pixels of a rectangle.
       * @param grid index array to test.
       * @return the fraction, or NaN if the rectangle is not fully inside the grid
       */
      public final float selectedFraction(final int [][] grid,
                  final int xOffs, final int yOffs, final int width, final int height) {
            final int w = grid[0].length;
            final int h = grid.length;
            // The end checks use >=, so a rectangle touching the right or bottom edge also yields
            // NaN.
            if (xOffs<0 || yOffs < 0 || xOffs >= w || yOffs>=h
                        || xOffs+width >= w || yOffs+height >= h) {
                  return Float.NaN;
            }
 
            // A zero width or height gives 0/0, which is NaN.
            final float area = width*height;
            int nMatching = 0;
            for (int y=yOffs, yE = y+height; y<yE; ++y) {
                  for (int x=xOffs, xE = x+width; x<xE; ++x) {
                        boolean matches = selectedColors[grid[y][x]];
                        if (matches) nMatching++;
                  }
            }
            return nMatching /area;
      }

	/**
	 * check if color test is within tolerance of any chosen colors
	 * @param color the color code to test
	 * @return  result of test.
	 */
	public final boolean matchesChosen(int color) {
		for (int i = 0; i<chosenCount; ++i) {
		    // Strict comparison: with tolerance 3, chosen color 120 matches 118 to 122; tolerance
		    // 0 or less matches nothing.
		    if (Math.abs(chosenColors[i]-color)<tolerance) return true;
		}
		return false;
	}
}
