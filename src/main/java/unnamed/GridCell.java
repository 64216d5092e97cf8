/*
 * A cell of the sliding puzzle grid, placed by column and row on its board. Its tile type sets
 * which of four sides are open (0 up, 1 down, 2 left, 3 right). selectNeighbor picks an exit side
 * other than the one the cell was entered by and asks the cell beyond it (or the board's target
 * piece, when the position is off the grid) to connect. That cell accepts only through its facing
 * open side, records it as its entry side and becomes selected. Calling selectNeighbor on each
 * returned cell therefore traces a path until it returns null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GridCell {

    private int column, row;
    private boolean selected, openUp, openDown, openLeft, openRight;
    /**
     * Side (0 up, 1 down, 2 left, 3 right) the path came in through; -1 until tryConnect succeeds.
     */
    private int entrySide;
    /**
     * Types 1 to 6 are drawn from the header image in 28-pixel frames; 7 and 8 are the special and
     * plain cells, drawn from the tile image in 26-pixel frames.
     */
    private int tileType;
    private final SlidingPuzzleCanvas board;

    /**
     * Types 1 to 6 use column (tileType - 1) * 28, with row 0 when selected and row 28 otherwise;
     * for example an unselected type 3 is copied from x 56, y 28. Type 7 draws the same frame
     * whether selected or not.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.tileType == 7) {
            ResourceUtil.drawImageClipped(g, SlidingPuzzleCanvas.getTileImage(this.board), x, y, 0, 26, 26, 26);
        } else if (this.tileType == 8) {
            if (!this.selected) {
                ResourceUtil.drawImageClipped(g, SlidingPuzzleCanvas.getTileImage(this.board), x, y, 0, 0, 26, 26);
            } else {
                // A selected plain cell uses the 26x26 frame of type 7, mirrored horizontally.
                ResourceUtil.drawRegionOrImage(g, SlidingPuzzleCanvas.getTileImage(this.board), 0, 26, 26, 26, Sprite.TRANS_MIRROR, x, y, 0);
            }
        } else if (this.selected) {
            ResourceUtil.drawImageClipped(g, SlidingPuzzleCanvas.getHeaderImage(this.board), x, y, (this.tileType - 1) * 28, 0, 28, 28);
        } else {
            ResourceUtil.drawImageClipped(g, SlidingPuzzleCanvas.getHeaderImage(this.board), x, y, (this.tileType - 1) * 28, 28, 28, 28);
        }
    }

    /**
     * Entry succeeds only through an open side, which is stored in entrySide so pickDirection
     * leaves by another side.
     */
    private boolean tryConnect(int dir) {
        if (dir == 0 && this.openUp) { this.entrySide = 0; return true; }
        if (dir == 1 && this.openDown) { this.entrySide = 1; return true; }
        if (dir == 2 && this.openLeft) { this.entrySide = 2; return true; }
        if (dir == 3 && this.openRight) { this.entrySide = 3; return true; }
        return false;
    }

    /**
     * Both kinds open left and right only. The special cell starts with entry side 2, so it first picks
     * 3; the other picks 2.
     */
    public GridCell(SlidingPuzzleCanvas board, boolean special, int column, int row) {
        this.board = board;
        this.entrySide = -1;
        if (special) {
            this.entrySide = 2;
            this.openLeft = true;
            this.openRight = true;
            this.tileType = 7;
        } else {
            this.openLeft = true;
            this.openRight = true;
            this.tileType = 8;
        }
        this.column = column;
        this.row = row;
    }

    /**
     * Open sides by type: 1 down and left, 2 up and down, 3 right and down, 4 right and up, 5 up
     * and left, 6 left and right; any other type has none. The index is row-major: with 4 columns,
     * index 9 gives column 1, row 2.
     */
    public GridCell(SlidingPuzzleCanvas board, int tileType, int index) {
        this.board = board;
        this.entrySide = -1;
        this.tileType = tileType;
        switch (tileType) {
            case 1: this.openDown = true; this.openLeft = true; break;
            case 2: this.openDown = true; this.openUp = true; break;
            case 3: this.openRight = true; this.openDown = true; break;
            case 4: this.openRight = true; this.openUp = true; break;
            case 5: this.openUp = true; this.openLeft = true; break;
            case 6: this.openRight = true; this.openLeft = true; break;
        }
        this.column = index % SlidingPuzzleCanvas.getColumns(board);
        this.row = index / SlidingPuzzleCanvas.getColumns(board);
    }

    /**
     * Uses the same row-major mapping as the constructor, so neighbor looks up the right cells
     * after a piece moves.
     */
    public final void setIndex(int index) {
        this.column = index % SlidingPuzzleCanvas.getColumns(this.board);
        this.row = index / SlidingPuzzleCanvas.getColumns(this.board);
    }

    /**
     * Returns the first open side, checked in the order up, down, left, that is not the entry
     * side, and otherwise 3 without checking openRight. Example: a type 1 cell entered from below
     * (entrySide 1) returns 2.
     */
    private int pickDirection() {
        if (this.openUp && this.entrySide != 0) return 0;
        if (this.openDown && this.entrySide != 1) return 1;
        if (this.openLeft && this.entrySide != 2) return 2;
        return 3;
    }

    private GridCell neighbor(int dir) {
        int col = this.column;
        int row = this.row;
        switch (dir) {
            case 0: row = this.row - 1;
                break;
            case 1: row = this.row + 1;
                break;
            case 2: col = this.column - 1;
                break;
            case 3: col = this.column + 1;
        }
        // Off the grid, only the target piece's own position can match, and it is returned without
        // tryConnect, so its entry side is not changed.
        if (col < 0 || row >= SlidingPuzzleCanvas.getRows(this.board) || col >= SlidingPuzzleCanvas.getColumns(this.board) || row < 0) {
            return SlidingPuzzleCanvas.getTargetPiece(this.board).column == col && SlidingPuzzleCanvas.getTargetPiece(this.board).row == row ? SlidingPuzzleCanvas.getTargetPiece(this.board) : null;
        }
        // A row-major index past the end of the cells array, or an empty slot, ends the path.
        if (SlidingPuzzleCanvas.getColumns(this.board) * row + col >= SlidingPuzzleCanvas.getCells(this.board).length || SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col] == null) {
            return null;
        }
        // The neighbor must be open on the facing side: moving up needs its down side, moving left
        // needs its right side, and so on. tryConnect also records that side as its entry side.
        switch (dir) {
            case 0: {
                if (!SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col].tryConnect(1)) break;
                return SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col];
            }
            case 1: {
                if (!SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col].tryConnect(0)) break;
                return SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col];
            }
            case 2: {
                if (!SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col].tryConnect(3)) break;
                return SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col];
            }
            case 3: {
                if (!SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col].tryConnect(2)) break;
                return SlidingPuzzleCanvas.getCells(this.board)[SlidingPuzzleCanvas.getColumns(this.board) * row + col];
            }
        }
        return null;
    }

    /**
     * Marks only the returned cell as selected, and leaves this cell's own flag unchanged; the
     * result is null when there is no connection.
     */
    public final GridCell selectNeighbor() {
        GridCell result = this.neighbor(this.pickDirection());
        if (result != null) {
            result.selected = true;
        }
        return result;
    }

    public static int getColumn(GridCell cell) {
        return cell.column;
    }

    public static int getRow(GridCell cell) {
        return cell.row;
    }

    /**
     * Returns the value it stores, so a call can be used inside an expression.
     */
    public static boolean setSelected(GridCell cell, boolean value) {
        cell.selected = value;
        return value;
    }
}
