/*
 * Runs a turn-based game on a grid of points in which the ball moves one grid step at a time. Each
 * move marks a team-coloured segment and both of its end points as used, and goals sit at the top
 * and bottom of the pitch. Keys, soft commands, the menu and pointer taps move a cursor and then
 * call moveBall. moveBall writes segments into the shared cells grid through placeSegment and
 * decides whether the turn goes on, ends through the controller, or becomes a penalty when the
 * ball is boxed in. A penalty (pendingKick) aims up to six grid steps in the chosen direction with
 * computeTarget and plays them with placeSegmentsToTarget. onShow must run first: it computes the
 * layout and starts run, the frame loop that repaints through render and drawBoard, while
 * short-lived threads slide the drawn ball toward the cursor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PenaltyGame implements Screen, ChoiceListener, Runnable {

    /**
     * Canvas returned by Utils.createCanvas; the constructor registers this object as that
     * canvas's screen, and its game actions, size and repaints are used throughout.
     */
    public Canvas canvas;
    public boolean commandsEnabled = false;
    public Display display;
    public GameController controller;
    private boolean started = false;
    /**
     * Only the values 1 and 2 change behaviour: they add the help entry to the menu built by
     * showMenu.
     */
    public int gameMode = 0;
    /**
     * When true, render draws each frame into backBuffer and then copies it to the screen in one
     * drawImage call.
     */
    public boolean doubleBuffered = false;
    /**
     * Penalty state. While it is true, each cursor move recomputes the aim target, select plays
     * the penalty, and placeSegment skips its checks for used points.
     */
    public boolean pendingKick = false;
    /**
     * Set by computeTarget. The aim line is drawn, and moveBall takes a penalty, only while this
     * is true.
     */
    public boolean targetValid = false;
    /**
     * When false, onKey passes action 0, so handleAction reacts only to the raw key codes in its
     * default branch.
     */
    public boolean useGameActions = true;
    private Image penaltyImage = Utils.loadImage("/penalty.png");
    /**
     * Cell end point of the pending penalty, written only by computeTarget.
     */
    private int targetCol;
    private int targetRow;
    /**
     * Frames left to show the penalty icon. At about 100 ms per frame, the value 30 set on a
     * penalty lasts roughly three seconds.
     */
    private int flashTimer = 0;
    public boolean gameOver = false;
    private Image goalImage = Utils.loadImage("/goal.png");
    private Image waitImage = Utils.loadImage("/wait.png");
    private Image exchangeImage = Utils.loadImage("/exchange.png");
    /**
     * While false, select does nothing in onCommand and the wait icon is drawn under the ball.
     */
    public boolean ready = true;
    /**
     * Counts of cells, not of grid points: even indexes are points, odd indexes are the edges and
     * crossings between them. 29 by 41 cells gives 15 by 21 points.
     */
    public int boardCols = 29;
    public int boardRows = 41;
    public int cellSize;
    /**
     * Pixel length of one grid step (two cells). drawCell uses it as the length of a straight
     * segment.
     */
    public int doubleCellSize;
    /**
     * Offsets that move a cell's top-left pixel to its centre in toScreenX and toScreenY.
     */
    private int halfCellX;
    private int halfCellY;
    /**
     * Indexed [col][row]. The constructor sets each cell's kind from the parity of its indexes,
     * and the border setup marks walls with colour 3.
     */
    public Cell[][] cells;
    /**
     * Cycles 0..9 in run. drawBoard shows its overlays only for values 6..9, so they blink.
     */
    public int animFrame = 0;
    /**
     * Moves left in the current turn, shown next to the player icon. It starts at 3 and is set to
     * 6 when a penalty is awarded.
     */
    public int kicksLeft = 3;
    private Image[] ballImages = new Image[5];
    private Image redPlayerImage = Utils.loadImage("/pred.png");
    private Image bluePlayerImage = Utils.loadImage("/pblue.png");
    /**
     * 0 or 1. It picks the segment colour in placeSegment, the aim-line colour and the player
     * icon.
     */
    public int currentTeam = 0;
    public String player1Name = "";
    public String player2Name = "";
    /**
     * Index into ballImages, cycled 0..4 by run and frozen once gameOver is set.
     */
    private int ballFrame = 0;
    public Image backBuffer;
    private Graphics backGraphics;
    /**
     * Text drawn at the view's top-left; switchTeam and checkGoal overwrite it.
     */
    public String message = "";
    /**
     * Board pixel shown at the view's left and top edges, recomputed by render from the animated
     * ball position.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Vertical pixel distance that the ball is kept from the top of the view when render centres
     * the camera.
     */
    private int cameraMidY;
    private Font font;
    private int screenWidth;
    private int screenHeight;
    /**
     * Margins that centre the board when it is smaller than the screen; onSizeChanged sets them.
     */
    private int boardOffsetY = 0;
    private int boardOffsetX = 0;
    /**
     * Cursor cell, always moved in steps of 2 so that it stays on even (point) indexes. It starts
     * at the centre point (14, 20).
     */
    private int cursorCol = (boardCols - 1) / 2;
    private int cursorRow = (boardRows - 1) / 2;
    /**
     * Cell where the ball logically is. It jumps at once in placeSegment, while currentX and
     * currentY catch up visually.
     */
    private int ballCol = cursorCol;
    private int ballRow = cursorRow;
    /**
     * Drawn ball centre in board pixels. Mover threads change it by 2 px every 50 ms until it
     * equals targetX and targetY.
     */
    private int currentX;
    private int currentY;
    /**
     * Board-pixel centre of the cursor cell that the mover threads steer currentX and currentY
     * toward.
     */
    private int targetX;
    private int targetY;
    /**
     * Fill colour for everything outside the pitch, drawn over the tiled field in drawBoard.
     */
    private int clearColor = 16777215;
    private int textColor = 0;
    /**
     * Keeps run looping. Clearing it (exit, or select after a goal) ends the loop, which then
     * calls controller.gameStopped.
     */
    public boolean running;
    /**
     * When true, drawBoard shows the exchange icon 2 px from the top-right corner.
     */
    public boolean exchangeVisible = false;
    /**
     * Reused by run: first the frame's start time, then its elapsed time, then the sleep length.
     */
    public long frameStartTime = 0L;
    public final Command selectCommand;
    public final Command helpCommand;
    public final Command exitCommand;
    /**
     * Entries built by showMenu. onSelect reads an entry's code rather than its position.
     */
    public ListItem[] menuItems;
    /**
     * One "col|row=" record per segment placed by placeSegment; for example, two moves right from
     * the centre give "16|20=18|20=". replayMoves reads this format back and then clears the
     * field.
     */
    public String moveHistory = "";
    public static char moveSeparator = '=';
    public static char coordSeparator = '|';
    /**
     * Display strings looked up by fixed indexes for commands, menu entries and messages.
     */
    private String[] labels;
    /**
     * View pixel of cell 0's centre when the camera is at 0, which is offset plus half a cell.
     * cellToViewX and cellToViewY add it to cellPixels.
     */
    private int originX;
    private int originY;
    /**
     * Centre cell of the pitch, (14, 20), used for the centre circle, the halfway line and the
     * penalty boxes.
     */
    private int centerCol;
    private int centerRow;
    /**
     * Top of the status area where the player icon and move count are drawn; onSizeChanged sets it
     * to 0.
     */
    private int statusY;
    /**
     * 8x8-cell field tile that drawBoard repeats across the pitch.
     */
    private Image boardImage;
    /**
     * Lookup table where cellPixels[i] = i * cellSize for i = 0..41; onSizeChanged builds it.
     */
    private int[] cellPixels;

    /**
     * Builds the commands from labels[1], labels[5] and labels[6], creates and binds the canvas,
     * loads the images, and fills every cell of the grid along with the fixed walls and goals.
     * Screen-dependent layout is left to onSizeChanged.
     */
    public PenaltyGame(Display display, GameController controller, String[] labels, int cellSize, boolean doubleBuffered) {
        this.labels = labels;
        this.controller = controller;
        this.display = display;
        this.doubleBuffered = doubleBuffered;
        this.selectCommand = new Command(labels[1], Command.OK, 1);
        this.helpCommand = new Command(labels[5], Command.OK, 1);
        this.exitCommand = new Command(labels[6], Command.EXIT, 1);
        Object created = Utils.createCanvas();
        this.canvas = (Canvas) created;
        ((ScreenHost) created).setScreen(this);
        // A cellSize of 8, for example, gives doubleCellSize 16 and half-cell offsets of 4.
        this.cellSize = cellSize;
        this.doubleCellSize = cellSize * 2;
        this.halfCellX = cellSize / 2;
        this.halfCellY = cellSize / 2;
        // Grid points and the segments between them share this one array, so neighbouring points
        // are 2 indexes apart.
        this.cells = new Cell[this.boardCols][this.boardRows];
        // Starts the drawn ball on the centre point. For example, with cellSize 8, column 14 gives
        // 14*8 + 4 = 116.
        this.currentX = this.toScreenX(this.cursorCol);
        this.currentY = this.toScreenY(this.cursorRow);
        int frame = 0;
        // Five frames named ball0..ball4, which run cycles through to animate the ball.
        while (frame < 5) {
            this.ballImages[frame] = Utils.loadImage("/ball" + frame + ".png");
            ++frame;
        }

        // Tile of four bands, each two cells high in alternating colours, with one-pixel dots
        // every two cells. The loops run over the whole board size, but the image clips anything
        // beyond its 8 cells.
        this.boardImage = Image.createImage(cellSize * 8, cellSize * 8);
        Graphics g = this.boardImage.getGraphics();
        g.setColor(12779458);
        g.fillRect(0, 0, cellSize * 8, cellSize * 2);
        g.fillRect(0, cellSize * 4, cellSize * 8, cellSize * 2);
        g.setColor(14745568);
        g.fillRect(0, cellSize * 2, cellSize * 8, cellSize * 2);
        g.fillRect(0, cellSize * 6, cellSize * 8, cellSize * 2);
        g.setColor(2105376);
        int j;
        int i;
        for (i = 0; i < this.boardCols; i += 2) {
            for (j = 0; j < this.boardRows; j += 2) {
                g.fillRect(i * cellSize, j * cellSize, 1, 1);
            }
        }

        // Cells with both indexes even are grid points (kind 0).
        for (i = 0; i < this.boardCols; i += 2) {
            for (j = 0; j < this.boardRows; j += 2) {
                this.cells[i][j] = new Cell((byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        // Cells with both indexes odd are diagonal crossings (kind 2), where a diagonal segment
        // between four points is recorded.
        for (i = 1; i < this.boardCols; i += 2) {
            for (j = 1; j < this.boardRows; j += 2) {
                this.cells[i][j] = new Cell((byte) 2, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        // Odd column and even row: a straight segment (kind 1) between the points to its left and
        // right.
        for (i = 1; i < this.boardCols; i += 2) {
            for (j = 0; j < this.boardRows; j += 2) {
                this.cells[i][j] = new Cell((byte) 1, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        // Even column and odd row: a straight segment (kind 1) between the points above and below
        // it.
        for (i = 0; i < this.boardCols; i += 2) {
            for (j = 1; j < this.boardRows; j += 2) {
                this.cells[i][j] = new Cell((byte) 1, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        // The side lines: columns 0 and 28, rows 2..38, become vertical wall cells (colour 3).
        // handleAction and onPointerPressed refuse colour-3 cells, and placeSegment never
        // overwrites them.
        for (i = 2; i < this.boardRows - 2; ++i) {
            this.cells[0][i].used = 1;
            this.cells[0][i].direction = 1;
            this.cells[0][i].color = 3;
            this.cells[this.boardCols - 1][i].used = 1;
            this.cells[this.boardCols - 1][i].direction = 1;
            this.cells[this.boardCols - 1][i].color = 3;
        }

        // The goal lines on rows 2 and 38 are walled for columns 0..10 and 18..28. This leaves
        // columns 11..17 open as the goal mouth, containing points 12, 14 and 16, which are the
        // points checkGoal tests.
        for (i = 0; i < (this.boardCols - 1) / 2 - 3; ++i) {
            this.cells[i][2].used = 1;
            this.cells[i][2].color = 3;
            this.cells[this.boardCols - i - 1][2].used = 1;
            this.cells[this.boardCols - i - 1][2].color = 3;
            this.cells[i][this.boardRows - 3].used = 1;
            this.cells[i][this.boardRows - 3].color = 3;
            this.cells[this.boardCols - i - 1][this.boardRows - 3].used = 1;
            this.cells[this.boardCols - i - 1][this.boardRows - 3].color = 3;
        }

        // Points on the outer rows get kind 3, which drawCell has no case for, so these points are
        // never drawn.
        for (i = 0; i < this.boardCols; i += 2) {
            this.cells[i][0].kind = 3;
            this.cells[i][this.boardRows - 1].kind = 3;
        }

        // Back of each goal: columns 10..18 on rows 0 and 40.
        for (i = (this.boardCols - 1) / 2 - 4; i < (this.boardCols - 1) / 2 + 5; ++i) {
            this.cells[i][0].used = 1;
            this.cells[i][0].color = 3;
            this.cells[i][this.boardRows - 1].used = 1;
            this.cells[i][this.boardRows - 1].color = 3;
        }

        // Goal posts: vertical wall segments at columns 10 and 18, joining the back of each goal
        // to its goal line.
        this.cells[(this.boardCols - 1) / 2 - 4][1].used = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][1].color = 3;
        this.cells[(this.boardCols - 1) / 2 - 4][1].direction = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][1].used = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][1].color = 3;
        this.cells[(this.boardCols - 1) / 2 + 4][1].direction = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].used = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].color = 3;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].direction = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].used = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].color = 3;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].direction = 1;
        // The tile image and every cell are built again with the same values, so the objects from
        // this second pass are the ones the game keeps.
        this.boardImage = Image.createImage(cellSize * 8, cellSize * 8);
        g = this.boardImage.getGraphics();
        g.setColor(12779458);
        g.fillRect(0, 0, cellSize * 8, cellSize * 2);
        g.fillRect(0, cellSize * 4, cellSize * 8, cellSize * 2);
        g.setColor(14745568);
        g.fillRect(0, cellSize * 2, cellSize * 8, cellSize * 2);
        g.fillRect(0, cellSize * 6, cellSize * 8, cellSize * 2);
        g.setColor(2105376);
        for (j = 0; j < this.boardCols; j += 2) {
            for (i = 0; i < this.boardRows; i += 2) {
                g.fillRect(j * cellSize, i * cellSize, 1, 1);
            }
        }

        for (j = 0; j < this.boardCols; j += 2) {
            for (i = 0; i < this.boardRows; i += 2) {
                this.cells[j][i] = new Cell((byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        for (j = 1; j < this.boardCols; j += 2) {
            for (i = 1; i < this.boardRows; i += 2) {
                this.cells[j][i] = new Cell((byte) 2, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        for (j = 1; j < this.boardCols; j += 2) {
            for (i = 0; i < this.boardRows; i += 2) {
                this.cells[j][i] = new Cell((byte) 1, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        for (j = 0; j < this.boardCols; j += 2) {
            for (i = 1; i < this.boardRows; i += 2) {
                this.cells[j][i] = new Cell((byte) 1, (byte) 0, (byte) 0, (byte) 0);
            }
        }

        for (j = 2; j < this.boardRows - 2; ++j) {
            this.cells[0][j].used = 1;
            this.cells[0][j].direction = 1;
            this.cells[0][j].color = 3;
            this.cells[this.boardCols - 1][j].used = 1;
            this.cells[this.boardCols - 1][j].direction = 1;
            this.cells[this.boardCols - 1][j].color = 3;
        }

        for (j = 0; j < (this.boardCols - 1) / 2 - 3; ++j) {
            this.cells[j][2].used = 1;
            this.cells[j][2].color = 3;
            this.cells[this.boardCols - j - 1][2].used = 1;
            this.cells[this.boardCols - j - 1][2].color = 3;
            this.cells[j][this.boardRows - 3].used = 1;
            this.cells[j][this.boardRows - 3].color = 3;
            this.cells[this.boardCols - j - 1][this.boardRows - 3].used = 1;
            this.cells[this.boardCols - j - 1][this.boardRows - 3].color = 3;
        }

        for (j = 0; j < this.boardCols; j += 2) {
            this.cells[j][0].kind = 3;
            this.cells[j][this.boardRows - 1].kind = 3;
        }

        for (j = (this.boardCols - 1) / 2 - 4; j < (this.boardCols - 1) / 2 + 5; ++j) {
            this.cells[j][0].used = 1;
            this.cells[j][0].color = 3;
            this.cells[j][this.boardRows - 1].used = 1;
            this.cells[j][this.boardRows - 1].color = 3;
        }

        this.cells[(this.boardCols - 1) / 2 - 4][1].used = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][1].color = 3;
        this.cells[(this.boardCols - 1) / 2 - 4][1].direction = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][1].used = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][1].color = 3;
        this.cells[(this.boardCols - 1) / 2 + 4][1].direction = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].used = 1;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].color = 3;
        this.cells[(this.boardCols - 1) / 2 - 4][this.boardRows - 2].direction = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].used = 1;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].color = 3;
        this.cells[(this.boardCols - 1) / 2 + 4][this.boardRows - 2].direction = 1;
    }

    /**
     * Draws one frame into g: field tiles, border mask, markings, used segments, the penalty aim
     * line, the ball and the status overlays. cellPixels and origin come from onSizeChanged, so this
     * needs onSizeChanged to have run first.
     */
    private void drawBoard(Graphics g) {
        // Visible cell range, padded by 2 cells and clamped to the array, so that used segments on
        // the edge of the view are still drawn.
        int minCol = Math.max((this.cameraX - this.originX) / this.cellSize, 0);
        int maxCol = Math.min((this.cameraX + this.screenWidth - this.originX) / this.cellSize + 2, this.boardCols);
        int minRow = Math.max((this.cameraY - this.originY) / this.cellSize, 0);
        int maxRow = Math.min((this.cameraY + this.screenHeight - this.originY) / this.cellSize + 2, this.boardRows);

        int col;
        int row;
        // Tiles start at row 2 and repeat every 8 cells. Anything drawn outside the pitch is
        // covered by the fills that follow.
        for (col = 0; col < maxCol; col += 8) {
            for (row = 2; row < maxRow; row += 8) {
                g.drawImage(this.boardImage, this.cellToViewX(col), this.cellToViewY(row), Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(this.clearColor);
        g.fillRect(0, 0, this.screenWidth, this.cellToViewY(2));
        // Side fills run from row 2 down by cellPixels[36], the height from row 2 to row 38.
        g.fillRect(0, this.cellToViewY(2), this.cellToViewX(0), this.cellPixels[this.boardRows - 5]);
        g.fillRect(this.cellToViewX(this.boardCols - 1), this.cellToViewY(2), this.screenWidth - this.cellToViewX(this.boardCols - 1), this.cellPixels[this.boardRows - 5]);
        g.fillRect(0, this.cellToViewY(this.boardRows - 3), this.screenWidth, this.screenHeight - this.cellToViewY(this.boardRows - 3));
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0);
        // Dotted centre circle with a diameter of 6 cells, its bounding box starting 3 cells up
        // and left of the centre.
        g.drawArc(this.cellToViewX(this.centerCol - 3), this.cellToViewY(this.centerRow - 3), this.cellPixels[6], this.cellPixels[6], 0, 360);
        // Halfway line, starting one pixel right of column 0's centre, since toViewX(halfCellX)
        // equals cellToViewX(0).
        g.drawLine(this.toViewX(this.halfCellX + 1), this.cellToViewY(this.centerRow), this.cellToViewX(this.boardCols - 1), this.cellToViewY(this.centerRow));
        // Top penalty box spans columns 6..22 and rows 2..10; the bottom one mirrors it over rows
        // 30..38.
        g.drawLine(this.cellToViewX(this.centerCol - 8), this.cellToViewY(2), this.cellToViewX(this.centerCol - 8), this.cellToViewY(10));
        g.drawLine(this.cellToViewX(this.centerCol + 8), this.cellToViewY(2), this.cellToViewX(this.centerCol + 8), this.cellToViewY(10));
        g.drawLine(this.cellToViewX(this.centerCol - 8), this.cellToViewY(10), this.cellToViewX(this.centerCol + 8), this.cellToViewY(10));
        g.drawLine(this.cellToViewX(this.centerCol - 8), this.cellToViewY(this.boardRows - 3), this.cellToViewX(this.centerCol - 8), this.cellToViewY(this.boardRows - 11));
        g.drawLine(this.cellToViewX(this.centerCol + 8), this.cellToViewY(this.boardRows - 3), this.cellToViewX(this.centerCol + 8), this.cellToViewY(this.boardRows - 11));
        g.drawLine(this.cellToViewX(this.centerCol - 8), this.cellToViewY(this.boardRows - 11), this.cellToViewX(this.centerCol + 8), this.cellToViewY(this.boardRows - 11));
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(4367871);
        // Top goal interior: 8 cells wide from column 10 and 2 cells deep over rows 0..2, inset by
        // one pixel so the wall lines stay visible.
        g.fillRect(this.cellToViewX((this.boardCols - 1) / 2 - 4) + 1, this.cellToViewY(0) + 1, this.cellPixels[8] - 1, this.doubleCellSize - 1);
        g.setColor(16744646);
        g.fillRect(this.cellToViewX((this.boardCols - 1) / 2 - 4) + 1, this.cellToViewY(this.boardRows - 3) + 1, this.cellPixels[8] - 1, this.doubleCellSize - 1);

        // Only used cells are drawn; unused points show through the tile's dots.
        for (col = minCol; col < maxCol; ++col) {
            for (row = minRow; row < maxRow; ++row) {
                if (this.cells[col][row].used == 1) {
                    this.drawCell(g, col, row, this.cells[col][row]);
                }
            }
        }

        if (this.targetValid) {
            if (this.currentTeam == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(255);
            }

            // Aim line from the ball's cell to the penalty target, in the colour of the team
            // taking the penalty.
            g.drawLine(this.cellToViewX(this.ballCol), this.cellToViewY(this.ballRow), this.cellToViewX(this.targetCol), this.cellToViewY(this.targetRow));
        }

        g.setFont(this.font);
        g.setColor(this.textColor);
        g.drawString(this.message, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The ball image is centred on its point.
        g.drawImage(this.ballImages[this.ballFrame], this.toViewX(this.currentX), this.toViewY(this.currentY), Graphics.HCENTER | Graphics.VCENTER);
        // Overlays appear only when animFrame is 6..9, which is 4 frames out of every 10.
        if (this.animFrame > 5) {
            Image playerImage;
            if (this.gameOver) {
                // The goal banner goes above the ball, or below it when the cursor is in the top
                // half, so it stays away from the top edge.
                row = this.toViewY(this.currentY) - this.goalImage.getHeight() - this.cellSize;
                if (this.cursorRow < this.centerRow) {
                    row = this.toViewY(this.currentY) + this.cellSize;
                }

                g.drawImage(this.goalImage, this.toViewX(this.currentX), row, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.currentTeam == 0) {
                    playerImage = this.redPlayerImage;
                } else {
                    playerImage = this.bluePlayerImage;
                }

                // Player icon and remaining-move count sit on the vertical middle of the area
                // below statusY, with the count two cells in.
                g.drawImage(playerImage, this.boardOffsetX + this.cellSize + this.halfCellX, this.statusY + (this.screenHeight - this.statusY) / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawString("" + this.kicksLeft, this.boardOffsetX + this.cellPixels[2] + this.halfCellX, this.statusY + (this.screenHeight - this.statusY) / 2, Graphics.TOP | Graphics.LEFT);
                if (this.flashTimer > 0) {
                    // Anchored at its bottom, the penalty icon sits directly above the player
                    // icon.
                    g.drawImage(this.penaltyImage, this.boardOffsetX + this.cellSize + this.halfCellX, this.statusY + (this.screenHeight - this.statusY) / 2, Graphics.BOTTOM | Graphics.LEFT);
                }

                if (!this.ready) {
                    g.drawImage(this.waitImage, this.toViewX(this.currentX), this.toViewY(this.currentY) + this.cellSize, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        if (this.exchangeVisible) {
            g.drawImage(this.exchangeImage, this.screenWidth - 2 - this.exchangeImage.getWidth(), 2, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawCell(Graphics g, int col, int row, Cell cell) {
        int color = 0;
        // Colours 1 and 2 are the team colours set by placeSegment, colour 3 marks walls, and 0 is
        // for unused cells.
        switch(cell.color) {
            case 0:
                color = 10526880;
                break;
            case 1:
                color = 16711680;
                break;
            case 2:
                color = 255;
                break;
            case 3:
                color = 0;
                break;
            case 4:
                color = 255;
                break;
        }

        g.setColor(color);
        switch(cell.kind) {
            case 0:
                // Unused points and wall points get a one-pixel dot; points a team has used get a
                // 3x3 square centred on them.
                if (cell.used == 0) {
                    g.fillRect(this.cellToViewX(col), this.cellToViewY(row), 1, 1);
                } else if (cell.color == 3) {
                    g.fillRect(this.cellToViewX(col), this.cellToViewY(row), 1, 1);
                } else {
                    g.fillRect(this.cellToViewX(col) - 1, this.cellToViewY(row) - 1, 3, 3);
                }
                break;
            case 1:
                if (cell.used != 0) {
                    if (cell.direction == 0) {
                        // A straight segment is drawn from the point one cell before it, for one
                        // full grid step: direction 0 runs horizontally, any other direction
                        // vertically.
                        g.fillRect(this.cellToViewX(col - 1), this.cellToViewY(row), this.doubleCellSize, 1);
                    } else {
                        g.fillRect(this.cellToViewX(col), this.cellToViewY(row - 1), 1, this.doubleCellSize);
                    }
                }
                break;
            case 2:
                if (cell.used != 0) {
                    // Direction 2 runs from top-left to bottom-right and 3 from bottom-left to
                    // top-right; 4 means both diagonals cross here and both are drawn.
                    if (cell.direction == 2) {
                        g.drawLine(this.cellToViewX(col - 1), this.cellToViewY(row - 1), this.cellToViewX(col + 1), this.cellToViewY(row + 1));
                    } else if (cell.direction == 3) {
                        g.drawLine(this.cellToViewX(col - 1), this.cellToViewY(row + 1), this.cellToViewX(col + 1), this.cellToViewY(row - 1));
                    } else {
                        g.drawLine(this.cellToViewX(col - 1), this.cellToViewY(row - 1), this.cellToViewX(col + 1), this.cellToViewY(row + 1));
                        g.drawLine(this.cellToViewX(col - 1), this.cellToViewY(row + 1), this.cellToViewX(col + 1), this.cellToViewY(row - 1));
                    }
                }
        }

    }

    /**
     * Does nothing until running is set. Each call centres the camera on the drawn ball and then
     * paints the board.
     */
    public final void render(Graphics g) {
        if (this.running) {
            // Keeps the camera clamped to the board. For example, with cellSize 8, a 128 px screen
            // and no offset, currentX 116 gives cameraX 116 - 64 = 52, and the right-hand clamp is
            // 232 - 128 = 104.
            if (this.currentX < this.screenWidth / 2 - this.boardOffsetX) {
                this.cameraX = 0;
            } else if (this.cellPixels[this.boardCols] - this.currentX < this.screenWidth / 2 - this.boardOffsetX) {
                this.cameraX = this.cellPixels[this.boardCols] - this.screenWidth + this.boardOffsetX * 2 + (this.cellSize - this.halfCellX * 2);
            } else {
                this.cameraX = this.currentX - this.screenWidth / 2 + this.boardOffsetX;
            }

            if (this.currentY < this.cameraMidY) {
                this.cameraY = 0;
            } else if (this.cellPixels[this.boardRows] - this.currentY < this.cameraMidY) {
                // Bottom clamp, so the last rows stay on screen when the ball is within cameraMidY
                // of the bottom.
                this.cameraY = this.cellPixels[this.boardRows] - this.screenHeight + 2 * this.boardOffsetY - this.statusY + 1;
            } else {
                this.cameraY = this.currentY - this.cameraMidY;
            }

            Graphics target;
            if (this.doubleBuffered) {
                target = this.backGraphics;
            } else {
                target = g;
            }

            this.drawBoard(target);
            if (this.doubleBuffered) {
                g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Maps the key through the canvas's game actions when useGameActions is set; otherwise only
     * the raw key code matters.
     */
    public final void onKey(int keyCode) {
        if (this.useGameActions) {
            this.handleAction(this.canvas.getGameAction(keyCode), keyCode);
        } else {
            this.handleAction(0, keyCode);
        }

    }

    /**
     * Select kicks while the game is running and ends the session after a goal. Exit stops the
     * frame loop. Exit hands control to the controller.
     */
    public final void onCommand(Command command) {
        // Select kicks only when ready, and once a goal has been scored it stops the frame loop
        // instead.
        if (command == this.selectCommand) {
            if (this.gameOver) {
                this.running = false;
            } else if (this.ready) {
                this.moveBall();
            }
        }

        if (command == this.exitCommand) {
            this.running = false;
        }

        if (command == this.helpCommand) {
            GameController.controller(this.controller).requestHelp();
        }

    }

    /**
     * Moves the cursor one grid point (two cells) per key, with GAME_A..D as diagonals.
     * The cursor is put back if the new spot is a wall.
     */
    public final void handleAction(int action, int keyCode) {
        // Saved so the move can be undone if it lands on a wall.
        int previousCol = this.cursorCol;
        int previousRow = this.cursorRow;
        switch(action) {
            case Canvas.UP:
                this.cursorRow -= 2;
                break;
            case Canvas.LEFT:
                this.cursorCol -= 2;
                break;
            case Canvas.RIGHT:
                this.cursorCol += 2;
                break;
            case Canvas.DOWN:
                this.cursorRow += 2;
                break;
            // FIRE selects without moving the cursor, so the checks below see the cursor
            // unchanged.
            case Canvas.FIRE:
                this.onCommand(this.selectCommand);
                break;
            case Canvas.GAME_A:
                this.cursorCol -= 2;
                this.cursorRow -= 2;
                break;
            case Canvas.GAME_B:
                this.cursorCol += 2;
                this.cursorRow -= 2;
                break;
            case Canvas.GAME_C:
                this.cursorCol -= 2;
                this.cursorRow += 2;
                break;
            case Canvas.GAME_D:
                this.cursorCol += 2;
                this.cursorRow += 2;
                break;
            default:
                // Raw key codes used as select and menu keys when no game action matches.
                if (keyCode == -6 || keyCode == 21 || keyCode == -1) {
                    this.onCommand(this.selectCommand);
                }

                if (keyCode == -7) {
                    this.showMenu();
                }
                break;
        }

        // Refuses moves onto wall cells (colour 3). There is no explicit bounds check: the border
        // walls are what keep the cursor inside the array.
        if (this.cells[this.cursorCol][this.cursorRow].color == 3) {
            this.cursorCol = previousCol;
            this.cursorRow = previousRow;
        }

        // During a penalty, every cursor move re-aims, so the aim line follows the direction the
        // player chooses.
        if (this.pendingKick) {
            this.computeTarget();
        }

        // Starts a mover thread toward the new cursor centre. Since both positions start half a
        // cell from a point and differ by whole grid steps, the 2 px steps land exactly on the
        // target.
        this.targetX = this.toScreenX(this.cursorCol);
        this.targetY = this.toScreenY(this.cursorRow);
        new Thread() {
            private final PenaltyGame game;

            {
                this.game = PenaltyGame.this;
            }

            public final void run() {
                boolean moving = true;

                while(moving) {
                    // One step at a time, so movers that run together never overshoot the target.
                    synchronized (this.game) {
                        int dx = targetX - currentX;
                        int dy = targetY - currentY;
                        if (dx == 0 && dy == 0) {
                            moving = false;
                        } else {
                            if (dx > 0) {
                                currentX += 2;
                            }

                            if (dx < 0) {
                                currentX -= 2;
                            }

                            if (dy > 0) {
                                currentY += 2;
                            }

                            if (dy < 0) {
                                currentY -= 2;
                            }
                        }
                    }

                    Utils.sleep(50L);
                }

            }
        }.start();
    }

    /**
     * Plays one move from the ball toward the cursor and then decides what follows: a goal ends
     * the game, otherwise the turn continues, ends through controller.endTurn, or a penalty
     * (re)starts with 6 moves. It does nothing when the cursor is on the ball.
     */
    private void moveBall() {
        // Starts at 3 so that the "target already used" test below can only pass when a penalty
        // really read the target cell.
        byte targetUsed = 3;
        boolean moved = false;
        if (this.ballCol != this.cursorCol || this.ballRow != this.cursorRow) {
            if (this.pendingKick) {
                if (this.targetValid) {
                    targetUsed = this.cells[this.targetCol][this.targetRow].used;
                    this.controller.notifyEvent(17);
                    moved = this.placeSegmentsToTarget();
                }
            } else {
                this.controller.notifyEvent(15);
                moved = this.placeSegment();
            }

            if (moved) {
                if (this.checkGoal(this.ballCol, this.ballRow)) {
                    return;
                }

                if (this.pendingKick) {
                    // Ending a penalty on a point that was already used awards another penalty and
                    // restarts the flash.
                    if (targetUsed == 1) {
                        this.pendingKick = true;
                        this.targetValid = false;
                        this.kicksLeft = 6;
                        this.flashTimer = 30;
                        return;
                    }

                    // A penalty that leaves the ball with no free move around it gives the same
                    // team another penalty.
                    if (this.isBlocked()) {
                        this.pendingKick = true;
                        this.targetValid = false;
                        this.kicksLeft = 6;
                        return;
                    }

                    // A penalty that ends on a free point closes the penalty and passes the turn.
                    this.pendingKick = false;
                    this.targetValid = false;
                    this.kicksLeft = 3;
                    this.controller.endTurn();
                    return;
                }

                // Not being blocked means a normal move is used up and play continues.
                if (this.kicksLeft > 1) {
                    if (!this.isBlocked()) {
                        --this.kicksLeft;
                        return;
                    }

                    this.pendingKick = true;
                    this.targetValid = false;
                    this.kicksLeft = 6;
                    return;
                }

                if (this.isBlocked()) {
                    this.pendingKick = true;
                    this.targetValid = false;
                    this.kicksLeft = 6;
                    return;
                }

                this.pendingKick = false;
                this.targetValid = false;
                this.kicksLeft = 3;
                this.controller.endTurn();
            }
        }

    }

    // Returns true when no free move is left around the cursor; this triggers a penalty.
    private boolean isBlocked() {
        boolean blocked = true;
        // A move is free when an orthogonal neighbour point is unused, or when a diagonal
        // neighbour point and the crossing in between are both unused. It reads cells two indexes
        // out from the cursor in every direction, so the cursor must be at least 2 from each array
        // edge. A blocked result also starts the penalty flash and notifies the controller.
        if (this.cells[this.cursorCol][this.cursorRow + 2].used == 0 || this.cells[this.cursorCol][this.cursorRow - 2].used == 0 || this.cells[this.cursorCol + 2][this.cursorRow].used == 0 || this.cells[this.cursorCol - 2][this.cursorRow].used == 0 || this.cells[this.cursorCol + 2][this.cursorRow + 2].used == 0 && this.cells[this.cursorCol + 1][this.cursorRow + 1].used == 0 || this.cells[this.cursorCol - 2][this.cursorRow - 2].used == 0 && this.cells[this.cursorCol - 1][this.cursorRow - 1].used == 0 || this.cells[this.cursorCol + 2][this.cursorRow - 2].used == 0 && this.cells[this.cursorCol + 1][this.cursorRow - 1].used == 0 || this.cells[this.cursorCol - 2][this.cursorRow + 2].used == 0 && this.cells[this.cursorCol - 1][this.cursorRow + 1].used == 0) {
            blocked = false;
        }

        if (blocked) {
            this.flashTimer = 30;
            this.controller.notifyEvent(13);
        }

        return blocked;
    }

    private boolean checkGoal(int col, int row) {
        boolean goal = false;

        int goalCol;
        // Goal points are columns 12, 14 and 16 on rows 2 and 38, the three points in each goal
        // mouth.
        for(goalCol = (this.boardCols - 1) / 2 - 2; goalCol <= (this.boardCols - 1) / 2 + 2; goalCol += 2) {
            if (col == goalCol && row == 2 || col == goalCol && row == this.boardRows - 3) {
                goal = true;
            }
        }

        if (goal) {
            this.gameOver = true;
            this.pendingKick = false;
            // Reaching row 2 credits player1Name and side 0; reaching row 38 credits player2Name
            // and side 1.
            if (row == 2) {
                this.message = this.player1Name + " " + this.labels[107];
                this.controller.goalScored(0);
            } else {
                this.message = this.player2Name + " " + this.labels[107];
                this.controller.goalScored(1);
            }
        }

        return goal;
    }

    /**
     * Cell index to board pixel at the cell's centre; for example, column 3 with cellSize 8 gives
     * 28.
     */
    private int toScreenX(int col) {
        return col * this.cellSize + this.halfCellX;
    }

    private int toScreenY(int row) {
        return row * this.cellSize + this.halfCellY;
    }

    /**
     * Board pixel to view pixel, after subtracting the camera and adding the centring offset.
     */
    private int toViewX(int x) {
        return x - this.cameraX + this.boardOffsetX;
    }

    private int toViewY(int y) {
        return y - this.cameraY + this.boardOffsetY;
    }

    /**
     * Same result as toViewX(toScreenX(col)), but it uses the precomputed cellPixels table, so col
     * must be between 0 and 41.
     */
    private int cellToViewX(int col) {
        return this.cellPixels[col] - this.cameraX + this.originX;
    }

    private int cellToViewY(int row) {
        return this.cellPixels[row] - this.cameraY + this.originY;
    }

    /**
     * Applies a penalty as repeated single grid steps toward targetCol/targetRow. A 12-cell
     * distance gives 6 steps. Each step moves the cursor one grid point past the current ball
     * and lets placeSegment advance the ball.
     */
    private boolean placeSegmentsToTarget() {
        int diffX = this.targetCol - this.ballCol;
        int diffY = this.targetRow - this.ballRow;
        int maxDiff = Math.max(Math.abs(diffX), Math.abs(diffY));
        if (diffX > 0) {
            diffX = 1;
        }

        if (diffX < 0) {
            diffX = -1;
        }

        if (diffY > 0) {
            diffY = 1;
        }

        if (diffY < 0) {
            diffY = -1;
        }

        // pendingKick is still true here, so each placeSegment call skips the used-point checks
        // and the whole run is placed even across used points. Afterwards the cursor ends on the
        // ball.
        for(int step = 2; step <= maxDiff; step += 2) {
            cursorCol = ballCol + 2 * diffX;
            cursorRow = ballRow + 2 * diffY;
            placeSegment();
        }

        return true;
    }

    /**
     * Places one segment from the ball to the cursor when they are exactly one grid step apart.
     * For example, ball (14,20) with cursor (16,20) marks horizontal edge (15,20), colours both
     * points, moves the ball to (16,20) and appends "16|20=". A cursor on the ball, or more than
     * one step away, places nothing.
     */
    private boolean placeSegment() {
        int diffX = cursorCol - ballCol;
        int diffY = cursorRow - ballRow;
        int teamColor;
        if (currentTeam == 0) {
            teamColor = 1;
        } else {
            teamColor = 2;
        }

        boolean placed = false;
        if (Math.abs(diffX) <= 2 && Math.abs(diffY) <= 2) {
            // A straight move needs only the destination point to be unused, unless a penalty is
            // being played.
            if (diffX == 2 && diffY == 0 && (cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol - 1][cursorRow].used = 1;
                cells[cursorCol - 1][cursorRow].direction = 0;
                cells[cursorCol - 1][cursorRow].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == -2 && diffY == 0 && (cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol + 1][cursorRow].used = 1;
                cells[cursorCol + 1][cursorRow].direction = 0;
                cells[cursorCol + 1][cursorRow].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == 0 && diffY == 2 && (cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol][cursorRow - 1].used = 1;
                cells[cursorCol][cursorRow - 1].direction = 1;
                cells[cursorCol][cursorRow - 1].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == 0 && diffY == -2 && (cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol][cursorRow + 1].used = 1;
                cells[cursorCol][cursorRow + 1].direction = 1;
                cells[cursorCol][cursorRow + 1].color = (byte)teamColor;
                placed = true;
            }

            // A diagonal move needs both the crossing and the destination point to be unused. A
            // crossing that already holds the other diagonal becomes direction 4.
            if (diffX == 2 && diffY == 2 && (cells[cursorCol - 1][cursorRow - 1].used == 0 && cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol - 1][cursorRow - 1].used = 1;
                if (cells[cursorCol - 1][cursorRow - 1].direction == 3) {
                    cells[cursorCol - 1][cursorRow - 1].direction = 4;
                } else {
                    cells[cursorCol - 1][cursorRow - 1].direction = 2;
                }

                cells[cursorCol - 1][cursorRow - 1].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == -2 && diffY == -2 && (cells[cursorCol + 1][cursorRow + 1].used == 0 && cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol + 1][cursorRow + 1].used = 1;
                if (cells[cursorCol + 1][cursorRow + 1].direction == 3) {
                    cells[cursorCol + 1][cursorRow + 1].direction = 4;
                } else {
                    cells[cursorCol + 1][cursorRow + 1].direction = 2;
                }

                cells[cursorCol + 1][cursorRow + 1].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == 2 && diffY == -2 && (cells[cursorCol - 1][cursorRow + 1].used == 0 && cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol - 1][cursorRow + 1].used = 1;
                if (cells[cursorCol - 1][cursorRow + 1].direction == 2) {
                    cells[cursorCol - 1][cursorRow + 1].direction = 4;
                } else {
                    cells[cursorCol - 1][cursorRow + 1].direction = 3;
                }

                cells[cursorCol - 1][cursorRow + 1].color = (byte)teamColor;
                placed = true;
            }

            if (diffX == -2 && diffY == 2 && (cells[cursorCol + 1][cursorRow - 1].used == 0 && cells[cursorCol][cursorRow].used == 0 || pendingKick)) {
                cells[cursorCol + 1][cursorRow - 1].used = 1;
                if (cells[cursorCol + 1][cursorRow - 1].direction == 2) {
                    cells[cursorCol + 1][cursorRow - 1].direction = 4;
                } else {
                    cells[cursorCol + 1][cursorRow - 1].direction = 3;
                }

                cells[cursorCol + 1][cursorRow - 1].color = (byte)teamColor;
                placed = true;
            }

            // Both end points take the team colour, so later moves treat them as used.
            if (placed) {
                cells[cursorCol][cursorRow].used = 1;
                cells[cursorCol][cursorRow].color = (byte)teamColor;
                cells[ballCol][ballRow].used = 1;
                cells[ballCol][ballRow].color = (byte)teamColor;
                ballCol = cursorCol;
                ballRow = cursorRow;
                this.moveHistory = this.moveHistory + "" + ballCol + coordSeparator + ballRow + moveSeparator;
            }
        }

        return placed;
    }

    /**
     * Aims the penalty in the unit direction from the ball to the cursor. targetValid starts true
     * only if the point 12 cells away is inside the array's interior and not a wall.
     */
    private void computeTarget() {
        int diffX = this.cursorCol - this.ballCol;
        int diffY = this.cursorRow - this.ballRow;
        if (diffX != 0 || diffY != 0) {
            if (diffX > 0) {
                diffX = 1;
            }

            if (diffX < 0) {
                diffX = -1;
            }

            if (diffY > 0) {
                diffY = 1;
            }

            if (diffY < 0) {
                diffY = -1;
            }

            this.targetCol = this.ballCol + 12 * diffX;
            this.targetRow = this.ballRow + 12 * diffY;
            this.targetValid = false;
            if (this.targetCol > 0 && this.targetCol < this.boardCols - 1 && this.targetRow > 0 && this.targetRow < this.boardRows - 1 && this.cells[this.targetCol][this.targetRow].color != 3) {
                this.targetValid = true;
            }

            // Steps the 6 grid points in that direction. Every step strictly inside the array
            // overwrites the target, and any step on a goal point sets targetValid. For example,
            // ball (14,8) aiming up: (14,-4) is invalid, but steps 6, 4 and 2 are in range and row
            // 2 is a goal point, so the target becomes (14,2) and is valid.
            for(int step = 1; step < 7; ++step) {
                int col = this.ballCol + 2 * step * diffX;
                int row = this.ballRow + 2 * step * diffY;
                if (col > 0 && col < this.boardCols - 1 && row > 0 && row < this.boardRows - 1) {
                    for(int goalCol = (this.boardCols - 1) / 2 - 2; goalCol <= (this.boardCols - 1) / 2 + 2; goalCol += 2) {
                        if (col == goalCol && row == 2 || col == goalCol && row == this.boardRows - 3) {
                            this.targetValid = true;
                        }

                        this.targetCol = col;
                        this.targetRow = row;
                    }
                }
            }
        }

    }

    /**
     * Passes play to the other side and sets the status message to that player's name followed by
     * labels[108].
     */
    public final void switchTeam() {
        if (this.currentTeam == 1) {
            this.currentTeam = 0;
        } else {
            this.currentTeam = 1;
        }

        if (this.currentTeam == 0) {
            this.message = this.player1Name;
        } else {
            this.message = this.player2Name;
        }

        this.message = this.message + this.labels[108];
    }

    /**
     * Rebuilds moves from a moveHistory string such as "16|20=18|20=". Each step moves the cursor
     * and forces placeSegment with pendingKick set, so no used-point check can reject it, and the
     * segments take the current team's colour.
     */
    public final void replayMoves(String moves) {
        String[] steps = Utils.split(moves, moveSeparator);

        for(int index = 0; index < steps.length; ++index) {
            String[] coords = Utils.split(steps[index], coordSeparator);
            this.cursorCol = Integer.parseInt(coords[0]);
            this.cursorRow = Integer.parseInt(coords[1]);
            this.targetX = this.toScreenX(this.cursorCol);
            this.targetY = this.toScreenY(this.cursorRow);
            this.pendingKick = true;
            this.placeSegment();
            // pendingKick is left false after every step, whatever it was before the replay.
            this.pendingKick = false;
            Utils.sleep(100L);
            // A mover thread is started for each step, 100 ms apart. They all move the same shared
            // position under the game's lock toward the latest target.
            new Thread() {
                private final PenaltyGame game;

                {
                    this.game = PenaltyGame.this;
                }

                public final void run() {
                    boolean moving = true;

                    while(moving) {
                        // One step at a time, so movers that run together never overshoot the target.
                        synchronized (this.game) {
                            int dx = targetX - currentX;
                            int dy = targetY - currentY;
                            if (dx == 0 && dy == 0) {
                                moving = false;
                            } else {
                                if (dx > 0) {
                                    currentX += 2;
                                }

                                if (dx < 0) {
                                    currentX -= 2;
                                }

                                if (dy > 0) {
                                    currentY += 2;
                                }

                                if (dy < 0) {
                                    currentY -= 2;
                                }
                            }
                        }

                        Utils.sleep(50L);
                    }

                }
            }.start();
        }

        // placeSegment appended every replayed step to moveHistory, so the history is cleared
        // here.
        this.moveHistory = "";
        // A replay that ends on a goal point ends the game; otherwise play passes on through
        // endTurn.
        if (!this.checkGoal(this.cursorCol, this.cursorRow)) {
            this.controller.endTurn();
        }

    }

    /**
     * Frame loop started by onShow. It advances the animation counters and the flash countdown,
     * repaints synchronously, and paces itself to about one frame per 100 ms.
     */
    public final void run() {
        while (this.running) {
            this.frameStartTime = System.currentTimeMillis();
            if (!this.gameOver) {
                ++this.ballFrame;
                if (this.ballFrame > 4) {
                    this.ballFrame = 0;
                }
            }

            ++this.animFrame;
            if (this.animFrame > 9) {
                this.animFrame = 0;
            }

            if (this.flashTimer > 0) {
                --this.flashTimer;
            }

            // serviceRepaints waits for the paint to finish, so the measured time includes
            // drawing.
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            // frameStartTime now holds the elapsed frame time, then the time to sleep
            this.frameStartTime = System.currentTimeMillis() - this.frameStartTime;
            // For example, a 30 ms frame sleeps 70 ms to make up 100 ms; a frame of 75 ms or more
            // still sleeps 25 ms.
            if (this.frameStartTime < 75L) {
                this.frameStartTime = 100L - this.frameStartTime;
            } else {
                this.frameStartTime = 25L;
            }

            Utils.sleep(this.frameStartTime);
        }

        this.controller.gameStopped();
    }

    /**
     * Drops references to images, the grid, strings and the controller. render, drawBoard and the
     * input handlers all read these fields, so none of them may run afterwards.
     */
    public final void releaseResources() {
        this.controller = null;
        this.penaltyImage = null;
        this.goalImage = null;
        this.waitImage = null;
        this.exchangeImage = null;
        this.cells = null;
        this.ballImages = null;
        this.redPlayerImage = null;
        this.bluePlayerImage = null;
        this.backBuffer = null;
        this.labels = null;
        this.boardImage = null;
        this.cellPixels = null;
        this.moveHistory = null;
        this.display = null;
        this.font = null;
        this.backGraphics = null;
    }

    /**
     * Adds the select and exit commands when enabled is true; false leaves the canvas unchanged.
     */
    public final void setActive(boolean enabled) {
        if (enabled) {
            this.commandsEnabled = enabled;
            this.canvas.addCommand(this.selectCommand);
            this.canvas.addCommand(this.exitCommand);
        }

    }

    public final void onSizeChanged(int width, int height) {
        this.font = Font.getDefaultFont();
        // Falls back to the small system font when ten lines would be taller than the canvas, or
        // five copies of the sample text would be wider than it.
        if (this.font.getHeight() * 10 > this.canvas.getHeight() || this.font.stringWidth("Pla") * 5 > this.canvas.getWidth()) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        this.boardOffsetY = 0;
        this.statusY = 0;
        this.screenWidth = width;
        this.screenHeight = height;
        // Centres the board when it is narrower than the screen. For example, cellSize 6 on a 240
        // px width gives (240 - 174) / 2 = 33.
        if (this.boardCols * this.cellSize < this.screenWidth) {
            this.boardOffsetX = (this.screenWidth - this.boardCols * this.cellSize) / 2;
        }

        if (this.boardRows * this.cellSize < this.screenHeight - this.boardOffsetY) {
            this.boardOffsetY += (this.screenHeight - this.boardOffsetY - this.boardRows * this.cellSize) / 2;
        }

        // With statusY at 0, this is half the screen height plus the vertical offset.
        this.cameraMidY = (this.screenHeight - this.statusY) / 2 + (this.boardOffsetY - this.statusY);
        this.originX = this.boardOffsetX + this.halfCellX;
        this.originY = this.boardOffsetY + this.halfCellY;
        this.centerCol = this.boardCols / 2;
        this.centerRow = this.boardRows / 2;
        if (this.doubleBuffered) {
            this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
            this.backGraphics = this.backBuffer.getGraphics();
        }

        // The size is max(29, 41) + 1 = 42, so indexes 0..41 cover every row and the far edges of
        // the board.
        this.cellPixels = new int[Math.max(this.boardCols, this.boardRows) + 1];

        for(int index = 0; index <= Math.max(this.boardCols, this.boardRows); ++index) {
            this.cellPixels[index] = index * this.cellSize;
        }

    }

    /**
     * Acts only on the first show: it runs the layout, then starts the frame loop on a new thread.
     * Later shows change nothing.
     */
    public final void onShow() {
        if (!this.started) {
            this.started = true;
            this.onSizeChanged(this.canvas.getWidth(), this.canvas.getHeight());
            this.running = true;
            new Thread(this).start();
        }

    }

    /**
     * Builds the menu with item codes 1..4, where code 2 (help) is present only in game modes 1
     * and 2. In mode 0, for example, the list holds codes 1, 3 and 4 at positions 0, 1 and 2.
     */
    private void showMenu() {
        int extra = 0;
        if (this.gameMode == 1 || this.gameMode == 2) {
            ++extra;
        }

        this.menuItems = new ListItem[3 + extra];
        this.menuItems[0] = new ListItem("1", this.labels[1], "");
        if (this.gameMode == 1 || this.gameMode == 2) {
            this.menuItems[1] = new ListItem("2", this.labels[5], "");
        }

        this.menuItems[1 + extra] = new ListItem("3", this.labels[6], "");
        this.menuItems[2 + extra] = new ListItem("4", this.labels[20], "");
        new ItemListScreen(this, this.display, this.labels[76], this.menuItems, 0, this.labels[1], this.labels[20], null);
    }

    /**
     * Returns the display to the game canvas and acts on the chosen item's code. Code 4 only
     * returns to the canvas.
     */
    public final void onSelect(int index) {
        this.display.setCurrent(this.canvas);
        switch(Integer.parseInt(this.menuItems[index].code)) {
            case 1:
                this.onCommand(this.selectCommand);
                return;
            case 2:
                this.onCommand(this.helpCommand);
                return;
            case 3:
                this.onCommand(this.exitCommand);
            default:
        }
    }

    /**
     * Leaving the menu without a choice just shows the game canvas again.
     */
    public final void onLeave(int action) {
        this.display.setCurrent(this.canvas);
    }

    /**
     * Taps within 20 px of the top or bottom edge open the menu. Other taps move the cursor to the
     * nearest grid point and immediately select, so one tap both aims and kicks.
     */
    public final void onPointerPressed(int x, int y) {
        if (y > 20 && y < this.screenHeight - 20) {
            int previousCol = this.cursorCol;
            int previousRow = this.cursorRow;
            // View pixel back to cell: (x + cameraX - originX) / cellSize, truncated. For example,
            // with originX 4 and cameraX 52, x = 70 gives 118 / 8 = 14.
            this.cursorCol = -(this.originX - this.cameraX - x) / this.cellSize;
            this.cursorRow = -(this.originY - this.cameraY - y) / this.cellSize;
            // Snap odd positions to the next grid point
            if (this.cursorCol - this.cursorCol / 2 * 2 > 0) {
                ++this.cursorCol;
            }

            if (this.cursorRow - this.cursorRow / 2 * 2 > 0) {
                ++this.cursorRow;
            }

            // Rejects taps outside the board or on walls by restoring the previous cursor.
            if (this.cursorCol < 0 || this.cursorCol > this.boardCols || this.cursorRow < 2 || this.cursorRow > this.boardRows - 2 || this.cells[this.cursorCol][this.cursorRow].color == 3) {
                this.cursorCol = previousCol;
                this.cursorRow = previousRow;
            }

            if (this.pendingKick) {
                this.computeTarget();
            }

            this.targetX = this.toScreenX(this.cursorCol);
            this.targetY = this.toScreenY(this.cursorRow);
            new Thread() {
                private final PenaltyGame game;

                {
                    this.game = PenaltyGame.this;
                }

                public final void run() {
                    boolean moving = true;

                    while(moving) {
                        // This mover reads and steps the shared position through the static
                        // accessors below, one axis at a time.
                        int dx = getTargetX(game) - getCurrentX(game);
                        int dy = getTargetY(game) - getCurrentY(game);
                        if (dx == 0 && dy == 0) {
                            moving = false;
                        } else {
                            if (dx > 0) {
                                advanceX(game, 2);
                            }

                            if (dx < 0) {
                                retreatX(game, 2);
                            }

                            if (dy > 0) {
                                advanceY(game, 2);
                            }

                            if (dy < 0) {
                                retreatY(game, 2);
                            }
                        }

                        Utils.sleep(50L);
                    }

                }
            }.start();
            this.onCommand(this.selectCommand);
        } else {
            this.showMenu();
        }

    }

    /**
     * Static accessors that give code outside the instance read and change the animated ball
     * position directly.
     */
    public static int getTargetX(PenaltyGame game) {
        return game.targetX;
    }

    public static int getCurrentX(PenaltyGame game) {
        return game.currentX;
    }

    public static int getTargetY(PenaltyGame game) {
        return game.targetY;
    }

    public static int getCurrentY(PenaltyGame game) {
        return game.currentY;
    }

    public static int advanceX(PenaltyGame game, int amount) {
        return game.currentX += amount;
    }

    public static int retreatX(PenaltyGame game, int amount) {
        return game.currentX -= amount;
    }

    public static int advanceY(PenaltyGame game, int amount) {
        return game.currentY += amount;
    }

    public static int retreatY(PenaltyGame game, int amount) {
        return game.currentY -= amount;
    }
}
