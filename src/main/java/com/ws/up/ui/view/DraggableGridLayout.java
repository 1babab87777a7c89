/*
 * Lays out child views on a grid of square cells, where each child's CellInfo tag gives its cell
 * position and span, and lets a cell that onCellLongClick has flagged as draggable be dragged to a
 * new cell or resized from its bottom-right corner. Touch events reach handleMove from
 * onInterceptTouchEvent or onTouchEvent; handleMove starts a drag or resize once the finger passes
 * a threshold, and from then on each move runs moveDraggedView or resizeDraggedView. finishDrag
 * commits the result on ACTION_UP or ACTION_CANCEL. While a drag target stays blocked, conflict
 * resolution shifts the overlapping cells (and whatever they push) by editing their CellInfo tags,
 * rolls back failures from the savedCellInfos snapshot indexed by child position, and animates the
 * cells that moved. onMeasure sizes each child to span times cell size, onLayout places it at
 * position times cell size, and the cell size is fixed the first time either of them runs.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.ws.up.R;
import com.ws.utils.Logger;

import java.util.ArrayList;

/**
 * Every child is expected to carry a CellInfo tag: most loops here call getCellInfo on each child
 * and use the result without a null check, so children should come in through addCellView, which
 * rejects untagged views.
 */
public class DraggableGridLayout extends ViewGroup {

    // swipe directions used to order conflict resolution attempts
    private static final int SWIPE_UP = 0;
    private static final int SWIPE_DOWN = 1;
    private static final int SWIPE_LEFT = 2;
    private static final int SWIPE_RIGHT = 3;

    public static int DEFAULT_CELL_TYPE = 3;
    private static final String TAG = DraggableGridLayout.class.getSimpleName();
    /**
     * Counts constructions across all instances and is only used in a log message.
     */
    private static int instanceCount = 0;
    /**
     * When true, onMeasure hands off to onMeasureAutoResize and onLayout rewrites every child's
     * position from its child index, row-major with 1x1 spans, ignoring stored positions.
     */
    private final boolean autoResize;
    /**
     * Allocated with the constructor's column and row counts and nulled by clearGrid; later
     * changes to xCellCount or yCellCount do not reallocate it.
     */
    private View[][] cellGrid;
    private CellMergeListener cellMergeListener;
    private Context context;
    private EditStartListener editStartListener;

    private TouchDownListener touchDownListener;
    private boolean showGrid = false;
    private Paint paint;
    /**
     * Stays -1 until the first measure or layout sets it to width / xCellCount, and cellHeight is
     * then set equal to it so cells are square; e.g. width 1080 with 3 columns gives 360 by 360
     * cells. Nothing in this class recomputes it after that.
     */
    int cellWidth = -1;
    int cellHeight = -1;
    /**
     * The last measured size and the first cell width, kept so onMeasureAutoResize can tell when
     * the size changed and recompute the column and row counts from the original cell width.
     */
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;
    private int initialCellWidth = -1;
    private int initialXcc = -1;
    private View.OnClickListener opDeleteClickListener;
    // grid properties
    private int xCellCount;
    private int yCellCount;
    private int minimumRows = 0;
    // drag positions
    private View draggedView = null;
    private boolean dragging = false;
    private boolean resizing = false;
    private boolean resizeEnabled = true;
    private boolean interceptAll = false;
    /**
     * Latest pointer position, in this view's coordinates.
     */
    private float touchX = -1;
    private float touchY = -1;
    /**
     * Pointer position at ACTION_DOWN; only the non-interceptAll branch of onInterceptTouchEvent
     * sets it, and drag offsets and the drag threshold are measured from it.
     */
    private float downX = -1;
    private float downY = -1;
    /**
     * Whether the snapped drag target is free of other cells; chooses the target outline colour
     * and whether finishDragPlacement commits the move or tries a merge.
     */
    private boolean canPlace = false;
    private Scroller scroller;
    /**
     * dragOutline follows the finger in pixels, targetRect is that outline snapped to whole cells,
     * and lastTargetRect holds the previous snapped rect so moveDraggedView can tell when the
     * target cell changed.
     */
    private Rect dragOutline = new Rect();
    private Rect targetRect = new Rect(-1, -1, -1, -1);
    private Rect lastTargetRect = new Rect(-1, -1, -1, -1);
    /**
     * Time the current blocked target was entered, or -1 while the target is free; moveDraggedView
     * measures the hold time from it.
     */
    private long holdStartTime = -1;
    /**
     * Pointer movement of the last move event when the blocked target was entered;
     * computeSwipeDirection reads it to choose which way to push conflicting cells first.
     */
    private float swipeDx = 0;
    private float swipeDy = 0;
    private boolean autoScrolling = false;
    /**
     * Time the dragged outline first went above the parent scroll's top edge, or -1 when it is not
     * there.
     */
    private long edgeScrollStartTime = -1;
    private int scrollDirection = -1;
    /**
     * One-shot flags for the current blocked target, both cleared whenever the snapped target
     * changes.
     */
    private boolean merged = false;
    private boolean resolveTriggered = false;
    private int swipeDirection = -1;
    // conflict resolution
    String resolveConflictTag = "resolveConflict";
    /**
     * movedViews collects every view shifted during a resolution so animateResolvedViews can
     * animate them; conflictingViews holds the children overlapping the dragged cell's tentative
     * position; tempMovedViews lists the views moved by one tryShiftView chain so shiftConflicts
     * can undo just that chain.
     */
    private ArrayList movedViews = new ArrayList();
    private ArrayList conflictingViews = new ArrayList();
    private ArrayList tempMovedViews = new ArrayList();
    /**
     * Copies of every child's CellInfo in child-index order, taken by saveCellTags; restores and
     * animations look entries up by child index, so they are only valid while the child list keeps
     * the same order.
     */
    private ArrayList savedCellInfos = new ArrayList();
    private ScrollView parentScrollView;
    /**
     * Last view handed an animation in animateResolvedViews; onLayout skips this child so a layout
     * pass does not jump it to its new cell during the animation.
     */
    View animatedView = null;
    private ImageView opDeleteButton;
    private ImageView opResizeButton;
    /**
     * resizeRect follows the finger, snappedResizeRect is that rect rounded to whole cells, and
     * resizeValid says whether the snapped span fits without overlapping another cell.
     */
    private Rect resizeRect = new Rect();
    private boolean resizeValid = false;
    private Rect snappedResizeRect = new Rect();
    private boolean noEditing = false;
    private int outlineColor = 0x88ffff00;
    private float outlineStrokeWidth = 2f;
    private int validColor = 0x8800ff00;
    private int invalidColor = 0x88ff0000;
    private float targetStrokeWidth = 2f;
    private View lastSelected = null;
    private boolean lastSelectedActive = false;
    private DragTracker dragTracker = new DragTracker();
    private View longPressedView = null;
    /**
     * The dragged cell's committed position, stashed by beginTentativeMove and put back by
     * restoreDraggedCell.
     */
    private int savedCellX;
    private int savedCellY;
    private OnLongClickListener longClickListener = ViewLongClickListener.create(this);
    public DraggableGridLayout(Context context, int xCellCount, int yCellCount, boolean autoResize) {

        super(context);
        this.context = context;
        this.xCellCount = xCellCount;
        this.yCellCount = yCellCount;
        this.autoResize = autoResize;
        cellGrid = new View[xCellCount][yCellCount];
        clearGrid();
        // A ViewGroup skips onDraw by default; turning this off lets the grid lines and
        // drag/resize outlines be drawn.
        setWillNotDraw(false);
        paint = new Paint();
        scroller = new Scroller(context);
        instanceCount++;

        log("constructing cell view total instance count:" + instanceCount);
    }

    public DraggableGridLayout(Context context, int xCellCount, boolean autoResize) {
        // Uses a starting height of six rows; the row count can still grow as cells are dragged or
        // pushed below it.
        this(context, xCellCount, 6, autoResize);
    }

    /**
     * Runs after a successful resolution: marks the target as placeable, puts the dragged cell's
     * CellInfo back to its committed position (resolution left it at the tentative target), then
     * gives each moved child a 200 ms x and y animation from its snapshot cell to its new cell.
     * Moving its own CellInfo back matters because finishDragPlacement commits the target only
     * when canPlace is true.
     */
    private void animateResolvedViews() {
        canPlace = true;

        restoreDraggedCell();

        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (movedViews.contains(c)) {
                // The snapshot is read at the same child index it was saved under by saveCellTags,
                // so this depends on the child order not changing between the two.
                CellInfo oldInfo = ((CellInfo) savedCellInfos.get(i));
                CellInfo newInfo = getCellInfo(c);
                float fromX = oldInfo.posX * cellWidth;
                float fromY = oldInfo.posY * cellHeight;
                float toX = newInfo.posX * cellWidth;
                float toY = newInfo.posY * cellHeight;

                ObjectAnimator animX = ObjectAnimator.ofFloat(
                        (Object) c,
                        "x",
                        fromX,
                        toX);
                animX.setDuration(200);

                ObjectAnimator animY = ObjectAnimator.ofFloat(
                        (Object) c,
                        "y",
                        fromY,
                        toY);
                animY.setDuration(200);

                animX.start();
                animY.start();
                animatedView = c;
                animX.addListener(new ViewPositionAnimatorListener(this, c));
                // Keeps the pre-resolution CellInfo on the new one so the earlier position stays
                // reachable from the view's tag.
                getCellInfo(c).savedInfo = oldInfo;
            }
        }
    }

    /**
     * Derives the new span from where the finger is relative to the cell's top-left corner, adding
     * getScrollY to bring the finger into content coordinates. Example with 300 px cells and the
     * cell at x 0: touchX 750 gives a right edge of 750, a remainder of 150, which is not over
     * half a cell, so it snaps to 600 and a span of 2; at touchX 760 the remainder of 160 rounds
     * up to 900 and a span of 3.
     */
    private void resizeDraggedView() {
        float dx = touchX - getPixelX(draggedView);
        float dy = touchY - getPixelY(draggedView) + getScrollY();

        float dcx = dx / (float) cellWidth;
        float dcy = dy / (float) cellHeight;

        // A resize never goes below one cell in either direction.
        if (dcx < 1) dcx = 1;
        if (dcy < 1) dcy = 1;

        int x1 = getPixelX(draggedView);
        int y1 = getPixelY(draggedView);
        int x2 = (int) (x1 + dcx * cellWidth);
        int y2 = (int) (y1 + dcy * cellHeight);

        resizeRect.set(x1, y1, x2, y2);

        // The delete and resize handles track the raw finger rectangle during the gesture; both
        // are positioned using the delete button's measured size.
        if (draggedView == lastSelected && opDeleteButton != null && opResizeButton != null) {
            opDeleteButton.setX(x2 - opDeleteButton.getMeasuredWidth() / 2);
            opDeleteButton.setY(y1 - opDeleteButton.getMeasuredHeight() / 2);
            opResizeButton.setX(x2 - opDeleteButton.getMeasuredWidth() / 2);
            opResizeButton.setY(y2 - opDeleteButton.getMeasuredHeight() / 2);
        }

        int rightExtra = x2 % cellWidth;
        int bottomExtra = y2 % cellHeight;

        x2 -= rightExtra;
        if (rightExtra > cellWidth / 2) {
            x2 += cellWidth;
        }

        y2 -= bottomExtra;
        if (bottomExtra > cellHeight / 2) {
            y2 += cellHeight;
        }

        // Adds rows when the snapped bottom edge goes below the grid, so the grid grows downward
        // instead of limiting the span.
        if (y2 > yCellCount * cellHeight) {
            yCellCount = y2 / cellHeight;
        }

        snappedResizeRect.set(x1, y1, x2, y2);

        int newCellSpanX = (x2 - x1) / cellWidth;
        int newCellSpanY = (y2 - y1) / cellHeight;

        // The new spans are set on the live CellInfo only to run the overlap tests and are put
        // back at the end, because the span is committed only by finishResize.
        CellInfo ci = getCellInfo(draggedView);
        int savedSpanX = ci.spanX;
        int savedSpanY = ci.spanY;
        ci.spanX = newCellSpanX;
        ci.spanY = newCellSpanY;
        resizeValid = isAreaAvailable(ci);

        // On a blocked span, the snapshot is taken with the old spans, so a failed resolution
        // rolls the dragged cell back to its original size; the new spans are then reapplied for
        // the conflict search.
        if (!resizeValid) {
            ci.spanX = savedSpanX;
            ci.spanY = savedSpanY;
            saveCellTags();

            ci.spanX = newCellSpanX;
            ci.spanY = newCellSpanY;
            if (tryResolveConflicts()) {
                requestLayout();
            }
        }

        // Checked again because a successful resolution may have pushed neighbours out of the way.
        resizeValid = isAreaAvailable(ci);

        ci.spanX = savedSpanX;
        ci.spanY = savedSpanY;

        invalidate();
        // Keeps the resized view pinned to its committed cell while only the outlines show the
        // proposed size.
        positionViewAtCell();
    }

    /**
     * Requires a snapshot from saveCellTags beforehand. Whole-group shifts are tried first in a
     * fixed order (up, down, left, right); then each conflicting view is shifted on its own,
     * vertically first if its top row is below the dragged cell's top row and horizontally first
     * otherwise. It succeeds if the dragged cell's area ends up free and otherwise restores every
     * tag, the dragged cell's included, from the snapshot.
     */
    private boolean tryResolveConflicts() {
        collectConflicts();

        if (conflictingViews.isEmpty()) return true;

        if (tryResolveUp()) return true;
        if (tryResolveDown()) return true;
        if (tryResolveLeft()) return true;
        if (tryResolveRight()) return true;

        CellInfo draggedInfo = getCellInfo(draggedView);

        // The per-view helpers call restoreCellTags(true) on each failed offset, which resets
        // every non-dragged child to the snapshot, including views shifted for earlier entries of
        // this loop.
        for (View v : (ArrayList<View>) conflictingViews) {
            if (getCellInfo(v).posY > draggedInfo.posY) {
                if (tryShiftDown(v)) continue;
                if (tryShiftUp(v)) continue;
                if (tryShiftRight(v)) continue;
                if (tryShiftLeft(v)) continue;
            } else {
                if (tryShiftRight(v)) continue;
                if (tryShiftLeft(v)) continue;
                if (tryShiftDown(v)) continue;
                if (tryShiftUp(v)) continue;
            }
        }

        if (isAreaFree(draggedInfo)) return true;

        restoreCellTags(false);
        return false;
    }

    /**
     * checkDragStart runs first so a drag or resize can begin on the same move event that crosses
     * the threshold; with noEditing set, the mode flags still change but nothing is moved or
     * resized.
     */
    private void handleMove() {
        checkDragStart();
        if (dragging) {
            if (!noEditing && draggedView != null) {
                moveDraggedView(true);
            }
        } else if (resizing) {
            if (!noEditing && draggedView != null) {
                resizeDraggedView();
            }
        }
    }

    /**
     * Returns the first child in child order, other than the dragged one, whose cells overlap ci,
     * or null when none does.
     */
    private View findOverlappingView(CellInfo ci) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c == draggedView) continue;
            CellInfo ci2 = getCellInfo(c);
            if (ci2.overlaps(ci)) return c;
        }
        return null;
    }

    /**
     * Returns null both for a null view and for a view whose tag is missing or not a CellInfo.
     */
    public static CellInfo getCellInfo(View v) {
        if (v == null) return null;

        Object o = v.getTag();

        if (o != null && o instanceof CellInfo) {
            return (CellInfo) o;
        }

        return null;
    }

    private void logAddView(View toBeAdded, View toGroup) {
        log("trying to add:" + getCellInfo(toBeAdded) + ",into:" + getCellInfo(toGroup));
    }

    private void log(String msg) {
        // Prefixes messages with this layout's own view tag so output from several grids can be
        // told apart.
        Logger.log(TAG + ":" + getTag(), msg);
    }

    /**
     * Places the view at its committed pixel position plus the finger's movement since
     * ACTION_DOWN, so the view keeps the offset at which it was grabbed, then snaps that point to
     * the nearest cell. Example with 300 px cells: an x of 470 has a remainder of 170, over half a
     * cell, so the target column starts at 600, which is column 2.
     */
    private void moveDraggedView(boolean shouldHintParent) {
        float dx = touchX - downX + getPixelX(draggedView);
        float dy = touchY - downY + getPixelY(draggedView);

        draggedView.setX(dx);
        draggedView.setY(dy);

        CellInfo ci = getCellInfo(draggedView);
        float right = dx + ci.spanX * cellWidth;
        float bottom = dy + ci.spanY * cellHeight;

        dragOutline.set((int) dx, (int) dy, (int) right, (int) bottom);

        if (draggedView == lastSelected && opDeleteButton != null && opResizeButton != null) {
            opDeleteButton.setX(right - opDeleteButton.getMeasuredWidth() / 2);
            opDeleteButton.setY(dy - opDeleteButton.getMeasuredHeight() / 2);
            opResizeButton.setX(right - opDeleteButton.getMeasuredWidth() / 2);
            opResizeButton.setY(bottom - opDeleteButton.getMeasuredHeight() / 2);
        }

        if (shouldHintParent) {
            autoScrollParent();
        }

        int ldx = (int) dx;
        int ldy = (int) dy;
        int leftRem = ldx % cellWidth;
        int topRem = ldy % cellHeight;
        ldx -= leftRem;
        ldy -= topRem;
        if (leftRem > cellWidth / 2) ldx += cellWidth;
        if (topRem > cellHeight / 2) ldy += cellHeight;
        // The snapped target is clamped to the left and top edges and kept inside the columns on
        // the right; past the bottom, rows are added instead.
        if (ldx < 0) ldx = 0;
        if (ldy < 0) ldy = 0;
        if (ldx + ci.spanX * cellWidth > xCellCount * cellWidth) {
            ldx = (xCellCount - ci.spanX) * cellWidth;
        }
        if (ldy + ci.spanY * cellHeight > yCellCount * cellHeight) {
            yCellCount = ldy / cellHeight + ci.spanY;
        }

        lastTargetRect.set(targetRect);
        targetRect.set(ldx, ldy, ci.spanX * cellWidth + ldx, ci.spanY * cellHeight + ldy);
        int px = ci.posX;
        int py = ci.posY;

        // The target cell is written into the CellInfo only for the isAreaFree test and put back
        // right after, so the committed position changes only in finishDragPlacement.
        ci.posX = ldx / cellWidth;
        ci.posY = ldy / cellHeight;

        canPlace = isAreaFree(ci);

        ci.posX = px;
        ci.posY = py;

        // Entering a new snapped target restarts the hold logic: a blocked target starts the hold
        // clock and records the last move delta as the swipe direction, and both one-shot flags
        // are cleared.
        if (!rectsEqual(lastTargetRect, targetRect)) {
            if (canPlace) {
                holdStartTime = -1;
                swipeDx = 0;
                swipeDy = 0;
            } else {
                holdStartTime = System.currentTimeMillis();
                swipeDx = dragTracker.getDeltaX();
                swipeDy = dragTracker.getDeltaY();
            }

            resolveTriggered = false;
            merged = false;
        } else {
            // Hold time is checked only when a move event arrives. After 1000 ms on the same
            // blocked target, resolveConflicts runs once for that target.
            if (!canPlace && holdStartTime != -1) {
                long cur = System.currentTimeMillis();
                long held = cur - holdStartTime;

                if (held >= 1000 && !resolveTriggered) {
                    resolveConflicts();
                    resolveTriggered = true;
                }

                // Within the first second, a cell of type 0 checks whether exactly one cell sits
                // under the target. beginTentativeMove and restoreDraggedCell bracket
                // collectConflicts so the overlap test sees the target position and the committed
                // position then comes back.
                if (held < 1000 && !merged && getCellInfo(draggedView).cellType == 0) {
                    beginTentativeMove();
                    collectConflicts();
                    restoreDraggedCell();

                    if (conflictingViews.size() != 1) {
                        log("something terrible happened?");
                    } else {
                        logAddView(draggedView, (View) conflictingViews.get(0));
                        merged = true;
                    }
                }
            }
        }

        invalidate();
    }

    /**
     * Shifts every conflicting view, and everything it pushes, by the same offset. If one view's
     * chain fails, only that chain is undone, by subtracting the offset once per entry in
     * tempMovedViews; a view can be listed more than once there, which the per-entry subtraction
     * matches. Views shifted earlier in this call stay shifted, and callers reset them with
     * restoreConflictTags or the snapshot.
     */
    private boolean shiftConflicts(int dx, int dy) {
        for (View v : (ArrayList<View>) conflictingViews) {
            tempMovedViews.clear();
            if (!tryShiftView(dx, dy, v)) {
                for (View movedView : (ArrayList<View>) tempMovedViews) {
                    CellInfo ci = getCellInfo(movedView);
                    ci.posX -= dx;
                    ci.posY -= dy;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Recursive push: a locked view, or a move past the left, top or right edge, fails without
     * changing anything, while a move past the bottom adds rows. Otherwise the view is moved and
     * recorded, and every other child it now overlaps (the dragged view excepted) is pushed by the
     * same offset. A failing child makes the result false, but the loop goes on, so some views can
     * be left moved for the caller to undo.
     */
    private boolean tryShiftView(int dx, int dy, View toMove) {
        CellInfo ciToMove = getCellInfo(toMove);

        if (ciToMove.locked) {
            return false;
        }
        if (ciToMove.posX + dx < 0) return false;
        if (ciToMove.posY + dy < 0) return false;
        if (ciToMove.posX + ciToMove.spanX + dx > xCellCount) return false;
        if (ciToMove.posY + ciToMove.spanY + dy > yCellCount) {
            yCellCount = ciToMove.posY + ciToMove.spanY + dy;
        }

        ciToMove.posX += dx;
        ciToMove.posY += dy;
        movedViews.add(toMove);
        tempMovedViews.add(toMove);

        boolean success = true;

        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            if (c == toMove) continue;
            if (c == draggedView) continue;

            CellInfo ciTest = getCellInfo(c);

            if (ciToMove.overlaps(ciTest)) {
                if (!tryShiftView(dx, dy, c)) {
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Compares the four edges field by field.
     */
    private boolean rectsEqual(Rect a, Rect b) {
        return a.left == b.left &&
                a.top == b.top &&
                a.right == b.right &&
                a.bottom == b.bottom;
    }

    /**
     * Nulls every slot of cellGrid for the current column and row counts.
     */
    private void clearGrid() {
        for (int i = 0; i < xCellCount; i++) {
            for (int j = 0; j < yCellCount; j++) {
                cellGrid[i][j] = null;
            }
        }
    }

    /**
     * Replaces each child's tag with a fresh copy of its snapshot, so any CellInfo reference taken
     * from a view before this call no longer belongs to that view afterwards. With
     * ignoreDraggedView true, the dragged cell keeps its current tag, including a tentative target
     * position.
     */
    private void restoreCellTags(boolean ignoreDraggedView) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            if (ignoreDraggedView && c == draggedView) continue;

            CellInfo savedInfo = (CellInfo) savedCellInfos.get(i);
            c.setTag(savedInfo.copy());
        }
    }

    /**
     * True when no child other than the dragged one overlaps toPlace; the dragged view is skipped
     * because toPlace is normally its own CellInfo.
     */
    private boolean isAreaFree(CellInfo toPlace) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            if (c == draggedView) continue;

            CellInfo ciTest = getCellInfo(c);

            if (ciTest.overlaps(toPlace)) {
                return false;
            }
        }

        return true;
    }

    /**
     * On the first call, records initialCellWidth as width / starting column count. On later calls
     * a width change recomputes the column count from that original width, rounded; e.g. 1080 px
     * with 3 columns gives 360, and a new width of 1920 gives round(5.33) = 5 columns. A height
     * change sets rows to height / initialCellWidth, rounded down. Children are always measured as
     * initialCellWidth squares.
     */
    private void onMeasureAutoResize() {
        int mw = getMeasuredWidth();
        int mh = getMeasuredHeight();

        if (lastMeasuredWidth != -1 && lastMeasuredWidth != mw) {
            xCellCount = Math.round((float) mw / (float) initialCellWidth);
            log("onMeasureAutoResizing xCellCount:" + xCellCount + ", width:" + mw + ", initialCellWidth:" + initialCellWidth);
            log("onMeasureAutoResizing width changed! last width:" + lastMeasuredWidth);
        }

        if (lastMeasuredHeight != -1 && lastMeasuredHeight != mh) {
            yCellCount = mh / initialCellWidth;
            log("onMeasureAutoResizing height changed! last height:" + lastMeasuredHeight + ",width:" + mh + ",ycc:" + yCellCount);
        }

        lastMeasuredWidth = mw;
        lastMeasuredHeight = mh;

        // This runs after lastMeasuredWidth is updated, but the size-change branches above are
        // skipped on the first call because the last sizes are still -1.
        if (initialCellWidth == -1) {
            initialXcc = xCellCount;
            initialCellWidth = mw / initialXcc;

            log("onMeasureAutoResizing set initial cell width:" + initialCellWidth);
        }

        if (cellWidth == -1 || cellHeight == -1) {
            cellWidth = mw / getXcc();
            cellHeight = cellWidth;
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(initialCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(initialCellWidth, MeasureSpec.EXACTLY));
        }

        log("onMeasureAutoResizing set measured dimension to, w:" + mw + ",h:" + mh);

        setMeasuredDimension(mw, mh);
    }

    /**
     * Same overlap test as isAreaFree, skipping the dragged view.
     */
    private boolean isAreaAvailable(CellInfo toPlace) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            if (c == draggedView) continue;

            CellInfo ciTest = getCellInfo(c);

            if (ciTest.overlaps(toPlace)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts an edit once the finger has moved more than 20% of a cell's diagonal from the down
     * point; with 300 px cells that is 0.2 × 424.3 ≈ 84.9 px. Touching near the draggable cell's
     * bottom-right corner starts a resize when resizing is enabled; otherwise a drag starts,
     * except for the last selected view while it is not active.
     */
    private void checkDragStart() {
        if (dragging) return;
        if (resizing) return;

        float dx = Math.abs(touchX - downX);
        float dy = Math.abs(touchY - downY);
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float thresh = (float) (0.2f * Math.sqrt(cellWidth * cellWidth + cellHeight * cellHeight));

        log("dist:" + dist + ",thresh:" + thresh);

        if (dist > thresh) {
            View newDraggedView = getDraggableView();
            if (newDraggedView != null) {
                draggedView = newDraggedView;

                if (isResizeGesture(draggedView) && resizeEnabled) {
                    resizing = true;
                    notifyResizeStarted();
                } else if (draggedView != lastSelected || lastSelectedActive) {
                    dragging = true;
                    notifyDragStarted();
                }
            }
        }
    }

    /**
     * Uses the Manhattan distance from the down point to the cell's bottom-right corner, in view
     * coordinates (scroll subtracted). Example with 300 px cells: corner (600, 600) and down point
     * (560, 580) give 40 + 20 = 60, below 0.6 × 300 = 180, so this counts as a resize.
     */
    private boolean isResizeGesture(View cv) {
        CellInfo ci = getCellInfo(cv);

        int vx = (ci.posX + ci.spanX) * cellWidth;
        int vy = ci.posY * cellHeight;
        vy += ci.spanY * cellHeight - getScrollY();
        float dx = Math.abs(vx - downX);
        float dy = Math.abs(vy - downY);
        int dist = (int) (dx + dy);
        int thresh = (int) (0.6f * cellWidth);
        log("isResizingCell dist:" + dist + ",thresh:" + thresh);

        return dist < thresh;
    }

    private void notifyDragStarted() {
        if (editStartListener != null) {
            editStartListener.onEditStart();
        }
    }

    /**
     * Tries upward offsets from 1 to the view's top row; after each failed push or a position that
     * still overlaps the dragged cell, all other tags are reset to the snapshot before the next
     * larger offset. It succeeds at the first offset where the view clears the dragged cell.
     */
    private boolean tryShiftUp(View toMove) {
        CellInfo ciToMove = getCellInfo(toMove);

        for (int dy = 1; dy <= ciToMove.posY; dy++) {
            if (!tryShiftView(0, -dy, toMove)) {
                restoreCellTags(true);
                continue;
            }

            if (!ciToMove.overlaps(getCellInfo(draggedView))) return true;

            restoreCellTags(true);
        }

        return false;
    }

    private void notifyResizeStarted() {
        if (editStartListener != null) {
            editStartListener.onEditStart();
        }
    }

    /**
     * Adds a row when the view already touches the bottom so at least one downward step is tried;
     * e.g. 6 rows, posY 4 and spanY 2 leave no room, so the grid grows to 7 and dy = 1 is
     * attempted.
     */
    private boolean tryShiftDown(View toMove) {
        CellInfo ciToMove = getCellInfo(toMove);

        if (1 > (yCellCount - ciToMove.posY - ciToMove.spanY)) {
            yCellCount++;
        }
        for (int dy = 1; dy <= yCellCount - ciToMove.posY - ciToMove.spanY; dy++) {
            if (!tryShiftView(0, dy, toMove)) {
                restoreCellTags(true);
                continue;
            }

            if (!ciToMove.overlaps(getCellInfo(draggedView))) return true;

            restoreCellTags(true);
        }

        return false;
    }

    /**
     * Tries leftward offsets from 1 to the view's left column, resetting to the snapshot after
     * each failed or still-overlapping offset.
     */
    private boolean tryShiftLeft(View toMove) {
        CellInfo ciToMove = getCellInfo(toMove);

        for (int dx = 1; dx <= ciToMove.posX; dx++) {
            if (!tryShiftView(-dx, 0, toMove)) {
                restoreCellTags(true);
                continue;
            }

            if (!ciToMove.overlaps(getCellInfo(draggedView))) return true;

            restoreCellTags(true);
        }

        return false;
    }

    /**
     * Clears the gesture state and brings the long-pressed view back to full opacity from the half
     * alpha set in onCellLongClick; draggedView itself is cleared by finishDrag.
     */
    private void resetDragState() {
        dragging = false;
        resizing = false;
        lastSelectedActive = false;
        targetRect.set(-1, -1, -1, -1);
        lastTargetRect.set(-1, -1, -1, -1);
        snappedResizeRect.set(-1, -1, -1, -1);
        holdStartTime = -1;

        if (longPressedView != null) {
            longPressedView.setAlpha(1.0f);
            longPressedView = null;
        }
    }

    /**
     * Counts the children whose cellType is 0 or 1.
     */
    private int getBlockCount() {
        int count = 0;

        for (int i = 0; i < getChildCount(); i++) {
            CellInfo ci = getCellInfo(getChildAt(i));

            if (ci.cellType == 1 || ci.cellType == 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first child in child order flagged draggable; if none is flagged, it returns
     * lastSelected, which may be null and then starts no edit.
     */
    private View getDraggableView() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            CellInfo ci = getCellInfo(v);

            if (ci.draggable) return v;
        }

        log("getDraggableView no draggable view ? return last selected view");

        return lastSelected;
    }

    /**
     * Among cells of type 0 or 1, picks the one with the smallest posX + posY, keeping the earlier
     * child on a tie; e.g. (2,0) sums to 2 and (0,1) to 1, so (0,1) wins.
     */
    private View getFirstBlock() {
        View block = null;

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            CellInfo ci = getCellInfo(v);

            if (ci.cellType != 0 && ci.cellType != 1) {
                continue;
            }

            if (block == null) {
                block = v;
                continue;
            }

            CellInfo blockInfo = getCellInfo(block);

            if (ci.posX + ci.posY < blockInfo.posX + blockInfo.posY) {
                block = v;
            }
        }

        return block;
    }

    /**
     * With no conflicting views these extremes return -1 for the maxima and the column or row
     * count for the minima, which makes the tryResolve loops run zero times.
     */
    private int getMaxConflictX() {
        int max = -1;

        for (View v : (ArrayList<View>) conflictingViews) {
            int x = getCellInfo(v).posX;
            if (x > max) max = x;
        }

        return max;
    }

    private int getMaxConflictY() {
        int max = -1;

        for (View v : (ArrayList<View>) conflictingViews) {
            int y = getCellInfo(v).posY;
            if (y > max) max = y;
        }

        return max;
    }

    private int getMinConflictX() {
        int min = xCellCount;

        for (View v : (ArrayList<View>) conflictingViews) {
            int x = getCellInfo(v).posX;
            if (x < min) min = x;
        }

        return min;
    }

    private int getMinConflictY() {
        int min = yCellCount;

        for (View v : (ArrayList<View>) conflictingViews) {
            int y = getCellInfo(v).posY;
            if (y < min) min = y;
        }

        return min;
    }

    /**
     * Commits according to the active mode, then clears the draggable flag so the next gesture
     * needs a new long press. The commits run before draggedView is nulled because they all read
     * it.
     */
    private void finishDrag() {
        if (draggedView == null) {
            resetDragState();
            return;
        }

        if (dragging) {
            finishDragPlacement();
        }

        if (resizing) {
            finishResize();
        }

        getCellInfo(draggedView).draggable = false;
        draggedView = null;

        resetDragState();

        invalidate();
    }

    /**
     * Tries rightward offsets up to the number of free columns to the right of the view, resetting
     * to the snapshot after each failed or still-overlapping offset.
     */
    private boolean tryShiftRight(View toMove) {
        CellInfo ciToMove = getCellInfo(toMove);

        for (int dx = 1; dx <= xCellCount - ciToMove.posX - ciToMove.spanX; dx++) {
            if (!tryShiftView(dx, 0, toMove)) {
                restoreCellTags(true);
                continue;
            }

            if (!ciToMove.overlaps(getCellInfo(draggedView))) return true;

            restoreCellTags(true);
        }

        return false;
    }

    private int getPixelX(View v) {
        CellInfo ci = getCellInfo(v);

        return ci.posX * cellWidth;
    }

    /**
     * Handles are moved back to the selected cell's corners even when the resize is rejected. A
     * valid resize commits the snapped size in cells; e.g. a snapped width of 600 with 300 px
     * cells gives spanX 2.
     */
    private void finishResize() {
        updateOpButtons();

        if (!resizeValid) return;

        int w = snappedResizeRect.right - snappedResizeRect.left;
        int h = snappedResizeRect.bottom - snappedResizeRect.top;

        int cx = w / cellWidth;
        int cy = h / cellHeight;

        CellInfo ci = getCellInfo(draggedView);
        ci.spanX = cx;
        ci.spanY = cy;
        log("resized cell:" + ci);

        requestLayout();
        invalidate();
    }

    private int getPixelY(View v) {
        CellInfo ci = getCellInfo(v);

        return ci.posY * cellHeight;
    }

    /**
     * Moves the view back to the pixel position of its committed cell.
     */
    private void positionViewAtCell() {
        draggedView.setX(getPixelX(draggedView));
        draggedView.setY(getPixelY(draggedView));
    }

    /**
     * Only a 1x1 dragged cell with a listener set can merge. The target cell comes from the
     * snapped targetRect, and the first other child overlapping it is reported to the listener
     * with the dragged view first; no positions change here.
     */
    private void mergeIfPossible() {
        CellInfo ciDragged = getCellInfo(draggedView);

        if (ciDragged.spanX != 1) return;
        if (ciDragged.spanY != 1) return;
        if (cellMergeListener == null) return;

        int ddx = targetRect.left / cellWidth;
        int ddy = targetRect.top / cellHeight;

        CellInfo ci = new CellInfo(ddx, ddy, 1, 1, 0);
        View container = draggedView;
        View toMerge = findOverlappingView(ci);

        if (toMerge != null) {
            cellMergeListener.onCellMerge(container, toMerge);
        }
    }

    /**
     * Accepts either a direct child of a grid or a view two levels below one, and then acts on
     * that cell view. The chosen cell is flagged draggable, dimmed to half alpha, and kept in
     * longPressedView, which makes onInterceptTouchEvent claim the events that follow.
     */
    final boolean onCellLongClick(final View cv) {

        log("cell long clicked!");

        ViewParent vp = cv.getParent();
        if (vp != null && vp instanceof DraggableGridLayout) {
            getCellInfo(cv).draggable = true;
            cv.setAlpha(0.5f);
            longPressedView = cv;
            return true;
        }
        // the clicked view sits two levels below a cell view of this grid
        else if (vp != null && vp.getParent() != null && vp.getParent().getParent() != null && (vp.getParent().getParent() instanceof DraggableGridLayout)) {
            View dgl = (View) vp.getParent();
            getCellInfo(dgl).draggable = true;
            dgl.setAlpha(0.5f);
            longPressedView = dgl;
            return true;
        } else {
            return false;
        }

    }

    /**
     * The view is snapped back to its committed cell first. A blocked target leads to a merge
     * attempt; otherwise the target cell is written into the CellInfo and a layout is requested
     * only if that area is still free, though the new position stays in the CellInfo either way.
     */
    private void finishDragPlacement() {
        positionViewAtCell();

        updateOpButtons();

        if (!canPlace) {
            mergeIfPossible();
        } else {
            CellInfo ci = getCellInfo(draggedView);

            int ddx = targetRect.left / cellWidth;
            int ddy = targetRect.top / cellHeight;

            ci.posX = ddx;
            ci.posY = ddy;

            if (isAreaFree(ci)) {
                requestLayout();
            }
        }
    }

    /**
     * Centres the delete button on the selected cell's top-right corner and the resize button on
     * its bottom-right corner; both buttons must exist whenever lastSelected is set.
     */
    private void updateOpButtons() {
        if (lastSelected != null) {
            CellInfo ci = getCellInfo(lastSelected);
            int vx = (ci.posX + ci.spanX) * cellWidth;
            int vy = ci.posY * cellHeight;

            opDeleteButton.setX(vx - opDeleteButton.getMeasuredWidth() / 2);
            opDeleteButton.setY(vy - opDeleteButton.getMeasuredHeight() / 2);

            vy += ci.spanY * cellHeight;
            opResizeButton.setX(vx - opResizeButton.getMeasuredWidth() / 2);
            opResizeButton.setY(vy - opResizeButton.getMeasuredHeight() / 2);
        }
    }

    /**
     * When the dragged outline's top is more than a fifth of a cell above the parent scroll's
     * offset, a timer starts; once it has run for over a second (checked on each move), the parent
     * scrolls up by one cell and the timer restarts. Leaving that zone resets the timer.
     */
    private void autoScrollParent() {
        if (parentScrollView == null) return;

        long cur = System.currentTimeMillis();

        if (dragOutline.top < parentScrollView.getScrollY() - getCellWidth() / 5) {
            if (edgeScrollStartTime == -1) {
                edgeScrollStartTime = System.currentTimeMillis();
            } else {
                if (cur - edgeScrollStartTime > 1000) {
                    parentScrollView.scrollBy(0, -getCellWidth());
                    edgeScrollStartTime = -1;
                }
            }
        } else {
            edgeScrollStartTime = -1;
        }
    }

    /**
     * Picks the axis with the larger movement and then its sign. A tie goes to the horizontal
     * axis, and zero movement gives SWIPE_LEFT; e.g. dx 3, dy -5 gives SWIPE_UP.
     */
    private void computeSwipeDirection() {
        float dx = Math.abs(swipeDx);
        float dy = Math.abs(swipeDy);

        if (dy > dx) {
            if (swipeDy > 0) {
                swipeDirection = SWIPE_DOWN;
            } else {
                swipeDirection = SWIPE_UP;
            }
        } else {
            if (swipeDx > 0) {
                swipeDirection = SWIPE_RIGHT;
            } else {
                swipeDirection = SWIPE_LEFT;
            }
        }
    }

    /**
     * movedViews is cleared so the animation covers only this round. The snapshot is taken before
     * the dragged cell is moved to its target, so restoreCellTags(false) on failure also returns
     * the dragged cell to its committed position.
     */
    private void resolveConflicts() {
        log("start resolving conflict!");
        canPlace = false;
        movedViews.clear();

        saveCellTags();
        beginTentativeMove();

        collectConflicts();

        if (resolveByCollisionDirection()) {
            log("collision resolved by resolveByCollisionDirection");
            animateResolvedViews();
            return;
        }

        restoreCellTags(false);
    }

    /**
     * Collects every child other than the dragged one whose cells overlap the dragged cell's
     * current CellInfo, which is the tentative target when called after beginTentativeMove.
     */
    private void collectConflicts() {
        conflictingViews.clear();

        CellInfo draggedInfo = getCellInfo(draggedView);

        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c == draggedView) continue;

            CellInfo ci = getCellInfo(c);
            if (ci.overlaps(draggedInfo)) {
                conflictingViews.add(c);
                log("added a conflicting view info:" + draggedInfo);
            }
        }
    }

    /**
     * Resets only the views in conflictingViews from the snapshot; views pushed along by
     * tryShiftView that were not in conflict keep their shifted positions until a full
     * restoreCellTags.
     */
    private void restoreConflictTags() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);

            if (!conflictingViews.contains(c)) continue;

            CellInfo savedInfo = (CellInfo) savedCellInfos.get(i);
            c.setTag(savedInfo.copy());
        }
    }

    /**
     * Because conflicts are reset to the snapshot between tries, each dy is a total offset, not an
     * extra step. The first push that fails ends this direction without trying larger offsets.
     * Example: conflicts in rows 2 and 3 give offsets 1 to 3, and at dy 3 the row-2 view would go
     * above row 0 and fail.
     */
    private boolean tryResolveUp() {
        int maxY = getMaxConflictY();
        if (maxY == 0) return false;

        for (int dy = 1; dy <= maxY; dy++) {
            if (!shiftConflicts(0, -dy)) return false;
            if (isAreaFree(getCellInfo(draggedView))) {
                log("up succeeded , dy:" + dy);
                return true;
            }

            restoreConflictTags();
        }

        return false;
    }

    /**
     * The loop bound is re-read each pass, so rows added by tryShiftView during a push allow
     * further downward offsets.
     */
    private boolean tryResolveDown() {
        int minY = getMinConflictY();
        if (minY >= yCellCount - 1) return false;

        for (int dy = 1; dy < yCellCount - minY; dy++) {
            if (!shiftConflicts(0, dy)) return false;
            if (isAreaFree(getCellInfo(draggedView))) {
                log("down succeeded , dy:" + dy);
                return true;
            }

            restoreConflictTags();
        }

        return false;
    }

    /**
     * Leftward counterpart of tryResolveUp, trying offsets 1 up to the rightmost conflicting
     * column.
     */
    private boolean tryResolveLeft() {
        int maxX = getMaxConflictX();
        if (maxX == 0) return false;

        for (int dx = 1; dx <= maxX; dx++) {
            if (!shiftConflicts(-dx, 0)) return false;
            if (isAreaFree(getCellInfo(draggedView))) {
                log("left succeeded , dx:" + dx);
                return true;
            }

            restoreConflictTags();
        }

        return false;
    }

    /**
     * Rightward counterpart of tryResolveDown; the column count does not grow, so offsets stop
     * short of the right edge.
     */
    private boolean tryResolveRight() {
        int minX = getMinConflictX();
        if (minX >= xCellCount - 1) return false;

        for (int dx = 1; dx < xCellCount - minX; dx++) {
            if (!shiftConflicts(dx, 0)) return false;
            if (isAreaFree(getCellInfo(draggedView))) {
                log("right succeeded , dx:" + dx);
                return true;
            }

            restoreConflictTags();
        }

        return false;
    }

    /**
     * Tries the swipe direction first, then its opposite, then the other axis.
     * computeSwipeDirection sets one of the four directions on every path, so the switch always
     * returns from a case.
     */
    private boolean resolveByCollisionDirection() {
        computeSwipeDirection();

        switch (swipeDirection) {
            case SWIPE_DOWN:
                if (tryResolveDown()) return true;
                if (tryResolveUp()) return true;
                if (tryResolveLeft()) return true;
                if (tryResolveRight()) return true;

                return false;
            case SWIPE_UP:
                if (tryResolveUp()) return true;
                if (tryResolveDown()) return true;
                if (tryResolveLeft()) return true;
                if (tryResolveRight()) return true;

                return false;
            case SWIPE_LEFT:
                if (tryResolveLeft()) return true;
                if (tryResolveRight()) return true;
                if (tryResolveUp()) return true;
                if (tryResolveDown()) return true;

                return false;
            case SWIPE_RIGHT:
                if (tryResolveRight()) return true;
                if (tryResolveLeft()) return true;
                if (tryResolveUp()) return true;
                if (tryResolveDown()) return true;

                return false;
        }

        return false;
    }

    /**
     * Snapshots a copy of every child's CellInfo in child-index order, the layout that
     * restoreCellTags, restoreConflictTags and animateResolvedViews rely on.
     */
    private void saveCellTags() {
        savedCellInfos.clear();

        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            savedCellInfos.add(getCellInfo(c).copy());
        }
    }

    /**
     * Stashes the committed position and moves the dragged CellInfo to the snapped target cell;
     * each call should be matched by restoreDraggedCell before it is called again, or the stash is
     * overwritten with the tentative position.
     */
    private void beginTentativeMove() {
        CellInfo ci = getCellInfo(draggedView);
        savedCellX = ci.posX;
        savedCellY = ci.posY;

        int ddx = targetRect.left / cellWidth;
        int ddy = targetRect.top / cellHeight;

        ci.posX = ddx;
        ci.posY = ddy;
    }

    private void restoreDraggedCell() {
        CellInfo ci = getCellInfo(draggedView);
        ci.posX = savedCellX;
        ci.posY = savedCellY;
    }

    public void showGrid() {
        showGrid = true;
    }

    /**
     * Throws for a view without a CellInfo tag and otherwise always returns true. Unless editing
     * is disabled, an unlocked type-0 cell gets the long-click listener on itself, while a type-1
     * cell gets it on its inner view with id cv_added_devices, which must exist.
     */
    public boolean addCellView(View child) {
        CellInfo ci = getCellInfo(child);

        if (ci == null) {
            throw new RuntimeException("add view with no tag is not allowed!");
        }

        addView(child);
        log("onLayout child count , child count:" + getChildCount());

        if (!noEditing) {
            if (ci.cellType == 0) {
                if (!ci.locked) child.setOnLongClickListener(longClickListener);
            } else if (ci.cellType == 1) {
                View ads = child.findViewById(R.id.cv_added_devices);
                ads.setOnLongClickListener(longClickListener);
            }
        }

        return true;
    }

    /**
     * Treats cells as row-major slots and moves every cell after the removed one back by one slot;
     * e.g. with 3 columns, removing (2,0), which is index 2, moves the cell at (0,1), index 3, to
     * (2,0).
     */
    public void removeCellView(View child) {
        CellInfo childInfo = getCellInfo(child);
        int childLinearIndex = childInfo.getLinearIndex(xCellCount);

        for (int i = 0; i < getChildCount(); i++) {
            CellInfo ci = getCellInfo(getChildAt(i));

            int curLinearIndex = ci.getLinearIndex(xCellCount);

            if (curLinearIndex > childLinearIndex) {
                ci.setPositionFromIndex(xCellCount, curLinearIndex - 1);
            }
        }

        removeView(child);
    }

    /**
     * When the scroller finishes, the dragged cell is first snapped to its committed cell and then
     * moved one row up or down according to scrollDirection, adding a row if needed.
     * moveDraggedView then runs without the parent-scroll hint.
     */
    @Override
    public void computeScroll() {
        if (autoScrolling) {
            if (scroller.computeScrollOffset()) {
                scrollTo(0, scroller.getCurrY());
            } else {
                CellInfo ci = getCellInfo(draggedView);
                if (ci == null) {
                    autoScrolling = false;
                    return;
                }

                positionViewAtCell();

                if (scrollDirection == 1) {
                    ci.posY -= 1;
                } else if (scrollDirection == 2) {
                    ci.posY += 1;

                    if (ci.posY >= yCellCount) {
                        yCellCount = ci.posY + 1;
                    }
                }

                requestLayout();
                moveDraggedView(false);

                autoScrolling = false;
            }
        }
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public View getLastSelected() {
        return lastSelected;
    }

    public ScrollView getParentScrollView() {
        return parentScrollView;
    }

    public int getXcc() {
        return xCellCount;
    }

    public int getYcc() {
        return yCellCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showGrid) {
            paint.setColor(0x44000000);
            paint.setStrokeWidth(2f);

            // Rows are the child count divided by the column count, rounded up; e.g. 7 children in
            // 3 columns give 3 rows, so vertical lines are 3 cells tall and horizontal lines sit
            // at rows 1 and 2.
            int rowCount = (getChildCount() + xCellCount - 1) / xCellCount;

            for (int i = 1; i < xCellCount; i++) {
                int x = i * cellWidth;
                canvas.drawLine(x, 0, x, cellHeight * rowCount, paint);
            }

            for (int i = 1; i < rowCount; i++) {
                int y = i * cellHeight;
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
        }

        // Each edit draws the raw finger rectangle in the outline colour, then the snapped
        // rectangle in the valid or invalid colour.
        if (resizing) {
            paint.setColor(outlineColor);
            paint.setStrokeWidth(outlineStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(resizeRect, paint);
            if (resizeValid) {
                paint.setColor(validColor);
            } else {
                paint.setColor(invalidColor);
            }
            paint.setStrokeWidth(targetStrokeWidth);
            canvas.drawRect(snappedResizeRect, paint);
        }

        if (dragging) {
            paint.setColor(outlineColor);
            paint.setStrokeWidth(outlineStrokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(dragOutline, paint);
            if (canPlace) {
                paint.setColor(validColor);
            } else {
                paint.setColor(invalidColor);
            }
            paint.setStrokeWidth(targetStrokeWidth);
            canvas.drawRect(targetRect, paint);
        }
    }

    /**
     * In interceptAll mode every event is claimed and only the position and touch-down callback
     * are handled. Otherwise the down point is recorded, longPressedView and the scroller are
     * reset, and moves run handleMove before the tracker update, so the swipe delta seen there is
     * one event behind, unlike in onTouchEvent. Returning true once an edit or long press is
     * active sends the rest of the gesture to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptAll) {
            touchX = ev.getX();
            touchY = ev.getY();

            String act = "";

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    act = "ACTION_DOWN";

                    if (touchDownListener != null) {
                        touchDownListener.onTouchDown();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    act = "ACTION_MOVE";
                    break;
                case MotionEvent.ACTION_UP:
                    act = "ACTION_UP";
                    break;
                case MotionEvent.ACTION_CANCEL:
                    act = "ACTION_CANCEL";
                    break;
                default:
                    act = "" + ev.getAction();
                    break;
            }

            log("onInterceptTouchEvent action type:" + act + ",x:" + touchX + ",y:" + touchY + "ret : true");

            return true;
        } else {
            boolean consume = false;

            String act = "";

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    longPressedView = null;
                    act = "ACTION_DOWN";
                    scroller.forceFinished(true);

                    if (touchDownListener != null) {
                        touchDownListener.onTouchDown();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    act = "ACTION_MOVE";
                    touchX = ev.getX();
                    touchY = ev.getY();
                    handleMove();
                    dragTracker.update(ev);
                    break;
                case MotionEvent.ACTION_UP:
                    act = "ACTION_UP";
                    finishDrag();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    act = "ACTION_CANCEL";
                    finishDrag();
                    break;
                default:
                    act = "" + ev.getAction();
                    break;
            }

            if (dragging || resizing || longPressedView != null) {
                consume = true;
            }

            log("onInterceptTouchEvent action type:" + act + ",x:" + touchX + ",y:" + touchY + ", ret" + consume);
            return consume;
        }
    }

    /**
     * Children are placed at position times cell size with their measured size, so a child's
     * footprint is its span only when onMeasure sized it that way.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        log("onLayout changed:" + changed + ",l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
        log("onLayout child count:" + getChildCount());

        int w = r - l;

        if (cellWidth == -1 || cellHeight == -1) {
            cellWidth = w / getXcc();
            cellHeight = cellWidth;
        }

        for (int i = 0; i < getChildCount(); i++) {

            log("trying to lay child at index:" + i + ", x cell count:" + getXcc() + ", w:" + getMeasuredWidth() + ",h:" + getMeasuredHeight());

            View child = getChildAt(i);

            if (animatedView == child) continue;

            CellInfo ci = getCellInfo(child);

            if (ci == null) continue;

            // Operation handles have no cell of their own: they are centred on the top-right
            // (delete) or bottom-right (resize) corner of lastSelected and skipped when nothing is
            // selected.
            if (ci.cellType == CellInfo.TYPE_OPERATION) {
                log("op view layout!");
                if (lastSelected == null) {
                    continue;
                }

                CellInfo lastSelectedCi = getCellInfo(lastSelected);

                int vx = (lastSelectedCi.posX + lastSelectedCi.spanX) * cellWidth;
                log("op view layout! mw:" + child.getMeasuredWidth() + ", mh:" + child.getMeasuredHeight());
                log("op view layout! right:" + vx);

                if (child == opDeleteButton) {
                    int vy = lastSelectedCi.posY * cellHeight;
                    log("op view layout! top:" + vy);
                    child.layout(vx - child.getMeasuredWidth() / 2, vy - child.getMeasuredHeight() / 2,
                            vx + child.getMeasuredWidth() / 2, vy + child.getMeasuredHeight() / 2);
                } else if (child == opResizeButton) {
                    int vy = (lastSelectedCi.posY + lastSelectedCi.spanY) * cellHeight;
                    log("op view layout! bottom:" + vy);
                    child.layout(vx - child.getMeasuredWidth() / 2, vy - child.getMeasuredHeight() / 2,
                            vx + child.getMeasuredWidth() / 2, vy + child.getMeasuredHeight() / 2);

                }

                continue;
            }

            if (autoResize) {
                ci.posX = i % xCellCount;
                ci.posY = i / xCellCount;
                ci.spanX = 1;
                ci.spanY = 1;
            }

            int left = ci.posX * cellWidth;
            int top = ci.posY * cellHeight;
            int right = left + child.getMeasuredWidth();
            int bottom = top + child.getMeasuredHeight();

            // A locked cell is aligned to the bottom of its span; e.g. a 2-row span of 300 px
            // cells with a child measured 450 tall moves the child down by 600 − 450 = 150.
            if (ci.locked) {
                int deltaY = ci.spanY * cellHeight - child.getMeasuredHeight();
                top += deltaY;
                bottom += deltaY;
            }

            log("instance:" + child.hashCode() + " , gmw:" + child.getMeasuredWidth() + ", gmh:" + child.getMeasuredHeight());
            log("lay child at:l:" + left + ",t:" + top + "r:" + right + ",b:" + bottom + " ,,,CI:" + ci);

            child.layout(left, top, right, bottom);
        }
    }

    /**
     * The given sizes are forced to EXACTLY whatever the incoming mode was. Outside auto-resize,
     * operation handles are measured at two fifths of a cell, computed with integer division (300
     * → 120), and other children at span times cell size. The height grows to cover the lowest
     * occupied row, or minimumRows if larger, only when that exceeds the given height; e.g. cells
     * reaching row 7 with 300 px cells give 2100 over a given 1500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        log("Measuring: " + widthMeasureSpec + ", " + heightMeasureSpec + "tag:" + getTag());

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        log("onMeasure , w:" + w + ",h:" + h);

        if (autoResize) {
            log("doing auto resizing");

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            onMeasureAutoResize();
        } else {

            if (cellWidth == -1 || cellHeight == -1) {
                cellWidth = MeasureSpec.getSize(widthMeasureSpec) / getXcc();
                cellHeight = cellWidth;
            }

            int maxY = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                CellInfo ci = getCellInfo(child);

                if (ci.cellType == CellInfo.TYPE_OPERATION) {
                    int css = cellWidth / 5 * 2;
                    log("op view w:" + css);
                    int s = MeasureSpec.makeMeasureSpec(css, MeasureSpec.EXACTLY);
                    log("op view spec:" + String.format("%x", s));
                    measureChild(child, s, s);
                    continue;
                }

                if (ci.spanY + ci.posY > maxY) {
                    maxY = ci.spanY + ci.posY;
                }

                int cw = ci.spanX * cellWidth;
                int ch = ci.spanY * cellHeight;

                log("zxcv set child w:" + cw + ",h:" + ch + ", cw:" + cellWidth + ", ch:" + cellHeight);

                log("zxcv measuring child :" + ci);

                child.measure(
                        MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
            }

            log("zxcv max:" + maxY);

            if (maxY < minimumRows) maxY = minimumRows;
            int mh = cellHeight * maxY;

            if (mh > h) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mh, MeasureSpec.EXACTLY);
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            log("zxcv measure result : w:" + getMeasuredWidth() + ",h:" + getMeasuredHeight() + ",tag:" + getTag());
        }
    }

    /**
     * Always returns true so the gesture stays with this view. A long-pressed cell stops the
     * parent from intercepting, which keeps an enclosing scroll view from taking the drag. Here
     * the tracker updates before handleMove, so the swipe delta is the current event's movement.
     * The down point used for offsets is the one onInterceptTouchEvent recorded.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (interceptAll) {
            float x = event.getX();
            float y = event.getY();

            String actionDesc = "";

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    actionDesc = "ACTION_DOWN";
                    break;
                case MotionEvent.ACTION_MOVE:
                    actionDesc = "ACTION_MOVE";
                    break;
                case MotionEvent.ACTION_UP:
                    actionDesc = "ACTION_UP";
                    break;
                case MotionEvent.ACTION_CANCEL:
                    actionDesc = "ACTION_CANCEL";
                    break;
                default:
                    actionDesc = "" + event.getAction();
                    break;
            }

            log("onTouchEvent x:" + x + ",y:" + y + ",type:" + actionDesc);

            return true;
        }

        if (longPressedView != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        String act = "";

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                act = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                act = "ACTION_MOVE";
                touchX = event.getX();
                touchY = event.getY();

                dragTracker.update(event);

                handleMove();

                break;
            case MotionEvent.ACTION_UP:
                act = "ACTION_UP";
                finishDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                act = "ACTION_CANCEL";
                finishDrag();
                break;
            default:
                act = "" + event.getAction();
                break;
        }

        log("onTouchEvent action type:" + act);

        return true;
    }

    public void setAllInterception(boolean interceptAll) {
        this.interceptAll = interceptAll;
    }

    public void setCellMergeListener(CellMergeListener cellMergeListener) {
        this.cellMergeListener = cellMergeListener;
    }

    /**
     * Read on the next non-auto-resize measure as the least number of rows the height covers.
     */
    public void setMinimumRows(int minimumRows) {
        this.minimumRows = minimumRows;
    }

    /**
     * Affects long-click registration only for cells added after it is set; it also stops
     * handleMove from moving or resizing.
     */
    public void setNoEditing(boolean noEditing) {
        this.noEditing = noEditing;
    }

    public void setOnEditStartListener(EditStartListener editStartListener) {
        this.editStartListener = editStartListener;
    }

    public void setOnOpDeleteClickedListener(View.OnClickListener l) {
        this.opDeleteClickListener = l;
    }

    public void setOnTouchDownListener(TouchDownListener l) {
        this.touchDownListener = l;
    }

    public void setParentScrollView(ScrollView parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    /**
     * addCell is the dragged 1x1 cell and addTo is the cell it was dropped on.
     */
    public interface CellMergeListener {
        void onCellMerge(View addCell, View addTo);
    }

    public interface EditStartListener {
        void onEditStart();
    }

    public interface TouchDownListener {
        void onTouchDown();
    }

    /**
     * Position and span are in cells, with -1 meaning unset. The grid compares cellType with the
     * numbers 0, 1 and TYPE_OPERATION; kind is copied but not read by the grid.
     */
    public static class CellInfo {

        public static int TYPE_BLOCK = 1;
        public static int TYPE_OPERATION = 2;
        public static int TYPE_WIDGET = 3;
        public static int TYPE_FOLDER = 4;
        public static int TYPE_PLACEHOLDER = 5;
        public Object tag;
        public int cellType = 3;
        public boolean draggable = false;

        public int posX = -1;
        public int posY = -1;

        public int spanX = -1;
        public int spanY = -1;

        public CellInfo savedInfo = null;
        public boolean locked = false;

        public int kind = TYPE_BLOCK;

        public CellInfo(int cellType) {
            this.cellType = cellType;
        }

        public CellInfo(int posX, int posY, int spanX, int spanY, int cellType) {
            this.posX = posX;
            this.posY = posY;
            this.spanX = spanX;
            this.spanY = spanY;
            this.cellType = cellType;
        }

        /**
         * Row-major slot number; e.g. with 4 columns, (1,2) gives 2 × 4 + 1 = 9.
         */
        public int getLinearIndex(int xcc) {
            return posY * xcc + posX;
        }

        /**
         * Shallow: tag and savedInfo are shared with the copy, not duplicated.
         */
        public CellInfo copy() {
            CellInfo ci = new CellInfo(posX, posY, spanX, spanY, cellType);
            ci.draggable = this.draggable;
            ci.savedInfo = savedInfo;
            ci.tag = tag;
            ci.locked = locked;
            ci.kind = kind;
            return ci;
        }

        /**
         * Inverse of getLinearIndex; with 4 columns, index 9 gives (1,2).
         */
        public void setPositionFromIndex(int xcc, int i) {
            posX = i % xcc;
            posY = i / xcc;
        }

        /**
         * Treats cells as half-open rectangles, so cells that only share an edge do not overlap;
         * e.g. (0,0) span 2x1 against (2,0) span 1x1 fails the test 2 < 2.
         */
        public boolean overlaps(int otherX, int otherY, int otherSpanX, int otherSpanY) {
            int tlx1 = posX;
            int tly1 = posY;
            int brx1 = posX + spanX;
            int bry1 = posY + spanY;

            int tlx2 = otherX;
            int tly2 = otherY;
            int brx2 = otherX + otherSpanX;
            int bry2 = otherY + otherSpanY;

            return brx2 > tlx1 && tlx2 < brx1 && tly2 < bry1 && bry2 > tly1;
        }

        public boolean overlaps(CellInfo other) {
            return overlaps(other.posX, other.posY, other.spanX, other.spanY);
        }

        /**
         * Returns copy() instead of calling super.clone(), so it works without the class
         * implementing Cloneable.
         */
        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public String toString() {
            String s = "";

            s += "posX:" + posX;
            s += ",posY:" + posY;
            s += ",spanX:" + spanX;
            s += ",spanY:" + spanY;
            s += ",cellType:" + cellType;
            s += ",tag:" + tag;

            return s;
        }
    }

    /**
     * Keeps the last two pointer samples, and the deltas are the movement between the last two
     * update calls. It is never reset between gestures, and the first update measures from the -1
     * start value; e.g. a first sample at x 200 gives a delta of 201.
     */
    private static class DragTracker {
        public float prevX = -1;
        public float prevY = -1;
        public float curX = -1;
        public float curY = -1;

        public float getDeltaX() {
            return curX - prevX;
        }

        public void update(MotionEvent ev) {
            prevX = curX;
            prevY = curY;

            curX = ev.getX();
            curY = ev.getY();
        }

        public float getDeltaY() {
            return curY - prevY;
        }
    }
}
