/*
 * Models a crossword grid placed on a PDF page and moves its cell layout and typed contents to and
 * from JSON. The grid is built either from a matrix of cells with page bounds or from a spec JSON
 * object, and each non-null cell is then linked to its up, down, left and right grid slots. Cells
 * lazily compute and cache horizontal and vertical runs by walking neighbours of kind 3. They also
 * choose an input direction and store it in a static field shared by all cells; indexIn later
 * reads that field. Pixel geometry uses the owner's scale factors. computeHash builds an
 * identifier from grid size, coarse bounds and a CRC of the kind-3 layout.
 */
package com.obnomex.pdf.crossword;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crossword extends InteractiveObject {

	/**
	 * INVALID is used when a JSON type string matches no other constant; the matrix constructor
	 * picks SOLUTION_WORD for a single-row grid and GENERIC otherwise.
	 */
	public static enum CrosswordType {
		INVALID,
		GENERIC,
		SOLUTION_WORD,
		SUDOKU,
	}
	
	public static enum Direction {
		HORIZONTAL,
		VERTICAL
	}
	
	public static class Cell {
		
		/**
		 * Set by both Crossword constructors, not by the Cell constructors; the pixel getters
		 * dereference it, so calling them on an unplaced cell throws NullPointerException.
		 */
		protected Crossword owner;
		
		// 1, 2 ("n") or 3 ("e"); only kind 3 cells link into runs
		protected int kind;
		protected int row;
		protected int column;
		/**
		 * Raw bounds in source units; the pixel getters multiply them by the owner's scale
		 * factors.
		 */
		protected int minX;
		protected int maxX;
		protected int minY;
		protected int maxY;
		/**
		 * Null means empty: isEmpty and isFilled test only for null, so an empty string counts as
		 * filled.
		 */
		protected String content;

		/**
		 * Neighbour pointers are assigned by the Crossword constructors and stay null at the grid
		 * edge or next to a null slot.
		 */
		protected Cell right;
		protected Cell up;
		protected Cell left;
		protected Cell down;

		/**
		 * Cached runs; once a run array exists, neighbours that later compute their run reuse the
		 * same array instance.
		 */
		protected Cell[] horizontalRun;
		protected Cell[] verticalRun;
		
		/**
		 * Static, so it is shared by every Cell of every Crossword; both resolve methods overwrite
		 * it and indexIn and getDirection read it.
		 */
		protected static Direction lastDirection;
		
		// Picks the input direction from the linked neighbours and their contents
		public Direction resolveDirection() {
			Direction dCurr;
			
			Cell[] horizontalRun = getHorizontalRun();
            Cell[] verticalRun = getVerticalRun();
            
            // Rules are tried in order and the first match wins, so reordering branches changes
            // the result. Example: a cell on the top row with a horizontal run of 2 and a vertical
            // run of 5 resolves VERTICAL.
            if (horizontalRun.length <= 2 && verticalRun.length > 2
    				&& (row == 0 || row == owner.rowCount - 1)) { 				
            	dCurr = Direction.VERTICAL; 
    		} else if (horizontalRun.length > 2 && verticalRun.length <= 2			
    					&& (verticalRun[0].column == 0
    							|| verticalRun[(verticalRun.length) - 1].row == owner.rowCount - 1)) {
    			dCurr = Direction.HORIZONTAL;
    		} else if (!isRightLinked() && isLeftLinked() && left.isFilled()
    				&& isDownLinked() && down.isFilled()) {
    			dCurr = Direction.HORIZONTAL;
    		} else if (isDownLinked() && down.isEmpty() && isUpLinked() && up.isFilled() && isRightLinked() && right.isFilled()) {
            	// Zelim vertikalno
            	dCurr = Direction.VERTICAL;
    		} else if (isDownLinked() && down.isEmpty() && isUpLinked() && up.isEmpty()
    	            		&& isLeftLinked() && left.isFilled() && isRightLinked()){
    			dCurr = Direction.HORIZONTAL;
            } else if (isRightLinked() && right.isEmpty() && isLeftLinked() && left.isEmpty() 
            			&& isUpLinked() && up.isFilled() && isDownLinked()) {
            	// Zelim vertikalno
    			dCurr = Direction.VERTICAL;
            } else if (isDownLinked() && down.isFilled() && isUpLinked() 
            			&& isLeftLinked() && left.isFilled() && isRightLinked()) {
    			dCurr = Direction.HORIZONTAL;
    		} else if (isRightLinked() && right.isEmpty() 
            			&& !isLeftLinked() && isUpLinked() && up.isFilled() && isDownLinked()) {
            	// Zelim vertikalno
    			dCurr = Direction.VERTICAL;
    		} else if ((row == 0) && (column == 0) && isRightLinked()) {
    			// Na samom pocetku reseavanja pitalica zelim horizontalno !
				dCurr	= Direction.HORIZONTAL;
    		} else if ((row == 0) && isDownLinked()) {
				// NIKAKO nije nista horizontalno
				dCurr	= Direction.VERTICAL;
			} else if ((column == 0) && isRightLinked()) {
				// NIKAKO nije nista vertikalno
				dCurr	= Direction.HORIZONTAL;
			} else if (!isLeftLinked() && isRightLinked()) {
    			// Opet NIKAKO nije nista vertikalno
    			dCurr = Direction.HORIZONTAL;
    		} else if (!isUpLinked() && isDownLinked()) {
    			dCurr	= Direction.VERTICAL;
    			} else if (!isDownLinked() && isRightLinked()) {
    				// NIKAKO nije nista vertikalno
    			dCurr = Direction.HORIZONTAL;
    			} else if (!isRightLinked() && isDownLinked()){
				dCurr = Direction.VERTICAL;
			} else if (!isRightLinked() && !isDownLinked()
					&& isLeftLinked() && !isUpLinked()) {
				dCurr = Direction.HORIZONTAL;
			} else if (!isRightLinked() && !isDownLinked()
					&& !isLeftLinked() && isUpLinked()) {
				dCurr = Direction.VERTICAL;
			} else if (!isRightLinked() && !isDownLinked()
					&& isUpLinked() && up.isEmpty()
					&& isLeftLinked() && left.isFilled()) {
				dCurr = Direction.HORIZONTAL;
			} else if (!isRightLinked() && !isDownLinked()
					&& isUpLinked() && up.isFilled()
					&& isLeftLinked() && left.isEmpty()) {
				dCurr = Direction.VERTICAL;
			} else if ((!isRightLinked() && !isDownLinked()
					&& isUpLinked() && up.isFilled()
					&& isLeftLinked() && left.isFilled())
					|| isRightLinked() || !isDownLinked()) {
				// Besides the both-neighbours-filled case, any right-linked cell or any cell
				// without a down link ends up here as HORIZONTAL.
				dCurr = Direction.HORIZONTAL;
			} else {
				dCurr = Direction.VERTICAL;
			}
            
            // Stored before returning so that later indexIn calls on any cell use this direction.
            lastDirection = dCurr;
            return lastDirection;
		}

		/**
		 * Returns null when none of the four rules match, and also stores that null, after which
		 * indexIn returns -1. Example: the last cell of a horizontal run whose left neighbour is
		 * filled resolves HORIZONTAL.
		 */
		public Direction resolveFallbackDirection() {
			Direction dCurr = null;

			Cell[] horizontalRun = getHorizontalRun();
            Cell[] verticalRun = getVerticalRun();
            
    		int horizontalIndex = indexOf(this, horizontalRun);
    		int verticalIndex = indexOf(this, verticalRun);
    		
    		if (horizontalRun[horizontalRun.length - 1] == this
    				&& isLeftLinked() && left.isFilled()) {
				dCurr = Direction.HORIZONTAL;
			} else if (verticalRun[verticalRun.length - 1] == this
					&& isUpLinked() && up.isFilled()) {
				dCurr = Direction.VERTICAL;
			} else if (horizontalIndex > 0
					&& horizontalRun[horizontalIndex - 1].isFilled()
					&& (verticalIndex == 0
					|| verticalRun[verticalIndex - 1].isEmpty()))
					dCurr = Direction.HORIZONTAL;
			else if (verticalIndex > 0 && verticalRun[verticalIndex - 1].isFilled()
					&& (horizontalIndex == 0
					|| horizontalRun[horizontalIndex - 1].isEmpty()))
				dCurr = Direction.VERTICAL;

			lastDirection = dCurr;
            return lastDirection;
		}

		/**
		 * Walks left while the neighbour is kind 3, then counts rightward, then fills an exactly
		 * sized array; it returns early if any visited cell already holds a run. The calling cell
		 * is always included, whatever its kind. Example: row kinds 1,3,3,3,2 called at column 2:
		 * the walk stops at column 0, the count covers columns 1 to 3, and the result is [c1, c2,
		 * c3].
		 */
		public Cell[] getHorizontalRun() {
			if (horizontalRun != null)
				return horizontalRun;
			
			//Find leftmost cell
			Cell xStart = this;
			Cell xTemp;
			while ((xTemp = xStart.left) != null) {
				if (xTemp.kind == 3) {
					
					if (xTemp.horizontalRun != null)
						//Join to existing run
						return (horizontalRun = xTemp.horizontalRun);
					
					xStart = xTemp;
				} else {
					break;
				}
			}
			
			//Find size of run
			int runSize = 1;
			xTemp = xStart;
			while ((xTemp = xTemp.right) != null) {
				if (xTemp.kind == 3) {
				
					runSize++;
					
					if (xTemp.horizontalRun != null)
						//Join to existing run
						return (horizontalRun = xTemp.horizontalRun);
					
				} else {
					break;
				}
			}
			
			//Build run
			int arrayPosition = 0;
			xTemp = xStart;
			// Only this cell caches the new array; the other members pick it up later through the
			// early-return joins.
			horizontalRun = new Cell[runSize];
			
			while (true) {
				horizontalRun[arrayPosition++] = xTemp;
				
				if (arrayPosition < runSize)
					xTemp = xTemp.right;
				else
					break;
			}
			return horizontalRun;
		}

		/**
		 * Same three phases as getHorizontalRun, using up and down links.
		 */
		public Cell[] getVerticalRun() {
			if (verticalRun != null)
				return verticalRun;
			
			//Find upmost cell
			Cell xStart = this;
			Cell xTemp;
			while ((xTemp = xStart.up) != null) {
				if (xTemp.kind == 3) {
					
					if (xTemp.verticalRun != null)
						//Join to existing run
						return (verticalRun = xTemp.verticalRun);
					
					xStart = xTemp;
				} else {
					break;
				}
			}
			
			//Find size of run
			int runSize = 1;
			xTemp = xStart;
			while ((xTemp = xTemp.down) != null) {
				if (xTemp.kind == 3) {
				
					runSize++;
					
					if (xTemp.verticalRun != null)
						//Join to existing run
						return (verticalRun = xTemp.verticalRun);
					
				} else {
					break;
				}
			}
			
			//Build run
			int arrayPosition = 0;
			xTemp = xStart;
			verticalRun = new Cell[runSize];
			
			while (true) {
				verticalRun[arrayPosition++] = xTemp;
				
				if (arrayPosition < runSize)
					xTemp = xTemp.down;
				else
					break;
			}
			return verticalRun;
		}
		
		/**
		 * Maps "t" so that "n" gives 2, "e" gives 3 and anything else gives 1. "c" is optional
		 * content and "b" holds minX, minY, maxX, maxY in that order. A missing "t" or "b" throws
		 * JSONException.
		 */
		public Cell(JSONObject cellJson, int column, int row) throws JSONException {
			String cellKind = cellJson.getString("t");
			this.kind = "n".equals(cellKind) ? 2
					: "e".equals(cellKind) ? 3
					: 1;
			this.column = column;
			this.row = row;
			
			this.content = cellJson.optString("c", null);
			
			JSONArray boundsJson = cellJson.getJSONArray("b");
			this.minX = boundsJson.getInt(0);
			this.minY = boundsJson.getInt(1);
			this.maxX = boundsJson.getInt(2);
			this.maxY = boundsJson.getInt(3);
		}

		public Cell(int kind, int column, int row, int minX, int minY, int maxX, int maxY) {
			this.kind = kind;
			this.column = column;
			this.row = row;
			
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}

		@SuppressWarnings("unused")
		public Cell getDownCell() {
			return down;
		}

		@SuppressWarnings("unused")
		public boolean isDownLinked() {
			// Linked means the neighbour exists and is kind 3; the matching getter returns the
			// neighbour whatever its kind.
			return down != null && down.kind == 3;
		}

		@SuppressWarnings("unused")
		public Cell getLeftCell() {
			return left;
		}

		@SuppressWarnings("unused")
		public boolean isLeftLinked() {
			return left != null && left.kind == 3;
		}

		@SuppressWarnings("unused")
		public Cell getRightCell() {
			return right;
		}

		@SuppressWarnings("unused")
		public boolean isRightLinked() {
			return right != null && right.kind == 3;
		}

		@SuppressWarnings("unused")
		public Cell getUpCell() {
			return up;
		}

		@SuppressWarnings("unused")
		public boolean isUpLinked() {
			return up != null && up.kind == 3;
		}

		public int getBottomPx() {
			// Rounds the scaled edge: scaleY 1.5 and maxY 101 give 151.5, which rounds to 152.
			return (int) Math.round(this.owner.scaleY * this.maxY);
		}

		public int getCenterX() {
			// Averages with a right shift, which truncates: left 10 and right 15 give 12.
			return ((getLeftPx() + getRightPx()) >> 1);
		}

		public int getCenterY() {
			return ((getTopPx() + getBottomPx()) >> 1);
		}

		public int getHeight() {
			return (getBottomPx() - getTopPx());
		}

		public int getLeftPx() {
			return (int) Math.round(this.owner.scaleX * this.minX);
		}

		public int getRightPx() {
			return (int) Math.round(this.owner.scaleX * this.maxX);
		}

		public int getTopPx() {
			return (int) Math.round(this.owner.scaleY * this.minY);
		}
		

		public void setContent(String content) {
			this.content = content;
		}
		
		/**
		 * An instance method, but it writes the static field, so it changes the direction seen by
		 * every cell.
		 */
		public void setLastDirection(Direction lastDirection) {
			Cell.lastDirection = lastDirection;
		}

		@SuppressWarnings("unused")
		public String getContent() {
			return content;
		}

		@SuppressWarnings("unused")
		public Direction getDirection() {
			return lastDirection;
		}

		@SuppressWarnings("unused")
		public Crossword getOwner() {
			return owner;
		}

		@SuppressWarnings("unused")
		public int getKind() {
			return kind;
		}

		/**
		 * Looks the cell up in this cell's run for the current shared direction; it returns -1
		 * when that direction is null or the cell is not in the run.
		 */
		public int indexIn(Cell cell) {
			Cell[] crosswordRun;
			if (lastDirection == Direction.HORIZONTAL) {
				crosswordRun = getHorizontalRun();
			} else if (lastDirection == Direction.VERTICAL) {
				crosswordRun = getVerticalRun();
			} else {
				crosswordRun = null;
			}
			return indexOf(cell, crosswordRun);
		}

		/**
		 * Compares by identity, not equals.
		 */
		public int indexOf(Cell cell, Cell[] crosswordRun) {
			if (crosswordRun == null)
				return -1;
			
			for (int i = 0; i < crosswordRun.length; i++) {
				if (crosswordRun[i] == cell) {
					return i;
				}
			}
			return -1;
		}

		public boolean isEmpty() {
			return (this.content == null);
		}

		public boolean isFilled() {
			return (this.content != null);
		}
	}

	protected Cell[][] cells;
	protected CrosswordType type;
	protected int rowCount;
	protected int columnCount;
	
	/**
	 * columnCount comes from row 0, so every row is taken to share that width. Bounds start at the
	 * page size and zero and end as the union of all cell bounds; with no non-null cells, init
	 * receives minX equal to pageWidth and maxX equal to 0.
	 */
	public Crossword(int pageWidth, int pageHeight, Cell[][] cells) {
		super(ObjectType.CROSSWORD);
		
		this.columnCount = cells[0].length;
		this.rowCount = cells.length;
		this.type = (this.rowCount == 1) ? CrosswordType.SOLUTION_WORD : CrosswordType.GENERIC;
		this.cells = cells;
		
		int minX = pageWidth;
		int minY = pageHeight;
		int maxX = 0;
		int maxY = 0;
		
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				Cell cell = cells[i][j];
				if (cell != null) {
					cell.owner = this;
					
					if (cell.minX < minX)
						minX = cell.minX;
					if (cell.minY < minY)
						minY = cell.minY;
					if (cell.maxX > maxX)
						maxX = cell.maxX;
					if (cell.maxY > maxY)
						maxY = cell.maxY;
					
					if (i > 0) {
						// Links to the adjacent slot even when it is null or not kind 3; the
						// isXLinked methods filter by kind.
						cell.up = this.cells[i - 1][j];
					}
					if (i < rowCount - 1) {
						cell.down = this.cells[i + 1][j];
					}
					if (j > 0) {
						cell.left = this.cells[i][j - 1];
					}
					if (j < columnCount - 1) {
						cell.right = this.cells[i][j + 1];
					}
				}
			}
		}
		
		this.init(pageWidth, pageHeight, minX, minY, maxX, maxY);
	}

	@Override
	protected JSONObject createSpecData() throws JSONException {
		JSONObject specDataJson = new JSONObject();
		// The JSON constructor reads this back by comparing name strings.
		specDataJson.put("type", this.type);
		specDataJson.put("horizontalCellsCount", this.columnCount);
		specDataJson.put("verticalCellsCount", this.rowCount);
		
		JSONArray cellsJson = new JSONArray();
		
		for (int i = 0; i < this.cells.length; i++) {
			JSONArray rowCellsJson = new JSONArray();
			for (int j = 0; j < this.cells[i].length; j++) {
				Cell cell = this.cells[i][j];
				if (cell == null) {
					rowCellsJson.put(new JSONObject());
				} else {
					JSONObject cellJson;
					try {
						cellJson = new JSONObject();
						switch (cell.kind) {
						case 2:
							cellJson.put("t", "n");
							break;
						case 3:
							cellJson.put("t", "e");
							break;
						default:
							cellJson.put("t", "");
						}

						if (cell.content != null) {
							cellJson.put("c", cell.content);
						}

						JSONArray boundsJson = new JSONArray();
						boundsJson.put(cell.minX);
						boundsJson.put(cell.minY);
						boundsJson.put(cell.maxX);
						boundsJson.put(cell.maxY);

						cellJson.put("b", boundsJson);
					} catch (Throwable e) {
						cellJson = null;
					}
					rowCellsJson.put(cellJson);
				}
			}
			cellsJson.put(rowCellsJson);
		}
		
		specDataJson.put("cells",cellsJson);
		return specDataJson;
	}

	@Override
	public String computeHash() {
		
		final StringBuilder sb = new StringBuilder();
		
		sb.append("io");
		sb.append('_');
		sb.append(InteractiveObject.typeName(getType()));
		sb.append('_');
		sb.append(this.columnCount);
		sb.append('_');
		sb.append(this.rowCount);
		sb.append('_');
		// Shifting right by 5 groups coordinates into 32-unit buckets, so small shifts keep the
		// hash: startX 100 and 127 both give 3, and 128 gives 4.
		sb.append((this.getStartX() >> 5));
		sb.append('_');
		sb.append((this.getStartY() >> 5));
		sb.append('_');
		sb.append((this.getEndX() >> 5));
		sb.append('_');
		sb.append((this.getEndY() >> 5));
		
		// One bit per cell (set for kind 3), the low byte is fed every 8 cells
		CRC32 crc = new CRC32();
		byte b = 0;
		byte c = 0;
		for (int i = 0; i < this.cells.length; i++) {
			for (int j = 0; j < this.cells[i].length; j++) {
				if (c == 8) {
					// CRC32.update(int) feeds only the low eight bits of the argument.
					crc.update(b);
					c = 0;
				}
				
				Cell cell = this.cells[i][j];
				if (cell != null && cell.kind == 3) {
					b = (byte) (b | 0x1);
				}
				
				b <<= 1;
				c++;
			}
		}
		// Feeds the final partial group when the cell count is not a multiple of 8.
		if (c > 0) {
			crc.update(b);
		}
		
		long crcValue = crc.getValue();
		
		sb.append('_');
		// Hex is lowercase with no leading zeros.
		sb.append(Long.toHexString(crcValue));
		
		return sb.toString();
	}

	@Override
	public boolean validateSpecData(final JSONObject cellsContentJson) {
		if (cellsContentJson == null) {
			return true;
		}
		try {
			JSONArray cellsJson = cellsContentJson.getJSONArray("cellsContent");
			for (int i = 0; i < this.cells.length; i++) {
				JSONArray rowCellsJson = cellsJson.getJSONArray(i);
				for (int j = 0; j < this.cells[i].length; j++) {
					Cell cell = this.cells[i][j];
					if (cell != null) {
						String cellContent = rowCellsJson.getJSONObject(j).optString("c", null);
						cell.setContent(cellContent);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public JSONObject getExtraSpecData() throws JSONException {
		JSONObject jsonData = new JSONObject();
		jsonData.put("ts", System.currentTimeMillis() / 1000);
		JSONArray cellsJson = new JSONArray();
		for (int i = 0; i < this.cells.length; i++) {
			JSONArray rowCellsJson = new JSONArray();
			for (int j = 0; j < this.cells[i].length; j++) {
				Cell cell = this.cells[i][j];
				JSONObject cellJson = new JSONObject();
				
				String content = cell == null ? null : cell.getContent();
				if (content != null) {
					cellJson.put("c", content);
				}
				
				rowCellsJson.put(cellJson);
			}
			cellsJson.put(rowCellsJson);
		}
		jsonData.put("cellsContent", cellsJson);
		return jsonData;
	}

	/**
	 * An unknown type string gives INVALID. Cells are all created in a first pass and linked in a
	 * second, so every link sees the final grid.
	 */
	public Crossword(JSONObject specDataJson) throws JSONException {
		super(specDataJson);

		JSONObject crosswordDataJson = specDataJson.optJSONObject("specData");
		
		final String typeString = crosswordDataJson.getString("type");
		this.type = typeString.equals("GENERIC") ? CrosswordType.GENERIC
					: typeString.equals("SOLUTION_WORD") ? CrosswordType.SOLUTION_WORD
					: typeString.equals("SUDOKU") ? CrosswordType.SUDOKU
					: CrosswordType.INVALID;
		this.rowCount = crosswordDataJson.getInt("verticalCellsCount");
		this.columnCount = crosswordDataJson.getInt("horizontalCellsCount");
		JSONArray cellsJson = crosswordDataJson.getJSONArray("cells");		
		// Sized from the declared counts, so the "cells" arrays must be at least that long or
		// getJSONArray and getJSONObject throw.
		this.cells = new Cell[this.rowCount][this.columnCount];
		
		for (int i = 0; i < this.rowCount; i++) {
			JSONArray rowJson = cellsJson.getJSONArray(i);
			for (int j = 0; j < this.columnCount; j++) {
				JSONObject cellJson = rowJson.getJSONObject(j);
				if (cellJson.length() > 0) {
					Cell cell = new Cell(cellJson, j, i);
					cell.owner = this;
					this.cells[i][j] = cell;
				}
			}
		}
		
		for (int i = 0; i < this.rowCount; i++) {
			for (int j = 0; j < this.columnCount; j++) {
				Cell cell = this.cells[i][j];
				if (cell != null) {
					if (i > 0) {
						cell.up = this.cells[i - 1][j];
					}
					if (i < rowCount - 1) {
						cell.down = this.cells[i + 1][j];
					}
					if (j > 0) {
						cell.left = this.cells[i][j - 1];
					}
					if (j < columnCount - 1) {
						cell.right = this.cells[i][j + 1];
					}
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public Cell cellAt(float pdfRelativeX, float pdfRelativeY) {
		// With the offset enabled, X is moved left by the scaled width before testing.
		if (offsetEnabled) {
			pdfRelativeX -= this.getScaledWidth();
		}
		for (int i = 0; i < this.rowCount; i++) {
			for (int j = 0; j < this.columnCount; j++) {
				Cell cell = this.cells[i][j];
				if (cell != null) {
					// The break leaves only the column loop, skipping the rest of the row when Y
					// lies more than one cell height outside this cell. Example: top 100, bottom
					// 120, height 20; Y equal to 70 is below 80, so the row is skipped.
					if (pdfRelativeY < cell.getTopPx() - cell.getHeight()) {
						break;
					}
					if (pdfRelativeY > cell.getBottomPx() + cell.getHeight()) {
						break;
					}
					// Edges are inclusive, and the first matching cell in row-major order is
					// returned; null means no cell contains the point.
					if ((pdfRelativeY >= cell.getTopPx() && pdfRelativeY <= cell.getBottomPx())) {
						if ((pdfRelativeX >= cell.getLeftPx() && pdfRelativeX <= cell.getRightPx())) {
							return cell;
						}
					}
				}
			}
		}
		return null;
	}

	public Cell[][] getCells() {
		return cells;
	}

	/**
	 * Read only by cellAt.
	 */
	private boolean offsetEnabled = false;
	
	public boolean isOffsetEnabled() {
		return offsetEnabled;
	}

	public void setOffsetEnabled(boolean offsetEnabled) {
		this.offsetEnabled = offsetEnabled;
	}
}
