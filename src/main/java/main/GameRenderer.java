/*
 * Paints the game's screens onto a MIDP Graphics: the splash logo, menu backgrounds, the
 * high-score table, the name-entry screen, and the puzzle board with its frame, exits, move
 * counter and pieces. Board painting is incremental. paintGame repaints the frame, bar and grid
 * only when their flags are cleared, then drawDirtyCells repaints just the cells queued with
 * markDirty. Each queued cell goes through drawCell, which erases the cells a piece covered with
 * the background tile, draws the piece frame, and repaints nearby pieces through redrawCell and
 * itself. Pieces that are still moving are carried to the next frame through the pending list.
 * Board offsets and tile size come from frame sizes in the blockers sheet, which drawBackground
 * loads on first use; the board methods read it without a null check, so it must be loaded before
 * they run.
 */
package main;

import common.Display;
import common.GameCore;
import common.Sprite;

import javax.microedition.lcdui.Graphics;

public final class GameRenderer {

    /**
     * Supplies line spacing, softkey positions, and the title font and position used by the
     * high-score screen.
     */
    private GameCore core;
    /**
     * Level state read by every board method: cell grid, piece list, exits, targets, score and
     * move counts. paintGame does nothing while it is null.
     */
    private GameData data;
    /**
     * Read for the current screen state, which drawClippedArea uses to pick a background, and for
     * the score table and the name-entry letters.
     */
    GameController controller;

    /**
     * Splash logo, loaded by paintSplash on first use.
     */
    public Sprite logo;

    /**
     * Sprite sheet holding the frame borders, the board background tile (frame 16), piece frames
     * and markers; its frame sizes also define the board's offset and tile size. Loaded by
     * drawBackground and dropped by reset.
     */
    public Sprite blockers;

    /**
     * Dark menu background shared by the score, name-entry and plain screens, loaded on first use
     * by whichever of them runs first.
     */
    public Sprite menuBackground;
    /**
     * Background that drawClippedArea restores under erased cells in controller state 33.
     */
    private Sprite overlay;

    /**
     * Light menu background used by paintBackground and by drawClippedArea outside the board
     * states.
     */
    public Sprite menuBackgroundLight;

    /**
     * tilesDrawn, blockersDrawn and bottomDrawn tell paintGame which static layers are already on
     * screen; a false flag makes the next paintGame repaint that layer and set the flag again.
     */
    public boolean tilesDrawn;
    public boolean blockersDrawn;

    public boolean bottomDrawn;

    /**
     * Set to 1 by drawCell when a top-row piece moves, so the next drawBackground repaints only
     * the top border strip and exit markers instead of the whole frame; drawBackground sets it
     * back to 0.
     */
    public int blockerRedrawPending;

    // Cleared when the whole game screen must be painted again; paintGame sets it once done.
    public boolean backgroundCached;
    public boolean paused;
    public boolean animating;
    public int frame;
    public int levelTimer;

    
    /**
     * Cells to repaint in the next drawDirtyCells, each packed as (col << 8) | row, so the row
     * must fit in 8 bits; col 3, row 5 is stored as 773. Entries are not deduplicated.
     */
    public short[] dirtyTiles;
    public int dirtyCount;

    /**
     * Cells collected during drawDirtyCells, without duplicates, whose pieces are still moving;
     * they become the dirty list for the next frame.
     */
    public short[] pendingTiles;
    public int pendingCount;

    /**
     * Origin column of the piece drawCell is drawing. drawCell saves the previous value on entry
     * and hands it to redrawCell, so a neighbour redraw can skip the piece that led to it.
     */
    private int lastCol;

    /**
     * Origin row paired with lastCol.
     */
    private int lastRow;

    /**
     * Stores the shared objects, seeds Display's random source from the clock and allocates both
     * queues. Sprites stay null until a paint method loads them.
     */
    public GameRenderer(GameController controllerArg, GameCore coreArg, GameData dataArg) {
        this.data = dataArg;
        this.controller = controllerArg;
        this.core = coreArg;

        // Initialize random seed
        Display.setRandomSeed((int) System.currentTimeMillis());

        // Initialize image references (lazy-loaded)
        logo = null;
        blockers = null;
        overlay = null;
        menuBackground = null;

        tilesDrawn = false;
        blockersDrawn = false;
        bottomDrawn = false;

        // Fixed capacities: queuing more than 256 dirty or 128 pending cells before they are
        // drained throws ArrayIndexOutOfBoundsException.
        dirtyTiles = new short[256];
        dirtyCount = 0;
        pendingTiles = new short[128];
        pendingCount = 0;
    }

    /**
     * Loads the blockers sheet, then calls freeResource with the same name.
     */
    private final void loadBlockers() {
        blockers = Display.loadSpriteSheet("sprites_blockers");
        Display.freeResource("sprites_blockers");
    }

    public final void paintSplash(Graphics g) {
        clearScreen(g);
        if (logo == null) {
            logo = new Sprite("gflogo.png", 0);
        }
        // Centres the logo; on a 176-pixel-wide screen with a 100-pixel logo, x is 88 - 50 = 38.
        logo.draw(g, (Display.width >> 1) - (logo.getWidth() >> 1), (Display.height >> 1) - (logo.getHeight() >> 1));
    }

    /**
     * Empties both cell queues and drops every cached sprite except the logo, so each one is
     * loaded again on next use; blockers is reloaded only by drawBackground.
     */
    public final void reset() {
        dirtyCount = 0;
        pendingCount = 0;
        menuBackground = null;
        menuBackgroundLight = null;
        blockers = null;
        overlay = null;
    }

    /**
     * Resets the clip to the whole screen before filling, so a clip left on one cell by
     * drawClippedArea cannot limit the black fill.
     */
    public final void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, Display.width, Display.height);
        g.fillRect(0, 0, Display.width, Display.height);
    }

    /**
     * Paints one frame of the board screen, back to front: frame and exits, bar, grid, then the
     * counter and the queued cells, so pieces land on top of a grid drawn in the same call.
     */
    public final void paintGame(Graphics g) {
        if (data == null) {
            return;
        }

        // Full-screen clip first, because drawClippedArea leaves the clip on a single cell.
        g.setClip(0, 0, Display.width, Display.height);

        // A cleared backgroundCached forces all three static layers to be repainted in this call.
        if (!backgroundCached) {
            blockersDrawn = bottomDrawn = tilesDrawn = false;
            backgroundCached = true;
        }
        // blockersDrawn is also cleared by drawCell when a top-row piece moves; with
        // blockerRedrawPending at 1, drawBackground then repaints only the top strip.
        if (!blockersDrawn) {
            drawBackground(g);
            blockersDrawn = true;
        }
        if (!bottomDrawn) {
            drawBottomBar(g);
            bottomDrawn = true;
        }
        // drawBoardBase draws the grid and queues every piece's origin cell, so all pieces are
        // repainted by the drawDirtyCells call below.
        if (!tilesDrawn) {
            drawBoardBase(g);
            tilesDrawn = true;
        }

        drawCountdown(g);

        // Runs last so pieces, including moving ones, are painted over everything drawn above.
        drawDirtyCells(g);
    }

    /**
     * Repaints a cell for drawCell, but skips it when it belongs to the piece whose origin is
     * (originX, originY). drawCell passes the origin of the piece that triggered its own drawing,
     * so if piece A's draw repaints piece B, B's draw does not repaint A. Empty cells are always
     * repainted. lastCol and lastRow are restored afterwards because the nested drawCell
     * overwrites them.
     */
    private final void redrawCell(Graphics g, int col, int row, int originX, int originY) {
        int savedLastCol = lastCol;
        int savedLastRow = lastRow;

        int tileIndex = data.indexOf(data.board.cells[col][row]);

        if (tileIndex != -1) {
            if (data.pieces[tileIndex].col != originX || data.pieces[tileIndex].row != originY) {
                drawCell(g, col, row, false);
            }
        } else {
            drawCell(g, col, row, false);
        }

        lastCol = savedLastCol;
        lastRow = savedLastRow;
    }

    /**
     * Repaints one board cell. It returns false only when the cell holds a piece whose state is
     * nonzero, which tells drawDirtyCells to queue it again. For a piece, it erases the cells the
     * piece covered, draws the piece frame at its grid cell or, while moving, at pixelX/pixelY,
     * then repaints neighbours the erase or the frame may overlap. An empty cell, or one whose
     * piece has type 16, just gets its background tile back.
     */
    private final boolean drawCell(Graphics g, int col, int row, boolean isTranslated) {
        // Board origin inside the frame: the left border width (frame 7) and the top strips
        // (frames 5 and 0), less two pixels after the decrement below. The tile size is that of
        // background frame 16.
        int offsetX = blockers.getFrame(7).width;
        int offsetY = blockers.getFrame(5).height + blockers.getFrame(0).height - 1;
        int tileW = blockers.getFrame(16).width;
        int tileH = blockers.getFrame(16).height;
        offsetY--;

        // indexOf gives -1 when the cell's object is not in the piece list.
        int gridIndex = data.indexOf(data.board.cells[col][row]);

        if (gridIndex != -1 && data.pieces[gridIndex].type != 16) {
            int originX;
            int originY;
            int tileSize;
            int accentX;
            int accentY;
            int tileFrame;
            boolean isEdgeTile;

            // Only the top-level call from drawDirtyCells translates; nested calls inherit the
            // translation. It also sets lastCol and lastRow to -1, so the origin skipped by this
            // call's neighbour redraws matches no board cell.
            if (isTranslated) {
                lastCol = -1;
                lastRow = -1;
                g.translate(offsetX, offsetY);
            }

            int savedLastCol = lastCol;
            int savedLastRow = lastRow;

            originX = data.pieces[gridIndex].col;
            originY = data.pieces[gridIndex].row;
            lastCol = originX;
            lastRow = originY;

            // Bit 0 of type marks a horizontal piece. span is the number of cells along the piece
            // for lengths 2 and 3; longer pieces use span 2 and are also handled one column to the
            // right (originX + 1) in the erases below.
            boolean isHorizontal = (data.pieces[gridIndex].type & 1) == 1;
            tileSize = data.pieces[gridIndex].length;
            int span = tileSize > 3 ? 2 : tileSize;

            // The accent cells are the row just below the piece frame, repainted after the frame
            // is drawn. A horizontal length-2 piece at (4, 1) in state 0 gives accent cells (4, 2)
            // and (5, 2); in state 4 the run starts at (3, 2) and is three cells long. A vertical
            // piece has a single accent cell below its last cell, one or two rows further down in
            // state 2.
            accentX = originX;
            accentY = originY;

            int horizontalTiles = isHorizontal ? span : 1;

            if (isHorizontal) {
                if (tileSize > 3) {
                    accentY += 2;
                } else {
                    accentY++;
                }

                if (data.pieces[gridIndex].state == 4) {
                    accentX--;
                    horizontalTiles++;
                } else if (data.pieces[gridIndex].state == 5) {
                    horizontalTiles++;
                }
            } else {
                accentY += span;
                if (data.pieces[gridIndex].state == 2) {
                    accentY += tileSize > 3 ? 2 : 1;
                }
            }

            // Long pieces use frame 46, or 44/45 when bit 2 of type is set, with 45 when the
            // piece's origin equals that of targets[1]. Shorter pieces use type + 10, which a
            // bit-2 piece may replace with a target frame chosen by length and orientation bit; a
            // horizontal length-3 piece on targets[1] gets 49 + 1 = 50.
            if (data.pieces[gridIndex].length > 3) {
                if ((data.pieces[gridIndex].type & 4) != 0) {
                    if (data.targetCount > 1) {
                        if (data.targets[1].col == data.pieces[gridIndex].col && data.targets[1].row == data.pieces[gridIndex].row) {
                            tileFrame = 45;
                        } else {
                            tileFrame = 44;
                        }
                    } else {
                        tileFrame = 44;
                    }
                } else {
                    tileFrame = 46;
                }
            } else {
                tileFrame = data.pieces[gridIndex].type + 10;
                if ((data.pieces[gridIndex].type & 4) != 0) {
                    if (data.targetCount > 1) {
                        if (data.targets[1].col == data.pieces[gridIndex].col && data.targets[1].row == data.pieces[gridIndex].row) {
                            if (tileSize == 3) {
                                tileFrame = 49 + (data.pieces[gridIndex].type & 1);
                            } else {
                                tileFrame = 30 + (data.pieces[gridIndex].type & 1);
                            }
                        } else {
                            if (tileSize == 3) {
                                tileFrame = 47 + (data.pieces[gridIndex].type & 1);
                            }
                        }
                    } else {
                        if (data.pieces[gridIndex].length == 3) {
                            tileFrame = 49 + (data.pieces[gridIndex].type & 1);
                        } else {
                            tileFrame = 30 + (data.pieces[gridIndex].type & 1);
                        }
                    }
                }
            }

            // State 0 means the piece rests on its grid cells; any other state is treated as
            // moving.
            if (data.pieces[gridIndex].state != 0) {
                isEdgeTile = true;
            } else {
                isEdgeTile = false;
            }

            // At rest: erase the origin and far-end cells. A horizontal length-3 piece at (2, 4)
            // clears columns 2, 4 and then 3 of row 4.
            if (!isEdgeTile) {
                drawClippedArea(g, originX * tileW, originY * tileH, tileW, tileH);

                if ((data.pieces[gridIndex].type & 1) != 0) {
                    drawClippedArea(g, (originX + span - 1) * tileW, originY * tileH, tileW, tileH);
                    if (span == 3) {
                        drawClippedArea(g, (originX + 1) * tileW, originY * tileH, tileW, tileH);
                    }
                } else {
                    drawClippedArea(g, originX * tileW, (originY + span - 1) * tileH, tileW, tileH);
                }
            } else if (data.pieces[gridIndex].state != 4 && data.pieces[gridIndex].state != 5) {
                if (data.pieces[gridIndex].state == 3) {
                    drawClippedArea(g, originX * tileW, (originY + span - 1) * tileH, tileW, tileH);
                    if (tileSize > 3) {
                        drawClippedArea(g, (originX + 1) * tileW, (originY + span - 1) * tileH, tileW, tileH);
                    }
                } else {
                    drawClippedArea(g, originX * tileW, originY * tileH, tileW, tileH);
                    if (tileSize > 3) {
                        drawClippedArea(g, (originX + 1) * tileW, originY * tileH, tileW, tileH);
                    }
                    if (originY >= 1) {
                        drawClippedArea(g, originX * tileW, (originY - 1) * tileH, tileW, tileH);
                        if (tileSize > 3) {
                            drawClippedArea(g, (originX + 1) * tileW, (originY - 1) * tileH, tileW, tileH);
                        }
                        redrawCell(g, originX, originY - 1, savedLastCol, savedLastRow);
                        if (tileSize > 3) {
                            redrawCell(g, originX + 1, originY - 1, savedLastCol, savedLastRow);
                        }
                    } else {
                        // Makes the next paintGame call drawBackground with blockerRedrawPending
                        // set, which repaints only the top border strip and the exit markers.
                        blockersDrawn = false;
                        blockerRedrawPending = 1;
                    }
                }
            } else {
                // States 4 and 5: the cells above each column of the piece are repainted. State 5
                // then erases the origin column and state 4 the far-end column, including the cell
                // above when it is empty (type 16) and, for long pieces, the cell below.
                if (originY >= 1) {
                    for (int c = originX; c < originX + span; c++) {
                        redrawCell(g, c, originY - 1, savedLastCol, savedLastRow);
                    }
                } else {
                    blockersDrawn = false;
                    blockerRedrawPending = 1;
                }

                if (data.pieces[gridIndex].state == 5) {
                    drawClippedArea(g, originX * tileW, originY * tileH, tileW, tileH);
                    if (originY > 0) {
                        if (data.board.cells[originX][originY - 1].type == 16) {
                            drawClippedArea(g, originX * tileW, (originY - 1) * tileH, tileW, tileH);
                        }
                    }
                    if (tileSize > 3) {
                        drawClippedArea(g, originX * tileW, (originY + 1) * tileH, tileW, tileH);
                    }
                } else if (data.pieces[gridIndex].state == 4) {
                    drawClippedArea(g, (originX + span - 1) * tileW, originY * tileH, tileW, tileH);
                    if (originY > 0) {
                        if (data.board.cells[originX + span - 1][originY - 1].type == 16) {
                            drawClippedArea(g, (originX + span - 1) * tileW, (originY - 1) * tileH, tileW, tileH);
                        }
                    }
                    if (tileSize > 3) {
                        drawClippedArea(g, (originX + span - 1) * tileW, (originY + 1) * tileH, tileW, tileH);
                    }
                }
            }

            if (tileFrame != -1) {
                // Pieces at rest are drawn at their grid cell with y one tile lower, like the grid
                // tiles in drawGridLines; moving pieces use their pixel position.
                if (!isEdgeTile) {
                    blockers.drawFrame(g, originX * tileW, (originY + 1) * tileH, tileFrame, true);
                } else {
                    blockers.drawFrame(g, data.pieces[gridIndex].pixelX, data.pieces[gridIndex].pixelY, tileFrame, true);
                }

                // Drawn after the piece frame so the selection marker sits on top.
                if (gridIndex == data.selectedPiece) {
                    drawTileMarker(g, data.selectedPiece);
                }

                // Repaints pieces in the accent cells. The origin that was current before this
                // piece is passed on, so the piece that triggered this call is not drawn again.
                if (data.board.contains(accentX, accentY)) {
                    for (int cellX = accentX; cellX < accentX + horizontalTiles; cellX++) {
                        if (data.board.cells[cellX][accentY].type != 16) {
                            redrawCell(g, cellX, accentY, savedLastCol, savedLastRow);
                        }
                    }

                    // A long piece moving in state 2 may also overlap the long piece up and to the
                    // right and the cells in row topY + 3, so those are drawn directly through
                    // drawCell; cells of this piece itself are excluded.
                    if (tileSize > 3 && isEdgeTile && data.pieces[gridIndex].state == 2) {
                        short topX = data.pieces[gridIndex].col;
                        short topY = data.pieces[gridIndex].row;

                        if (data.board.contains(topX + 1, topY - 1) && data.board.cells[topX + 1][topY - 1].length > 3) {
                            drawCell(g, topX + 1, topY - 1, false);
                        }

                        if (data.board.contains(topX, topY + 3) && data.board.cells[topX][topY + 3].type != 16
                                && data.board.cells[topX][topY + 3] != data.pieces[gridIndex]) {
                            drawCell(g, topX, topY + 3, false);
                        }

                        if (data.board.contains(topX + 1, topY + 3) && data.board.cells[topX + 1][topY + 3].type != 16
                                && data.board.cells[topX + 1][topY + 3] != data.pieces[gridIndex]) {
                            drawCell(g, topX + 1, topY + 3, false);
                        }
                    }
                }
            }

            // Undoes the translation so drawDirtyCells continues in untranslated coordinates.
            if (isTranslated) {
                g.translate(-offsetX, -offsetY);
            }

            return isEdgeTile == false;
        }

        // Empty cell: switch to absolute coordinates whatever translation the caller left, then
        // restore the background tile using the board offsets. With offsetX 8 and tileW 16, col 2
        // is cleared at x = 8 + 32 = 40.
        int previousTranslateX = g.getTranslateX();
        int previousTranslateY = g.getTranslateY();
        g.translate(-previousTranslateX, -previousTranslateY);
        drawClippedArea(g, offsetX + col * tileW, offsetY + row * tileH, tileW, tileH);
        g.translate(previousTranslateX, previousTranslateY);

        return true;
    }

    /**
     * Draws the empty grid and queues each piece's origin cell, so drawDirtyCells repaints every
     * piece onto it.
     */
    private final void drawBoardBase(Graphics g) {
        drawGridLines(g);
        for (int i = 0; i < data.pieceCount; i++) {
            markDirty(data.pieces[i].col, data.pieces[i].row);
        }
    }

    /**
     * Fills each board cell with background frame 16 inside a translation by the board offsets; y
     * is passed as (row + 1) * tileH, the same one-tile shift drawClippedArea applies with originY
     * + height.
     */
    private final void drawGridLines(Graphics g) {
        int offsetX = blockers.getFrame(7).width;
        int offsetY = blockers.getFrame(5).height + blockers.getFrame(0).height - 1;
        int tileW = blockers.getFrame(16).width;
        int tileH = blockers.getFrame(16).height;
        offsetY--;

        g.translate(offsetX, offsetY);
        for (int col = 0; col < data.board.width; col++) {
            for (int row = 0; row < data.board.height; row++) {
                blockers.drawFrame(g, col * tileW, (row + 1) * tileH, 16, true);
            }
        }
        g.translate(-offsetX, -offsetY);
    }

    /**
     * Queues each top-row piece as pending. drawDirtyCells calls this when the top border is due
     * for repaint, so those pieces are drawn again on the next frame, after the border strip.
     */
    private final void drawTopRowMarkers(Graphics g) {
        for (int i = 0; i < data.pieceCount; i++) {
            if (data.pieces[i].row == 0) {
                markPending(data.pieces[i].col, data.pieces[i].row);
            }
        }
    }

    /**
     * Drains the dirty queue. Each cell is drawn through drawCell, and cells whose piece is still
     * moving are collected in pendingTiles, which then replace the dirty list so they are
     * repainted on the next call. Afterwards every board cell in state 2 is drawn at its pixel
     * position.
     */
    private final void drawDirtyCells(Graphics g) {
        int total = data.board.width * data.board.height;
        boolean[] markedCells = new boolean[total];
        // pendingTiles is rebuilt from empty on each call.
        pendingCount = 0;

        for (int i = 0; i < dirtyCount; i++) {
            short packedDirty = dirtyTiles[i];
            // Unpacks a value stored by markDirty: 773 gives col 3 and row 5.
            int col = packedDirty >> 8;
            int row = packedDirty & 255;
            if (!drawCell(g, col, row, true)) {
                if (!blockersDrawn) {
                    drawTopRowMarkers(g);
                }
                markPending(col, row);
            }
        }

        // The dirty list becomes a copy of the pending list, so moving pieces are repainted each
        // frame until their state returns to 0.
        dirtyCount = 0;
        for (int i = 0; i < pendingCount; i++) {
            dirtyTiles[i] = pendingTiles[i];
            dirtyCount++;
        }

        for (int i = 0; i < total; i++) {
            if (markedCells[i]) {
                markDirty(i % data.board.width, i / data.board.width);
            }
        }

        // Moving pieces are drawn in a translation by the left border width and frame 6's height.
        int offsetX = blockers.getFrame(7).width;
        int offsetY = blockers.getFrame(6).height;
        g.translate(offsetX, offsetY);
        
        int frame;

        for (int col = 0; col < data.board.width; col++) {
            for (int row = 0; row < data.board.height; row++) {
                // Frame for a state-2 cell: 31 for type 6; 32 when the cell has a marker and is
                // the current hint move's cell; otherwise type + 10, as in drawCell.
                if (data.board.cells[col][row].state == 2) {
                    if (data.board.cells[col][row].type == 6) {
                        frame = 31;
                    } else if (data.board.cells[col][row].marker > 0 && data.hintCount > 0 && data.hintMoves[data.hintIndex][0] == col && data.hintMoves[data.hintIndex][1] == row) {
                        frame = 32;
                    } else {
                        frame = 10 + data.board.cells[col][row].type;
                    }
                    blockers.drawFrame(g, data.board.cells[col][row].pixelX, data.board.cells[col][row].pixelY, frame, true);
                }
            }
        }

        g.translate(-offsetX, -offsetY);
    }

    /**
     * Adds a cell to the pending list once; a repeated col and row is ignored.
     */
    public final void markPending(int col, int row) {
        if (!containsTile(pendingTiles, pendingCount, col, row)) {
            pendingTiles[pendingCount] = (short) ((col << 8) | row);
            pendingCount++;
        }
    }

    /**
     * Appends without a duplicate check, so one cell can be drawn several times in a single
     * drawDirtyCells pass.
     */
    public final void markDirty(int col, int row) {
        dirtyTiles[dirtyCount] = (short) ((col << 8) | row);
        dirtyCount++;
    }

    /**
     * Linear search comparing the unpacked column and row of the first count entries.
     */
    private final boolean containsTile(short[] tiles, int count, int col, int row) {
        for (int i = 0; i < count; i++) {
            if ((tiles[i] >> 8) == (short) col && (tiles[i] & 255) == (short) row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the selection marker for a piece in absolute coordinates and restores the caller's
     * translation at the end. Frames come in runs of four starting at 21, or 36 with
     * compactMarkers, plus 4 for horizontal pieces.
     */
    private final void drawTileMarker(Graphics g, int tileIndex) {
        int previousX = g.getTranslateX();
        int previousY = g.getTranslateY();
        g.translate(-previousX, -previousY);

        int offsetX = blockers.getFrame(7).width;
        int offsetY = blockers.getFrame(5).height + blockers.getFrame(0).height;
        int tileW = blockers.getFrame(16).width;
        int tileH = blockers.getFrame(16).height;

        int markerFrame = (data.compactMarkers ? 36 : 21) + 4 * (data.pieces[tileIndex].type & 1);
        int length = data.pieces[tileIndex].length;
        boolean smallLayout = length <= 3;

        // deltaX and deltaY step one tile right for horizontal pieces and one tile down for
        // vertical ones.
        int deltaX = (data.pieces[tileIndex].type & 1) != 0 ? 1 : 0;
        int deltaY = deltaX == 0 && (data.pieces[tileIndex].type & 1) == 0 ? 1 : 0;

        int x = offsetX + data.pieces[tileIndex].col * tileW;
        int y = offsetY + (data.pieces[tileIndex].row + 1) * tileH;

        if (data.pieces[tileIndex].state != 0) {
            x = offsetX + data.pieces[tileIndex].pixelX;
            y = offsetY + data.pieces[tileIndex].pixelY;
        }

        // Vertical pieces, and long ones without compact markers, are moved up by frame 10's
        // height less two tile heights.
        if ((data.pieces[tileIndex].type & 1) == 0 || length > 3 && !data.compactMarkers) {
            y -= blockers.getFrame(10).height - 2 * blockers.getFrame(16).height;
        }

        // Walks the piece's cells, drawing one marker frame for each. A horizontal length-2 piece
        // without compact markers gets frames 25 then 28, since the first step adds 3. Length 3
        // gets 25, then 26 one tile above the second cell (one tile right for a vertical piece),
        // then 27 and 28.
        if (smallLayout) {
            for (int i = 0; i < length; i++) {
                if (i == 1 && length == 3) {
                    blockers.drawFrame(g, x + deltaY * tileW, y - deltaX * tileH, markerFrame, true);
                    markerFrame++;
                }

                blockers.drawFrame(g, x, y, markerFrame, true);
                if (i == 0 && length == 2) {
                    markerFrame += 3;
                } else {
                    markerFrame++;
                }

                x += tileW * deltaX;
                y += tileH * deltaY;
            }
        } else if (data.compactMarkers) {
            blockers.drawFrame(g, x, y, 51, true);
        } else {
            blockers.drawFrame(g, x, y, 52, true);
            blockers.drawFrame(g, x, y + tileH, 53, true);
        }

        g.translate(previousX, previousY);
    }

    /**
     * Draws a filled box with two border lines per edge in separate colours, the outer lines lying
     * one pixel outside the rectangle on every side. The clip is reset to the full screen first.
     */
    public final void paintBox(Graphics g, int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;

        g.setClip(0, 0, Display.width, Display.height);

        g.setColor(2308185);
        g.fillRect(x, y, width, height);

        g.setColor(11590636);
        g.drawLine(x, y, right, y);
        g.drawLine(x, y, x, bottom);

        g.setColor(7261677);
        g.drawLine(x, y - 1, right, y - 1);
        g.drawLine(x - 1, y, x - 1, bottom);

        g.setColor(7261677);
        g.drawLine(right, y, right, bottom);
        g.drawLine(right, bottom, x, bottom);

        g.setColor(2207457);
        g.drawLine(right + 1, y, right + 1, bottom);
        g.drawLine(right, bottom + 1, x, bottom + 1);
    }

    /**
     * Draws the exit marker for a target on the edge named by its exit cell: column -1 is the left
     * edge, row -1 the top, column board.width the right, and anything else the bottom. The frame
     * is 17 or 32, plus 0 for bottom, 1 for top, 2 for right and 3 for left; target 0 of two on
     * the top edge uses 18.
     */
    private final void drawEdgeMarker(Graphics g, int targetIndex, int edgeX, int edgeY) {
        int offsetX = blockers.getFrame(7).width;
        int offsetY = blockers.getFrame(5).height + blockers.getFrame(0).height - 1;
        int tileW = blockers.getFrame(16).width;
        int tileH = blockers.getFrame(16).height;
        int spriteIndex = (data.targets[targetIndex].length > 3) ? 17 : 32;

        // Replaces the frame chosen above: with one target it still follows length, while with
        // several it depends only on the index.
        if (data.targetCount == 1) {
            if (data.targets[targetIndex].length > 3) {
                spriteIndex = 17;
            } else {
                spriteIndex = 32;
            }
        } else if (targetIndex == 0) {
            spriteIndex = 17;
        } else {
            spriteIndex = 32;
        }

        int drawX;
        int drawY;
        boolean vertical = false;
        if (edgeX == -1) {
            spriteIndex += 3;
            drawX = blockers.getFrame(29).width;
            drawY = offsetY + edgeY * tileH;
            vertical = true;
        } else if (edgeY == -1) {
            spriteIndex++;
            drawX = offsetX + edgeX * tileH;
            drawY = offsetY - blockers.getFrame(6).height;
        } else if (edgeX == data.board.width) {
            spriteIndex += 2;
            drawX = Display.width - offsetX;
            drawY = offsetY + edgeY * tileH;
            vertical = true;
        } else {
            drawX = offsetX + edgeX * tileH;
            drawY = Display.height - blockers.getFrame(9).height - blockers.getFrame(spriteIndex).height + 1;
        }

        blockers.drawFrame(g, drawX, drawY, spriteIndex, true);

        // Targets longer than 3 span two cells, so the frame is drawn again one tile further along
        // the edge.
        if (data.targets[targetIndex].length > 3) {
            if (vertical) {
                blockers.drawFrame(g, drawX, drawY + tileH, spriteIndex, true);
            } else {
                blockers.drawFrame(g, drawX + tileW, drawY, spriteIndex, true);
            }
        }
    }

    /**
     * Draws the score table over the dark background: a header row, one line per score, and the
     * softkey labels.
     */
    public final void paintHighScores(Graphics g) {
        int leftMargin = Display.lineHeight >> 1;
        // The space left after six list lines and the softkey line decides where the header goes.
        // With height 208, lineHeight 12, lineGap 2, softkeyOffset 0 and titleY 20:
        // availableHeight is 208 - 84 - 3 = 121, listAvailable is 109, listOffset is 77, and textY
        // is 38 + 20 + 12 = 70.
        int availableHeight = Display.height - (Display.lineHeight + core.lineGap) * 6 - 3;
        int listAvailable = availableHeight - (Display.lineHeight + core.softkeyOffset);
        int listOffset = listAvailable - core.titleY - Display.lineHeight;
        int textY;
        
        // With no room for the title, the header is centred in the list space and the title at the
        // end is not drawn.
        if (listOffset > 0) {
            textY = (listOffset >> 1) + core.titleY + Display.lineHeight;
        } else {
            textY = listAvailable >> 1;
        }

        if (menuBackground == null) {
            menuBackground = new Sprite("menu_background_dark.png", 1);
        }

        menuBackground.draw(g, 0, 0);
        g.setFont(GameController.boldFont);
        Display.drawText(g, Display.getText(61), leftMargin, textY, 0);

        // The level column header appears only when the first stored score has a level above 0;
        // levels of 0 are printed as blank strings below.
        if (controller.scoreCount > 0 && controller.scores[0].getLevel() > 0) {
            Display.drawText(g, Display.getText(59), (Display.width >> 1) + Display.width / 6, textY, 2);
        }

        Display.drawText(g, Display.getText(60), Display.width - leftMargin + 3, textY, 2);

        g.drawLine(0, textY + Display.lineHeight + 1, Display.width, textY + Display.lineHeight + 1);
        textY += Display.lineHeight + core.lineGap + 3;

        if (controller.scoreCount > 0) {
            for (int i = 0; i < controller.scoreCount; i++) {
                String name = controller.scores[i].getName();
                String score = "" + controller.scores[i].getScore();
                String level = "" + controller.scores[i].getLevel();

                if (controller.scores[i].getLevel() == 0) {
                    level = "";
                }

                Display.drawText(g, name, leftMargin, textY, 0);
                Display.drawText(g, level, (Display.width >> 1) + Display.width / 6 - 8, textY, 2);
                Display.drawText(g, score, Display.width - leftMargin, textY, 2);
                textY += Display.lineHeight + core.lineGap;
            }
        } else {
            // With no scores, a single message is drawn at mid-height.
            Display.drawText(g, Display.getText(51), leftMargin, Display.height / 2, 1);
        }

        g.setFont(GameController.mediumFont);

        Display.drawText(g, Display.getText(13), core.leftSoftkeyX, Display.height + core.softkeyOffset, 8);
        Display.drawText(g, Display.getText(14), Display.width - core.rightSoftkeyMargin, Display.height + core.softkeyOffset, 10);

        if (listOffset > 0) {
            g.setFont(core.titleFont);
            Display.drawText(g, Display.getText(50), core.titleX, core.titleY, 0);
        }
    }

    /**
     * Rebuilds playerName from the seven selected letters on every paint, then draws the prompt,
     * level and score, the letter row, and arrows above and below the letter under the cursor.
     */
    public final void paintNameEntry(Graphics g) {
        int offset = 0;
        int currentY = 0;
        
        // offset first pushes the layout 25 pixels down on screens at least 240 wide; further down
        // it is reused as the x of the next letter.
        if (Display.width >= 240) {
            offset = 25;
        }

        controller.playerName = ""
            + controller.letterAlphabet[controller.letterIndices[0]]
            + controller.letterAlphabet[controller.letterIndices[1]]
            + controller.letterAlphabet[controller.letterIndices[2]]
            + controller.letterAlphabet[controller.letterIndices[3]]
            + controller.letterAlphabet[controller.letterIndices[4]]
            + controller.letterAlphabet[controller.letterIndices[5]]
            + controller.letterAlphabet[controller.letterIndices[6]];

        int instructionY = Display.lineHeight * 3 + offset;
        int arrowY = instructionY + 2 + Display.lineHeight + offset;
        int centreX = Display.width >> 1;

        // Screens 144 pixels high or less use a tighter layout with fixed gaps.
        if (Display.height <= 144) {
            instructionY = Display.lineHeight + 3;
            arrowY = instructionY + 8 + Display.lineHeight;
        }

        if (menuBackground == null) {
            menuBackground = new Sprite("menu_background_dark.png", 1);
        }

        menuBackground.draw(g, 0, 0);
        g.setFont(GameController.boldFont);

        if (Display.height <= 144) {
            Display.drawText(g, Display.getText(9), centreX, 5, 1);
        } else {
            Display.drawText(g, Display.getText(9), centreX, 8 + offset, 1);
        }

        int scoreY = (Display.height >> 1) + (Display.lineHeight + 5);

        // The level line appears only for a nonzero level and pushes the score one line down.
        if (data.level != 0) {
            Display.drawText(g, Display.getText(27) + " " + data.level + " ", centreX, scoreY + offset, 1);
            scoreY += Display.lineHeight + 1;
        }

        Display.drawText(g, Display.getText(29) + " " + data.score, centreX, scoreY + offset, 1);

        Display.drawText(g, Display.getText(52), centreX, instructionY, 1);

        // Centres seven letter cells of charWidth + 2 pixels each. With width 176 and charWidth 8
        // the row starts at 88 - 35 = 53, and letters are 10 pixels apart.
        offset = centreX - ((Display.charWidth + 2) * 7 >> 1);
        currentY = arrowY + Display.lineHeight;

        for (int i = 0; i < 7; i++) {
            if (controller.cursorPos == i) {
                // Resets the clip before the arrows, which are drawn as plain lines.
                g.setClip(0, 0, Display.width, Display.height);
                drawUpArrow(g, offset + 3, currentY, Display.charWidth, Display.lineHeight - Display.lineHeight / 4, 16777215, 0);
                drawDownArrow(g, offset + 3, currentY + Display.lineHeight * 2, Display.charWidth, Display.lineHeight - Display.lineHeight / 4, 16777215, 0);
            }

            Display.drawText(g, "" + controller.letterAlphabet[controller.letterIndices[i]], offset, currentY, 0);
            offset += Display.charWidth + 2;
        }

        g.setFont(GameController.mediumFont);
        g.setColor(16776960);
        Display.drawText(g, Display.getText(13), core.leftSoftkeyX, Display.height + core.softkeyOffset, 8);
    }

    /**
     * Draws an upward chevron after raising y by half a line: two lines run from an apex height/4
     * above y out to half the width on either side, height/2 below y. Each line is drawn first in
     * the light colour, one pixel right and down, then in a fixed colour on top.
     */
    private final void drawUpArrow(Graphics g, int x, int y, int width, int height, int dark, int light) {
        y -= Display.lineHeight / 2;

        int darkColor = 7196142;

        g.setColor(light);
        g.drawLine(x + 1, y + 1 - height / 4, x + 1 + width / 2, y + 1 + height / 2);
        g.drawLine(x + 1, y + 1 - height / 4, x + 1 - width / 2, y + 1 + height / 2);

        g.setColor(darkColor);
        g.drawLine(x, y - height / 4, x + width / 2, y + height / 2);
        g.drawLine(x, y - height / 4, x - width / 2, y + height / 2);
    }

    /**
     * Draws frame 0 at the screen's bottom edge, or at the top in mode 0.
     */
    public final void drawBottomBar(Graphics g) {
        int drawY = Display.height;
        if (data.mode == 0) {
            drawY = 0;
        }
        blockers.drawFrame(g, 0, drawY, 0, true);
    }

    /**
     * Mirror of drawUpArrow: the apex is height/4 below y and the arms rise to height/2 above it.
     */
    private final void drawDownArrow(Graphics g, int x, int y, int width, int height, int dark, int light) {
        y -= Display.lineHeight / 2;

        int darkColor = 7196142;
        g.setColor(light);
        g.drawLine(x + width / 2 + 1, y - height / 2 + 1, x + 1, y + height / 4 + 1);
        g.drawLine(x - width / 2 + 1, y - height / 2 + 1, x + 1, y + height / 4 + 1);

        g.setColor(darkColor);
        g.drawLine(x + width / 2, y - height / 2, x, y + height / 4);
        g.drawLine(x - width / 2, y - height / 2, x, y + height / 4);
    }

    /**
     * Loads the dark menu background if it is not cached yet.
     */
    public final void initScores() {
        if (menuBackground == null) {
            menuBackground = new Sprite("menu_background_dark.png", 0);
        }
    }

    /**
     * Loads the blockers sheet on first use, then draws the board frame. With blockerRedrawPending
     * at 1, only the top strip, the top-right corner on screens at least 240 wide, and the exit
     * markers are drawn, and the flag is cleared. Otherwise the side columns, top and bottom
     * strips, four corners and exits are all drawn.
     */
    final void drawBackground(Graphics g) {
        if (blockers == null) {
            loadBlockers();
        }

        int tileW = blockers.getFrame(4).width;

        if (blockerRedrawPending == 1) {
            for (int x = blockers.getFrame(2).width; x < Display.width - tileW; x += blockers.getFrame(5).width) {
                blockers.drawFrame(g, x, blockers.getFrame(0).height, 5, true);
            }

            if (Display.width >= 240) {
                blockers.drawFrame(g, Display.width, blockers.getFrame(0).height, 4, true);
            }

            for (int i = 0; i < data.targetCount; i++) {
                drawEdgeMarker(g, i, data.exitCols[i], data.exitRows[i]);
            }

            blockerRedrawPending = 0;
        } else {
            int sideTile = blockers.getFrame(7).height;

            g.setClip(0, 0, Display.width, Display.height);

            // Side tiles are stacked from below the top strips down to the screen bottom, one
            // frame 7 height apart.
            for (int y = blockers.getFrame(0).height + blockers.getFrame(5).height; y < Display.height; y += sideTile) {
                blockers.drawFrame(g, 0, y, 7, true);
                blockers.drawFrame(g, Display.width, y, 8, true);
            }

            // Top and bottom strips are tiled from the left corner's width to one right-corner
            // width short of the screen edge.
            for (int x = blockers.getFrame(2).width; x < Display.width - tileW; x += blockers.getFrame(5).width) {
                blockers.drawFrame(g, x, blockers.getFrame(0).height, 5, true);
                blockers.drawFrame(g, x, Display.height - (blockers.getFrame(9).height - 1), 6, true);
            }

            blockers.drawFrame(g, 0, blockers.getFrame(0).height, 2, true);
            blockers.drawFrame(g, Display.width, blockers.getFrame(0).height, 4, true);
            blockers.drawFrame(g, 0, Display.height - blockers.getFrame(9).height, 1, true);
            blockers.drawFrame(g, Display.width, Display.height - blockers.getFrame(9).height, 3, true);

            for (int i = 0; i < data.targetCount; i++) {
                drawEdgeMarker(g, i, data.exitCols[i], data.exitRows[i]);
            }
        }
    }

    /**
     * In mode 0, draws the move counter, or the alert text while an alert is active.
     */
    public final void drawCountdown(Graphics g) {
        String text = "";
        String value = "";
        boolean alertShown = false;

        if (data.mode == 0) {
            g.setFont(GameController.mediumFont);

            // Stops at the first alert flag that is set.
            for (int i = 0; !alertShown && i < data.alerts.length; i++) {
                if (data.alerts[i]) {
                    alertShown = true;
                }
            }

            // The alert text is shown for 2250 ms after alertTime. After that every alert
            // flag is cleared.
            if (alertShown && System.currentTimeMillis() - data.alertTime > 2250L) {
                alertShown = false;
                for (int i = 0; i < data.alerts.length; i++) {
                    data.alerts[i] = false;
                }
            }

            if (alertShown) {
                text = Display.getText(45);
            } else {
                // alternateLayout decides which counter setting applies. Mode 2 shows moves left,
                // so a limit of 30 after 12 moves shows 18; any other mode shows moves made.
                if (Display.alternateLayout) {
                    if (Display.alternateCounterMode == 2) {
                        value = "" + (data.moveLimits[data.level] - data.moveCount);
                    } else {
                        value = "" + data.moveCount;
                    }
                } else {
                    if (Display.counterMode == 2) {
                        value = "" + (data.moveLimits[data.level] - data.moveCount);
                    } else {
                        value = "" + data.moveCount;
                    }
                }

                // A zero-height frame 9 means there is no bottom panel, so the bare value goes at
                // the top right over frame 0; otherwise the labelled text is centred in the bottom
                // panel.
                if (blockers.getFrame(9).height == 0) {
                    text = value;
                } else {
                    text = Display.getText(31) + ": " + value;
                }
            }

            if (blockers.getFrame(9).height == 0) {
                blockers.drawFrame(g, 0, 0, 0, true);
                Display.drawText(g, text, Display.width - 4, 0, 2);
            } else {
                // textY is half a line below the panel's middle, and the text is drawn one line
                // above that.
                int textY = Display.height - blockers.getFrame(9).height / 2 + Display.lineHeight / 2 + 1;
                blockers.drawFrame(g, 0, Display.height, 9, true);
                Display.drawText(g, text, Display.width / 2, textY - Display.lineHeight, 1);
            }
        }
    }

    /**
     * Dark menu background, loaded on first use.
     */
    public final void paintPlainBackground(Graphics g) {
        if (menuBackground == null) {
            menuBackground = new Sprite("menu_background_dark.png", 1);
        }

        menuBackground.draw(g, 0, 0);
    }

    /**
     * Light menu background, loaded on first use.
     */
    public final void paintBackground(Graphics g) {
        if (menuBackgroundLight == null) {
            menuBackgroundLight = new Sprite("menu_background.png", 1);
        }

        menuBackgroundLight.draw(g, 0, 0);
    }

    /**
     * Light background with one centred text line at half the screen height.
     */
    public final void paintIntro(Graphics g) {
        paintBackground(g);
        g.setFont(GameController.mediumFont);
        Display.drawText(g, Display.getText(24), Display.width >> 1, Display.height - (Display.height >> 1), 17);
    }

    /**
     * Restores the background inside one rectangle by clipping to it and drawing a full background
     * over it; the clip is still set to that rectangle when this returns.
     */
    public final void drawClippedArea(Graphics g, int originX, int originY, int width, int height) {
        g.setClip(originX, originY, width, height);

        // The board background tile is used in play (mode 0 with state 10) and in states 16, 34
        // and 35, which show the board too. State 33 uses the overlay, and anything else uses the
        // light menu background. The overlay and light background may be null here, for example
        // after reset().
        boolean fillBackground = ((data.mode == 0) && controller.state == 10) || controller.state == 16
                || controller.state == 34 || controller.state == 35;

        if (fillBackground) {
            // The background tile is drawn at the rectangle's bottom edge, matching the (row + 1)
            // * tileH placement in drawGridLines.
            blockers.drawFrame(g, originX, originY + height, 16, true);
        } else if (controller.state == 33 || controller.state == 34) {
            overlay.drawInClip(g);
        } else {
            menuBackgroundLight.drawInClip(g);
        }
    }
}
