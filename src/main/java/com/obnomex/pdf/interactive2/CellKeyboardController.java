/*
 * Drives crossword typing through one invisible edit field laid over the selected cell.
 * activateKeyboardForCell selects a cell, picks the typing direction and the next cell, and
 * publishes the selection to InteractiveObjectManager. It then moves the field onto the cell and,
 * after a delay, focuses it and opens the soft keyboard. onTextChanged writes each typed letter
 * into the selected cell and advances, or on deletion clears cells backwards, and
 * deactivateKeyboardForCell ends the session. The host must call setupCurrentScroll and setupPage
 * so the field lands on the cell and page-load events redraw the right pages.
 */
package com.obnomex.pdf.interactive2;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.crossword.Crossword;

public class CellKeyboardController implements TextWatcher, EventListener {
    private CellEditText mEdit;
    private FrameLayout.LayoutParams mEditLp;
    private ViewGroup mParentViewGroup;

    private InteractiveObjectManager.PageObjects mIPage;
    /**
     * Indices of the shown page or pages; uiEvent checks the first entry and, when there is more
     * than one, the second.
     */
    private int[] mRawPageIdx;

    /**
     * Direction offered by the change-direction arrow on the selected cell, or null when no arrow
     * is shown; it is only computed on user-initiated activations.
     */
    private Crossword.Direction mCurrChangeDirectionArrow = null;

    // defines what selection is currently set.
    private Crossword.Cell mCurrCell;
    /**
     * Direction typing advances in; automatic advances keep it unchanged.
     */
    private Crossword.Direction mCurrDirection;
    private Crossword.Cell[] mCurrWord;
    /**
     * Cell that the next typed letter moves to; null means the next letter closes the keyboard.
     */
    private Crossword.Cell mNextCell;

    /**
     * Parent scroll offsets added to cell pixels when the field is placed; set through
     * setupCurrentScroll.
     */
    private float mCurrParentScrollX;
    private float mCurrParentScrollY;

    public CellKeyboardController(ViewGroup parent) {
        mParentViewGroup = parent;
        // Placeholder size; each activation overwrites the margins, width and height for the
        // chosen cell.
        mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
        mEdit = new CellEditText(parent.getContext());
        mEdit.setGravity(Gravity.BOTTOM);

        // Requests capitals and no suggestions, so each key press arrives as a single character.
        mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mEdit.setLayoutParams(mEditLp);
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);

        // Added once; later activations only move and resize this same view.
        parent.addView(mEdit);

        // edit text must have textwatcher to trigger events to update cell content.
        mEdit.addTextChangedListener(this);

        EventBus.addListener("interactiveObjsLoadedForPage", this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // called while composing text
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {

        // Ignored while no cell is selected, for example after deactivateKeyboardForCell.
        if (mCurrCell == null)
            return;

        // count > 0 means characters were inserted; otherwise the change is a deletion.
        if (count > 0) {

            // The field keeps earlier text because activation appends the cell content, so only
            // the last character is used; for example, the text "AB" after typing B stores "B".
            String withoutAutocomplete = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            mCurrCell.setContent(withoutAutocomplete);

            // Typing into the last reachable cell closes the keyboard; otherwise the field moves
            // to the next cell with scrollToVisible false, which keeps the current direction.
            if (mNextCell == null) {
                deactivateKeyboardForCell();
            } else {
                activateKeyboardForCell(mNextCell, false, null);
            }

            mParentViewGroup.postInvalidate();
        } else if (mCurrCell.isEmpty()) {

            // Deleting in an empty cell works like a backspace across cells: the previous linked
            // cell in the cell's direction is cleared and selected.
            Crossword.Cell cellToClear = null;

            if (mCurrCell.getDirection() == Crossword.Direction.HORIZONTAL) {
                cellToClear = mCurrCell.isLeftLinked() ? mCurrCell.getLeftCell() : null;
            } else if (mCurrCell.getDirection() == Crossword.Direction.VERTICAL) {
                cellToClear = mCurrCell.isUpLinked() ? mCurrCell.getUpCell() : null;
            }

            // With no linked predecessor, resolveFallbackDirection is tried, and the predecessor
            // is looked up again with the direction the cell has afterwards; with no fallback
            // direction, or still no predecessor, the keyboard closes.
            if (cellToClear == null) {
                // Current cell is empty and left/up cell is null

                if (mCurrCell.resolveFallbackDirection() == null) {
                    deactivateKeyboardForCell();
                } else {

                    if (mCurrCell.getDirection() == Crossword.Direction.HORIZONTAL) {
                        cellToClear = mCurrCell.isLeftLinked() ? mCurrCell.getLeftCell() : null;
                    } else if (mCurrCell.getDirection() == Crossword.Direction.VERTICAL) {
                        cellToClear = mCurrCell.isUpLinked() ? mCurrCell.getUpCell() : null;
                    }

                    if (cellToClear == null) {
                        deactivateKeyboardForCell();
                    } else {
                        cellToClear.setContent(null);
                        activateKeyboardForCell(cellToClear, false, null);
                    }
                }

            } else {
                cellToClear.setContent(null);
                activateKeyboardForCell(cellToClear, false, null);
            }
        } else {
            // A deletion in a filled cell clears only that cell and keeps it selected.
            mCurrCell.resolveFallbackDirection();
            mCurrCell.setContent(null);
        }

        mParentViewGroup.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * c must not be null, since it becomes the selection and is dereferenced below.
     * scrollToVisible marks a user-initiated activation that recomputes direction, word and arrow,
     * while internal advances pass false and keep the current direction. preferredDirection, when
     * given, overrides resolveDirection.
     */
    public void activateKeyboardForCell(Crossword.Cell c, boolean scrollToVisible, Crossword.Direction preferredDirection) {


        // A user tap on the cell below the selection while the arrow points VERTICAL switches the
        // current cell to vertical typing instead of moving. The recursive call selects mCurrCell
        // itself, so this check does not fire again.
        if (scrollToVisible &&
                mCurrCell != null && c == mCurrCell.getDownCell()
                && mCurrChangeDirectionArrow == Crossword.Direction.VERTICAL) {
            //opened keyboard for the cell whose Direction.VERTICAL arrow icon pressed
            activateKeyboardForCell(mCurrCell, scrollToVisible, Crossword.Direction.VERTICAL);
            return;
        }

        // Same handling for the cell to the right when the arrow points HORIZONTAL.
        if (scrollToVisible &&
                mCurrCell != null && c == mCurrCell.getRightCell()
                && mCurrChangeDirectionArrow == Crossword.Direction.HORIZONTAL) {
            //opened keyboard for the cell whose Direction.HORIZONTAL arrow icon pressed
            activateKeyboardForCell(mCurrCell, scrollToVisible, Crossword.Direction.HORIZONTAL);
            return;
        }

        mCurrCell = c;

        if (scrollToVisible) {
            if (preferredDirection == null) {
                preferredDirection = c.resolveDirection();
            }

            mCurrDirection = preferredDirection;
            // The word is the whole run through the cell in the chosen direction; with no
            // direction there is no word and the stored last direction is cleared.
            if (preferredDirection == Crossword.Direction.HORIZONTAL) {
                mCurrWord = mCurrCell.getHorizontalRun();
                mCurrCell.setLastDirection(mCurrDirection);
            } else if (preferredDirection == Crossword.Direction.VERTICAL) {
                mCurrWord = mCurrCell.getVerticalRun();
                mCurrCell.setLastDirection(mCurrDirection);
            } else {
                mCurrWord = null;
                mCurrCell.setLastDirection(null);
            }

            // The arrow is offered only when up and left are both unlinked, both empty or both
            // filled, the right and down neighbours are linked and empty, and both runs are longer
            // than 2 cells. It then points to the direction not in use; for example, HORIZONTAL
            // typing shows a VERTICAL arrow.
            if (
                    (
                            ((!mCurrCell.isUpLinked() && !mCurrCell.isLeftLinked()))
                                    ||
                                    (mCurrCell.isLeftLinked() && mCurrCell.getLeftCell().isEmpty() && mCurrCell.isUpLinked() && mCurrCell.getUpCell().isEmpty())
                                    ||
                                    (mCurrCell.isLeftLinked() && mCurrCell.getLeftCell().isFilled() && mCurrCell.isUpLinked() && mCurrCell.getUpCell().isFilled())

                    )
                            &&
                            (mCurrCell.isRightLinked() && mCurrCell.getRightCell().isEmpty() && mCurrCell.isDownLinked() && mCurrCell.getDownCell().isEmpty())
            )
                if (mCurrCell.getHorizontalRun().length > 2 && mCurrCell.getVerticalRun().length > 2) {
                    if (mCurrDirection == Crossword.Direction.HORIZONTAL)
                        mCurrChangeDirectionArrow = Crossword.Direction.VERTICAL;
                    else if (mCurrDirection == Crossword.Direction.VERTICAL)
                        mCurrChangeDirectionArrow = Crossword.Direction.HORIZONTAL;
                    else
                        mCurrChangeDirectionArrow = null;
                } else
                    mCurrChangeDirectionArrow = null;
            else
                mCurrChangeDirectionArrow = null;

        }

        // the next cell skips over filled cells of type 3
        if (mCurrCell != null) {
            // The next cell is the right neighbour, skipping filled kind-3 cells. For example,
            // from A in a row A, B, C where B is kind 3 and filled, the next cell is C; with no
            // linked cell left it is null.
            if (mCurrDirection == Crossword.Direction.HORIZONTAL) {
                if (mCurrCell.isRightLinked())
                    mNextCell = mCurrCell.getRightCell();
                else
                    mNextCell = null;

                // Type 3 cells that are filled are skipped when choosing the next cell.
                while (  mNextCell != null
                        && mNextCell.getKind() == 3
                        && mNextCell.isFilled()) {

                    if (mNextCell.isRightLinked())
                        mNextCell = mNextCell.getRightCell();
                    else
                        mNextCell = null;
                }
            } else if (mCurrDirection == Crossword.Direction.VERTICAL) {
                // Same walk downwards for vertical typing.
                if (mCurrCell.isDownLinked())
                    mNextCell = mCurrCell.getDownCell();
                else
                    mNextCell = null;

                while (  mNextCell != null
                        && mNextCell.getKind() == 3
                        && mNextCell.isFilled()) {

                    if (mNextCell.isDownLinked())
                        mNextCell = mNextCell.getDownCell();
                    else
                        mNextCell = null;
                }
            }
        }

        // Automatic advances clear the arrow, so it only appears after a user-initiated selection.
        mCurrChangeDirectionArrow = (scrollToVisible) ? mCurrChangeDirectionArrow : null;
        InteractiveObjectManager.getInstance().setSelection(mCurrCell, mCurrChangeDirectionArrow);

        // The watcher is detached while the cell content is appended; otherwise the append would
        // reach onTextChanged, write the letter back and advance to the next cell.
        mEdit.removeTextChangedListener(this);
        if (mCurrCell.getContent() != null)
            mEdit.append(mCurrCell.getContent());
        mEdit.addTextChangedListener(this);

        // The field sits at the cell's top-left, shifted by the last scroll offsets, and is as
        // wide as the cell.
        mEditLp.setMargins(Math.round(mCurrCell.getLeftPx() + mCurrParentScrollX),
                Math.round(mCurrCell.getTopPx() + mCurrParentScrollY),
                0, 0);
        mEditLp.width = mCurrCell.getRightPx() - mCurrCell.getLeftPx();

        // Height is twice the cell height but never past the parent's bottom; for example, cell
        // height 40, parent height 1000 and top margin 950 give 50 instead of 80.
        int availableHeight = mParentViewGroup.getHeight() - mEditLp.topMargin;
        mEditLp.height = Math.min(mCurrCell.getHeight() * 2, availableHeight);

        mEdit.setLayoutParams(mEditLp);
        // Focus and keyboard are requested 200 ms later, and the run is skipped if the selection
        // was cleared in the meantime.
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {


                if (mCurrCell == null)
                    return;

                // Clearing the currently focused view first lets the field take focus.
                if (PdfReaderActivity.get().getCurrentFocus() != null) {
                    PdfReaderActivity.get().getCurrentFocus().clearFocus();
                }
                mEdit.requestFocus();

                mEdit.performClick();
                PdfReaderActivity.get().showKeyboard(mEdit);

                // When the activity resizes for the keyboard on crossword pages, the input mode is
                // updated, and 500 ms later the parent scrolls so the cell's top-left reaches its
                // origin.
                if (
                        PdfReaderActivity.get()
                                .windowSoftInputAdjustResizeCrosswordsPageOnly()
                                && mCurrCell != null
                ) {

                    PdfReaderActivity.get()
                            .updateSoftInputMode(true);
                    mParentViewGroup.postInvalidate();
                    int delayTime = 500;

                    mEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrCell == null || mParentViewGroup == null)
                                return;

                            int xTo = mCurrCell.getLeftPx();

                            // If the owner has its offset enabled, the horizontal target is
                            // shifted by the owner's scaled width.
                            if (mCurrCell.getOwner() != null
                                    && mCurrCell.getOwner().isOffsetEnabled()) {
                                xTo = mCurrCell.getLeftPx() + mCurrCell.getOwner().getScaledWidth();
                            }
                            mParentViewGroup.scrollTo(xTo, mCurrCell.getTopPx());
                        }
                    }, delayTime);
                }
            }
        }, 200);
    }



    /**
     * Call this with the parent's current scroll before activation, or the field is placed with
     * stale offsets.
     */
    public void setupCurrentScroll(float x, float y) {
        mCurrParentScrollX = x;
        mCurrParentScrollY = y;
    }

    /**
     * null lets every page-load event trigger a redraw.
     */
    public void setupPage(int[] rawPageIdx) {
        mRawPageIdx = rawPageIdx;
    }

    /**
     * Hides the keyboard and clears the selection here and in the manager; the word and arrow
     * fields keep their last values.
     */
    public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(mEdit);
        mCurrCell = null;
        mCurrDirection = null;
        mNextCell = null;

        InteractiveObjectManager.getInstance().setSelection(null, null);
    }

    @Override
    public boolean uiEvent(String name, Object data) {

        // Stores the loaded page objects and redraws only when that page is shown: no page is set,
        // the first index matches, or a second index exists and matches. The event counts as
        // handled either way, and other events return false.
        if (name.equals("interactiveObjsLoadedForPage")) {
            mIPage = (InteractiveObjectManager.PageObjects) data;
            if (mRawPageIdx == null || mIPage.pageIndex == mRawPageIdx[0] || (mRawPageIdx.length != 1 && mIPage.pageIndex == mRawPageIdx[1])) {
                mParentViewGroup.postInvalidate();
            } else
                return true;
            return true;
        }
        return false;
    }
}
