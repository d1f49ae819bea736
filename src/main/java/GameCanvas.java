/*
 * Runs a falling-pair matching game on a MIDP canvas as a state machine driven by update and
 * render. While a CharPicker menu is open, update advances only that picker and play is frozen;
 * once the picker is hidden, its selected row chooses the next state. Otherwise update advances
 * the current state on its timer: splash logos, falling pair, gravity, blinking matches,
 * end-of-game banner, victory, sliding strip transitions and credits. Board changes are delegated
 * to GemBoard, while this class supplies key input, timing and scoring. Key releases are latched
 * as bit flags, and the five high scores live in an RMS record store opened by initialize and
 * closed by unload.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends GameLoopScreen implements CommandListener {
  private int screenWidth;
  private int screenHeight;
  private final int rowCount;
  /**
   * Vertical pixel offset of row 0: a piece in row r is drawn at r * cellHeight + startOffset, so
   * row 1 lands at y = 3.
   */
  private final int startOffset;
  private final int cellWidth;
  private final int cellHeight;
  /**
   * Indexed [type][part]: part 0 is the tile and parts 1 to 4 are connection overlays; row 5 holds
   * only the garbage tile, in [5][0].
   */
  private Image[][] cellImages;
  private Image[] screenImages;
  /**
   * The splash image cut into 16 bands 8 px tall, each slid sideways on its own by the matching
   * entry of stripOffsets.
   */
  private Image[] splashStrips;
  private GlyphFont textRenderer;
  private final int maxLevel;
  private final int initialDelay;
  GemBoard board;
  private boolean ready;
  private boolean exitRequested;
  /**
   * -3 and -2 show logos, -1 is the title, 0 a falling pair, 1 gravity, 2 blinking matches, 3 the
   * end-of-game banner, 4 victory, 5 and 7 strips sliding out before play or credits, 6 and 8
   * strips sliding back in, and 9 the credits.
   */
  private int state;
  private int level;
  private int score;
  /**
   * Bits set on key release: 1 LEFT, 2 RIGHT, 4 UP, 8 DOWN, 16 FIRE; cleared at the end of update
   * and by setState.
   */
  private int pendingKeys;
  private short cellsCleared;
  /**
   * Cells to clear in the current level; reaching it in state 2 starts the next level.
   */
  private short cellsGoal;
  private short pairCounter;
  /**
   * Chain step within one pair's resolution; it multiplies the chain bonus in scoring and resets
   * when a new pair spawns.
   */
  private short comboIndex;
  /**
   * When false, drawGame clips painting to the well so the side panel is not repainted.
   */
  private boolean needsRedraw;
  private long levelDelay;
  private long fastDelay;
  private long blinkDelay;
  private long tickCount;
  /**
   * Milliseconds gathered in the current state; it also times the level and victory pickers.
   */
  private long stateTimer;
  /**
   * Period after which update sets timeUp; a negative value means the state runs no timer.
   */
  private long stateDuration;
  private short[] stripOffsets;
  private short slideOffset;
  private long drawCount;
  private Command exitCommand;
  private Command startCommand;
  private Command selectCommand;
  private Command pauseCommand;
  private Command resumeCommand;
  private Command backCommand;
  private Command resetCommand;
  private Command okCommand;
  private CharPicker menuScreen;
  private CharPicker scoreScreen;
  private CharPicker pauseScreen;
  private CharPicker levelScreen;
  private CharPicker gameOverScreen;
  private CharPicker victoryScreen;
  private CharPicker currentScreen;
  private String charset;
  private short[] levelOffsets;
  /**
   * Slot i pairs with row i of scoreScreen.cells and with record i + 1 in the store.
   */
  private short[] highScores;
  private RecordStore recordStore;
  /**
   * Slot the current score will take, or -1; while set, the title state opens name entry instead
   * of adding Start and Exit.
   */
  private int highScoreIndex;

  /**
   * Ignores close failures and always leaves recordStore null, so saveHighScores stops writing.
   */
  private void closeRecordStore() {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
    }
    recordStore = null;
  }

  private void loadHighScores() {
    // Defaults go in first, so any failure below still leaves five zero scores named aaa.
    resetHighScores();
    try {
      // The true argument creates the store when missing; if it cannot be opened, recordStore
      // stays null and nothing is ever saved.
      recordStore = RecordStore.openRecordStore("hiscores", true);
    } catch (RecordStoreException ex) {
      recordStore = null;
      return;
    }
    try {
      // A newly created store gets five identical records of score 0 and name aaa, which RMS
      // numbers 1 to 5, the IDs read below and in saveHighScores.
      if (recordStore.getNumRecords() == 0) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
          dataOut.writeShort(0);
          dataOut.writeUTF("aaa");
          byte[] bytes = bytesOut.toByteArray();
          dataOut.close();
          for (int i = 0; i < 5; i++) {
            recordStore.addRecord(bytes, 0, bytes.length);
          }
          return;
        } catch (IOException ex) {
          // Stream errors are rethrown as RecordStoreException so the single outer handler closes
          // the store.
          throw new RecordStoreException();
        }
      } else {
        try {
          for (int i = 0; i < 5; i++) {
            byte[] record;
            // Each record holds a short score then a UTF name; the row shown is name, space and
            // score, e.g. aaa 120.
            if ((record = recordStore.getRecord(i + 1)) != null) {
              ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
              DataInputStream dataIn = new DataInputStream(bytesIn);
              highScores[i] = dataIn.readShort();
              scoreScreen.cells[i] = (dataIn.readUTF() + " " + highScores[i]).toCharArray();
              dataIn.close();
            }
          }
          return;
        } catch (IOException ex) {
          throw new RecordStoreException();
        }
      }
    } catch (RecordStoreException ex) {
      closeRecordStore();
    }
  }

  /**
   * Writes slot i to record i + 1 as a short score plus the first three characters of that picker
   * row, the name part; every failure is ignored.
   */
  private void saveHighScores() {
    if (recordStore == null) {
      return;
    }
    try {
      try {
        for (int i = 0; i < 5; i++) {
          ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
          DataOutputStream dataOut = new DataOutputStream(bytesOut);
          dataOut.writeShort(highScores[i]);
          dataOut.writeUTF(new String(scoreScreen.cells[i], 0, 3));
          byte[] bytes = bytesOut.toByteArray();
          recordStore.setRecord(i + 1, bytes, 0, bytes.length);
          dataOut.close();
        }
        return;
      } catch (IOException ex) {
        throw new RecordStoreException();
      }
    } catch (RecordStoreException ex) {
    }
  }

  /**
   * Resets memory only; the Reset command follows it with saveHighScores to persist the zeros.
   */
  private void resetHighScores() {
    for (int i = 0; i < 5; i++) {
      highScores[i] = 0;
      scoreScreen.cells[i] = "aaa 0".toCharArray();
    }
    System.gc();
  }

  /**
   * Picks the first slot in index order whose stored score is strictly lower, so a tie does not
   * qualify: stored 500, 300, 0, 0, 0 and a score of 400 give slot 1. With no lower slot the index
   * stays -1.
   */
  private boolean hasHighScoreSlot() {
    highScoreIndex = -1;
    for (int i = 0; i < 5; i++) {
      if (highScores[i] < score) {
        highScoreIndex = i;
        return true;
      }
    }
    return false;
  }

  /**
   * Builds objects and fixed values only; images, glyphs, picker contents and the record store
   * come from initialize.
   */
  GameCanvas() {
    screenWidth = 0;
    screenHeight = 0;
    rowCount = 5;
    startOffset = -7;
    cellWidth = 10;
    cellHeight = 10;
    cellImages = new Image[6][5];
    screenImages = new Image[9];
    splashStrips = new Image[16];
    textRenderer = new GlyphFont();
    maxLevel = 30;
    initialDelay = 50;
    board = new GemBoard();
    ready = false;
    exitRequested = false;
    state = -3;
    needsRedraw = true;
    fastDelay = 50L;
    blinkDelay = 50L;
    stripOffsets = new short[16];
    drawCount = 0L;
    exitCommand = new Command("Exit", Command.EXIT, 1);
    startCommand = new Command("Start", Command.SCREEN, 1);
    selectCommand = new Command("Select", Command.OK, 1);
    pauseCommand = new Command("Pause", Command.STOP, 1);
    resumeCommand = new Command("Resume", Command.OK, 1);
    backCommand = new Command("Back", Command.BACK, 1);
    resetCommand = new Command("Reset", Command.SCREEN, 1);
    okCommand = new Command("Ok", Command.OK, 1);
    menuScreen = new CharPicker();
    scoreScreen = new CharPicker();
    pauseScreen = new CharPicker();
    levelScreen = new CharPicker();
    gameOverScreen = new CharPicker();
    victoryScreen = new CharPicker();
    currentScreen = null;
    charset = "0123456789abcdefghijklmnopqrstuvwxyz ";
    levelOffsets = new short[]{0, 8, 13, 20, 27, 34, 42, 49, 56, 63, 71, 78, 85, 92, 101, 108, 115, 122, 130, 136, 143, 150, 157, 166, 174, 182, 191, 200, 209, 217, 225, 232, 240, 250, 257, 265, 273, 278};
    highScores = new short[5];
    recordStore = null;
    highScoreIndex = -1;
  }

  /**
   * Returns false as soon as any image fails to load, leaving ready false; on success it loads
   * scores, prepares the board and enters the first logo state.
   */
  public boolean initialize() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    textRenderer.loadGlyphs("ft", charset);
    try {
      screenImages[0] = Image.createImage("/back01.png");
      screenImages[1] = Image.createImage("/iware.png");
      screenImages[2] = Image.createImage("/ribes.png");
      screenImages[3] = Image.createImage("/game.png");
      screenImages[4] = Image.createImage("/over.png");
      screenImages[5] = Image.createImage("/menu.png");
      screenImages[6] = Image.createImage("/splash.png");
      screenImages[7] = Image.createImage("/credits.png");
      screenImages[8] = Image.createImage(100, 100);
      for (int i = 0; i < 16; i++) {
        // Band i is made by drawing the whole splash shifted up 8 * i px into an 8 px tall image,
        // so the 16 bands cover the top 128 px.
        splashStrips[i] = Image.createImage(screenImages[6].getWidth(), 8);
        splashStrips[i].getGraphics().drawImage(screenImages[6], 0, -(i * 8),
            Graphics.TOP | Graphics.LEFT);
      }
      for (int i = 0; i < 5; i++) {
        for (int j = 0; j < 5; j++) {
          // Tile images are named type_part, e.g. /2_3.png is overlay 3 of type 2.
          cellImages[i][j] = Image.createImage("/" + i + "_" + j + ".png");
        }
      }
      cellImages[5][0] = Image.createImage("/t0.png");
    } catch (IOException ex) {
      return false;
    }
    String[][] texts = {
      {
        "play", "scores", "credits", "exit"
      },
      {
        "aaa 0", "aaa 0", "aaa 0", "aaa 0", "aaa 0"
      },
      {
        "resume", "quit"
      },
      {
        "level", "get ready"
      },
      {
        "restart", "quit"
      },
      {
        "victory", "last level", "completed"
      }
    };
    menuScreen.setup(100, texts[0], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_CENTER);
    scoreScreen.setup(100, texts[1], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_LEFT);
    pauseScreen.setup(100, texts[2], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_CENTER);
    levelScreen.setup(100, texts[3], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_CENTER);
    gameOverScreen.setup(100, texts[4], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_CENTER);
    victoryScreen.setup(100, texts[5], textRenderer, screenImages[5], screenImages[8], GlyphFont.ALIGN_CENTER);
    for (int i = 0; i < texts.length; i++) {
      texts[i] = null;
    }
    // Runs after the pickers are set up, so the rows it writes into scoreScreen.cells are the last
    // ones written.
    loadHighScores();
    board.initBoard(GemBoard.COLS, GemBoard.ROWS);
    setCommandListener(this);
    System.gc();
    ready = true;
    exitRequested = false;
    highScoreIndex = -1;
    // Starts the 3 s logo sequence; ready must already be true or update and render do nothing.
    setState(-3);
    return true;
  }

  public void unload() {
    // Cleared first so update and render stop touching the resources dropped below.
    ready = false;
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
      recordStore = null;
    }
    textRenderer.unload();
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < 5; j++) {
        cellImages[i][j] = null;
      }
    }
    for (int i = 0; i < screenImages.length; i++) {
      screenImages[i] = null;
    }
    for (int i = 0; i < 16; i++) {
      splashStrips[i] = null;
    }
    menuScreen.release();
    scoreScreen.release();
    pauseScreen.release();
    levelScreen.release();
    gameOverScreen.release();
    board.release();
    System.gc();
  }

  /**
   * Removes the commands showScreen added for that picker before closing it; the level and victory
   * pickers add none. currentScreen stays set until update sees the picker hidden.
   */
  private void hideScreen() {
    if (currentScreen != null) {
      if (currentScreen == menuScreen) {
        removeCommand(selectCommand);
      } else if (currentScreen == scoreScreen) {
        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(resetCommand);
      } else if (currentScreen == pauseScreen) {
        removeCommand(selectCommand);
      } else if (currentScreen == gameOverScreen) {
        removeCommand(selectCommand);
      }
      currentScreen.close();
    }
  }

  /**
   * Screen numbers: 0 menu, 1 scores, 2 pause, 3 level, 4 game over, 5 victory; each also adds the
   * commands that can close it.
   */
  private void showScreen(int screen) {
    if (screen == 0) {
      (currentScreen = menuScreen).open(screenWidth, screenHeight, 0);
      addCommand(selectCommand);
    } else if (screen == 1) {
      // For name entry the chosen slot is overwritten in place with the new score, its row reset
      // to aaa plus the score and selectedCol to 0; the picker then offers only Ok. The short cast
      // keeps only the low 16 bits of score.
      if (highScoreIndex != -1) {
        highScores[highScoreIndex] = (short) score;
        scoreScreen.selectedCol = 0;
        scoreScreen.cells[highScoreIndex] = ("aaa " + score).toCharArray();
      }
      (currentScreen = scoreScreen).open(screenWidth, screenHeight, highScoreIndex);
      if (highScoreIndex == -1) {
        addCommand(backCommand);
        addCommand(resetCommand);
      } else {
        addCommand(okCommand);
      }
    } else if (screen == 2) {
      (currentScreen = pauseScreen).open(screenWidth, screenHeight, 0);
      addCommand(selectCommand);
    } else if (screen == 3) {
      (currentScreen = levelScreen).open(screenWidth, screenHeight, 1);
    } else if (screen == 4) {
      (currentScreen = gameOverScreen).open(screenWidth, screenHeight, 1);
      addCommand(selectCommand);
    } else if (screen == 5) {
      (currentScreen = victoryScreen).open(screenWidth, screenHeight, 0);
    }
  }

  /**
   * The drop period is 500 - 14 * level ms, from 500 at level 0 to 80 at level 30, and each level
   * needs 50 cleared cells; score resets only at level 0.
   */
  private void startLevel(int newLevel) {
    level = newLevel;
    cellsCleared = 0;
    pairCounter = 0;
    cellsGoal = 50;
    comboIndex = 0;
    levelDelay = 500 - newLevel * 14;
    highScoreIndex = -1;
    if (level == 0) {
      System.gc();
      score = 0;
    }
    drawCount = 0L;
    board.resetCells();
    board.spawnPair();
    setState(0);
    levelScreen.cells[0] = ("level " + level).toCharArray();
    // The level picker freezes play until update hides it after 3 s.
    showScreen(3);
    System.gc();
  }

  /**
   * Clears timers, latched keys, blink ticks and the banner position, and puts the strips at 0
   * except in states 6 and 8, where they start fully off at -129 to slide in. Each case then sets
   * the timer period and adds or removes commands.
   */
  private void setState(int newState) {
    stateDuration = -1L;
    stateTimer = -1L;
    pendingKeys = 0;
    tickCount = 0L;
    slideOffset = -80;
    for (int i = 0; i < 16; i++) {
      stripOffsets[i] = newState != 6 && newState != 8 ? (short) 0 : (short) -129;
    }
    state = newState;
    switch (newState) {
    case -3:
    case -2:
      stateDuration = 3000L;
      break;
    case -1: {
      // With a pending high score no commands are added, since update opens the score screen
      // instead.
      if (highScoreIndex == -1) {
        addCommand(exitCommand);
        addCommand(startCommand);
      }
      break;
    }
    case 0:
      stateDuration = levelDelay;
      break;
    case 1:
      stateDuration = 200L;
      break;
    case 2:
      stateDuration = blinkDelay;
      break;
    case 3: {
      removeCommand(pauseCommand);
      stateDuration = 30L;
      break;
    }
    case 4:
      removeCommand(pauseCommand);
      break;
    case 5:
    case 6:
      stateDuration = 30L;
      break;
    case 7:
      stateDuration = 30L;
      break;
    case 8:
      stateDuration = 30L;
      removeCommand(backCommand);
      break;
    case 9: {
      addCommand(backCommand);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Returns 1 for gravity when settleCells reports true, else 2 to blink when markMatches reports
   * true, else 0 for a new pair; markMatches runs only when nothing settled, and connections are
   * recomputed in every case for drawing.
   */
  private int resolveNextState() {
    boolean settled = board.settleCells();
    boolean matched = !settled && board.markMatches();
    board.computeConnections();
    if (matched) {
      return 2;
    }
    if (settled) {
      return 1;
    }
    return 0;
  }

  /**
   * Returns true once after an exit request, clearing ready; every other path returns false.
   */
  public boolean update(long dt) {
    if (!ready) {
      return false;
    }
    if (exitRequested) {
      ready = false;
      return true;
    }
    if (currentScreen != null) {
      currentScreen.update(dt);
      // Navigation takes one key per update, in the order up, down, left, right.
      if (currentScreen.state == CharPicker.STATE_ACTIVE) {
        if (currentScreen == levelScreen) {
          // stateTimer is -1 after setState, so the first active update only zeroes it.
          if (stateTimer < 0L) {
            stateTimer = 0L;
          } else {
            stateTimer += dt;
            if (stateTimer > 3000L) {
              // The 3 s total stays in stateTimer, so the first state 0 tick after the picker
              // closes fires at once.
              hideScreen();
            }
          }
        } else if (currentScreen == victoryScreen) {
          if (stateTimer < 0L) {
            stateTimer = 0L;
          } else {
            stateTimer += dt;
            if (stateTimer > 9000L) {
              hideScreen();
            }
          }
        } else if ((pendingKeys & 4) != 0) {
          currentScreen.moveUp();
        } else if ((pendingKeys & 8) != 0) {
          currentScreen.moveDown();
        } else if ((pendingKeys & 1) != 0) {
          currentScreen.moveLeft();
        } else if ((pendingKeys & 2) != 0) {
          currentScreen.moveRight();
        }
      } else if (currentScreen.state == CharPicker.STATE_HIDDEN) {
        // Branches that open another picker or restart return at once, so the new picker is not
        // cleared below.
        if (currentScreen == menuScreen) {
          switch (currentScreen.selectedRow) {
          case 0:
            setState(5);
            break;
          case 1:
            showScreen(1);
            return false;
          case 2:
            setState(7);
            break;
          case 3:
            exitRequested = true;
            break;
          default:
            break;
          }
        } else if (currentScreen == gameOverScreen) {
          switch (currentScreen.selectedRow) {
          case 0:
            startLevel(0);
            return false;
          case 1:
            setState(6);
            break;
          default:
            break;
          }
        } else if (currentScreen == pauseScreen) {
          switch (currentScreen.selectedRow) {
          case 0:
            addCommand(pauseCommand);
            break;
          case 1:
            setState(6);
            break;
          default:
            break;
          }
        } else if (currentScreen == levelScreen) {
          addCommand(pauseCommand);
        } else if (currentScreen == scoreScreen) {
          showScreen(0);
          if (highScoreIndex != -1) {
            saveHighScores();
            highScoreIndex = -1;
          }
          return false;
        } else if (currentScreen == victoryScreen) {
          // This sets highScoreIndex, so state -1 opens name entry when the score qualifies.
          hasHighScoreSlot();
          setState(-1);
        }
        // Lets the next update run the game state.
        currentScreen = null;
      }
    } else {
      if (state == 0) {
        // Holding DOWN, or a latched down press, switches to the 50 ms fast drop.
        if (!isKeyDown(DOWN) && (pendingKeys & 8) == 0) {
          stateDuration = levelDelay;
        } else {
          stateDuration = fastDelay;
        }
      }
      boolean timeUp = false;
      // States -1, 4 and 9 keep a negative duration and run no timer.
      if (stateDuration >= 0L) {
        stateTimer += dt;
        if (stateTimer >= stateDuration) {
          // The overshoot within one step is carried: a 500 ms duration reached at 530 leaves 30, so
          // the next expiry comes after 470 more ms.
          stateTimer %= stateDuration;
          timeUp = true;
        }
      }
      switch (state) {
      case -3:
        if (timeUp) {
          setState(-2);
        }
        break;
      case -2:
        if (timeUp) {
          setState(-1);
        }
        break;
      case -1:
        // Once the score picker is open this branch is not reached again until it closes.
        if (highScoreIndex != -1) {
          showScreen(1);
        }
        break;
      case 0:
        if (board.pairFirst.status == Record.EMPTY) {
          // Spawn logic for new pairs
          boolean scrolled = false;
          // pairCounter grows by 2 per pair, so after six pairs levels from 5 up add garbage. That
          // is one tile per five levels up to four, with rows scrolling from level 25. The counter
          // resets at every level.
          if (pairCounter >= 12) {
            if (level >= 25) {
              scrolled = board.scrollRows();
            } else if (level >= 20) {
              scrolled = board.spawnTiles(4);
            } else if (level >= 15) {
              scrolled = board.spawnTiles(3);
            } else if (level >= 10) {
              scrolled = board.spawnTiles(2);
            } else if (level >= 5) {
              scrolled = board.spawnTiles(1);
            }
            pairCounter = 0;
          }
          // Garbage or a scroll is resolved like a landing; the next pair spawns when the state
          // returns to 0.
          if (scrolled) {
            setState(resolveNextState());
            needsRedraw = true;
          } else {
            if (!board.spawnPair()) {
              // A pair that cannot spawn ends the game with the banner of state 3.
              setState(3);
              needsRedraw = true;
            } else {
              comboIndex = 0;
              pairCounter += 2;
              needsRedraw = true;
            }
          }
        }
        if (board.pairFirst.status != Record.EMPTY && state == 0) {
          try {
            // Moves come before the drop in the same update, one per update: left, then right,
            // then rotation on FIRE. Each plays a 20 ms tone, and a MediaException only skips the
            // sound.
            if ((pendingKeys & 1) != 0) {
              board.movePairLeft();
              Manager.playTone(51, 20, 100);
            } else if ((pendingKeys & 2) != 0) {
              board.movePairRight();
              Manager.playTone(51, 20, 100);
            } else if ((pendingKeys & 16) != 0) {
              board.rotatePair();
              Manager.playTone(51, 20, 100);
            }
          } catch (MediaException ex) {
            // silent
          }
          if (timeUp) {
            // advancePair returns false once the pair has landed.
            if (!board.advancePair()) {
              setState(resolveNextState());
            }
          }
        }
        break;
      case 1:
        if (timeUp) {
          // Gravity steps every 200 ms until applyGravity reports false.
          if (!board.applyGravity()) {
            setState(resolveNextState());
          }
        }
        break;
      case 2:
        if (timeUp) {
          // At 50 ms per tick, matched cells blink for 10 ticks, 500 ms, before they are
          // collected.
          tickCount += 1;
          if (tickCount >= 10L) {
            int cleared = board.collectCleared();
            cellsCleared += cleared;
            // At level 2, a first clear of 4 cells with comboIndex 0 scores 4 * 3 = 12; a chained
            // clear of 4 with comboIndex 1 scores 12 + 300 = 312.
            score += cleared * (level + 1) + comboIndex * (level + 1) * 100;
            comboIndex++;
            needsRedraw = true;
            setState(resolveNextState());
            try {
              Manager.playTone(81, 20, 100);
            } catch (MediaException ex2) {
              // silent
            }
          }
        }
        // Only collection raises cellsCleared; after level 30 the game goes to state 4 instead of
        // a new level.
        if (cellsCleared >= cellsGoal) {
          if (level < maxLevel) {
            startLevel(level + 1);
            break;
          }
          setState(4);
        }
        break;
      case 3:
        if (timeUp) {
          // The banner moves 16 px per 30 ms tick from -80, passing 0 and clamping at 3 on the
          // sixth tick, then holds for 3000 ms.
          if (slideOffset < 3) {
            slideOffset = (short) (slideOffset + 16);
            if (slideOffset >= 3) {
              slideOffset = 3;
              stateTimer = 0L;
              stateDuration = 3000L;
            }
          } else {
            slideOffset = -80;
            // A qualifying score slides the strips in to the title, which opens name entry;
            // otherwise the game-over picker offers restart or quit.
            if (hasHighScoreSlot()) {
              setState(6);
            } else {
              showScreen(4);
            }
            break;
          }
        }
        break;
      case 4:
        showScreen(5);
        break;
      case 5:
      case 7:
        if (timeUp) {
          // Strips move left 24 px per 30 ms tick in a cascade: a strip moves once started, if it
          // is strip 0, or when the one above has reached -48, two steps behind. Each stops at
          // -129; when none still moves, state 5 starts level 0 and state 7 shows the credits.
          boolean any = false;
          for (int strip = 0; strip < 16; strip++) {
            if (stripOffsets[strip] != 0 || strip == 0 || stripOffsets[strip - 1] <= -48) {
              stripOffsets[strip] -= 24;
            }
            if (stripOffsets[strip] <= -129) {
              stripOffsets[strip] = -129;
            } else {
              any = true;
            }
          }
          if (!any) {
            if (state == 5) {
              startLevel(0);
            } else {
              setState(9);
            }
          }
        }
        break;
      case 6:
      case 8:
        if (timeUp) {
          // The reverse cascade: from -129 a strip moves right 24 px per tick, and the next starts
          // when the one above reaches -48 or more, after four steps (-105, -81, -57, -33). Each
          // stops at 0, then the title follows.
          boolean any = false;
          for (int strip = 0; strip < 16; strip++) {
            if (stripOffsets[strip] > -129 || strip == 0 || stripOffsets[strip - 1] >= -48) {
              stripOffsets[strip] += 24;
            }
            if (stripOffsets[strip] >= 0) {
              stripOffsets[strip] = 0;
            } else {
              any = true;
            }
          }
          if (!any) {
            setState(-1);
          }
        }
        break;
      default:
        break;
      }
    }
    // Latched keys are dropped so they do not carry into the following update.
    pendingKeys = 0;
    return false;
  }

  /**
   * Draws only pieces below row 0 with status above EMPTY; MARKED pieces appear only on even
   * tickCount, which makes them blink in state 2. Cell (2, 3) sits at x = 2 * 10 + 5 = 25, y = 3 *
   * 10 - 7 = 23.
   */
  private void drawPiece(Graphics g, Record piece) {
    if (piece.row > 0 && piece.status > Record.EMPTY) {
      if (piece.status != Record.MARKED || tickCount % 2L == 0L) {
        int x0 = piece.col * cellWidth + 5;
        int y0 = piece.row * cellHeight + startOffset;
        if (piece.type == Record.GARBAGE) {
          g.drawImage(cellImages[5][0], x0, y0, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(cellImages[piece.type][0], x0, y0, Graphics.TOP | Graphics.LEFT);
          // Each flag bit in connections adds one overlay image at a fixed offset.
          if ((piece.connections & 4) != 0) {
            // Flags 4 and 8 sit 2 px down at x0 and x0 + 9; flags 1 and 2 sit 2 px across at y0
            // and y0 + 9.
            g.drawImage(cellImages[piece.type][1], x0, y0 + 2, Graphics.TOP | Graphics.LEFT);
          }
          if ((piece.connections & 8) != 0) {
            g.drawImage(cellImages[piece.type][2], x0 + 9, y0 + 2, Graphics.TOP | Graphics.LEFT);
          }
          if ((piece.connections & 1) != 0) {
            g.drawImage(cellImages[piece.type][3], x0 + 2, y0, Graphics.TOP | Graphics.LEFT);
          }
          if ((piece.connections & 2) != 0) {
            g.drawImage(cellImages[piece.type][4], x0 + 2, y0 + 9, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }

  /**
   * Paints the background by state, then the board for states 0 to 4, the credits for 7 to 9, and
   * the strips for -1 and 5 to 8 on top, so sliding strips uncover the credits. The banner images
   * are drawn last, in state 3 with no picker.
   */
  private void drawGame(Graphics g) {
    boolean showBoard = (state > -1 && state < 5);
    boolean showStrips = (state == -1 || (state > 4 && state < 9));
    boolean showLevelBanner = (state == 3 && currentScreen == null);
    boolean showCredits = (state > 6);
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state < -1) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (state == -3) {
        g.drawImage(screenImages[1], screenWidth / 2 - screenImages[1].getWidth() / 2,
            screenHeight / 2 - screenImages[1].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      } else {
        g.drawImage(screenImages[2], screenWidth / 2 - screenImages[2].getWidth() / 2,
            screenHeight / 2 - screenImages[2].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
      }
    } else if (state > 4) {
      g.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (showBoard) {
      if (showLevelBanner || currentScreen != null) {
        // Set before the checks below, so this frame is a full repaint.
        needsRedraw = true;
      }
      if (showLevelBanner) {
        // During the banner only the band from y 50 to 130 is repainted.
        g.setClip(0, 5 * cellWidth, screenWidth, 8 * cellWidth);
      }
      if (!needsRedraw && !showLevelBanner) {
        // Without a full repaint the clip shrinks to the well, 60 x 120 px at (5, 4), so the side
        // panel keeps its last pixels.
        g.clipRect(5, 4, 6 * cellWidth, 12 * cellHeight);
      }
      g.drawImage(screenImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      if (needsRedraw) {
        // With 25 of 50 cells cleared, about 59 of the 119 px are cut from the top of the bar.
        int filled = fixedToInt(
            fixedMul(fixedDiv(intToFixed(cellsCleared), intToFixed(cellsGoal)),
                     intToFixed(cellHeight * 12 - 1)));
        g.setColor(0xFF00);
        g.fillRect(68, 4 + filled, 3, cellHeight * 12 - 1 - filled);
        drawCount += 1;
        // A garbage collection is requested every 40 full repaints.
        if (drawCount == 40L) {
          System.gc();
          drawCount = 0L;
        }
        textRenderer.drawAlignedText(74, 8 * cellWidth, 49, 10, 1,
            "" + level, g, GlyphFont.ALIGN_CENTER);
        textRenderer.drawAlignedText(74, 10 * cellWidth + 4, 49, 10, 1,
            "" + score, g, GlyphFont.ALIGN_CENTER);
        // -2 means no next pair is known, so the preview is skipped.
        if (board.nextFirstType != -2) {
          g.drawImage(cellImages[board.nextFirstType][0], 87, 12, Graphics.TOP | Graphics.LEFT);
          g.drawImage(cellImages[board.nextSecondType][0], 98, 12, Graphics.TOP | Graphics.LEFT);
        }
      }
      // The falling pair exists apart from the grid and is drawn only in state 0.
      if (state == 0 && board.pairFirst.status != Record.EMPTY) {
        drawPiece(g, board.pairFirst);
        drawPiece(g, board.pairSecond);
      }
      for (int col = 0; col < GemBoard.COLS; col++) {
        for (int row = 0; row < GemBoard.ROWS; row++) {
          drawPiece(g, board.grid[col][row]);
        }
      }
      needsRedraw = false;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    if (showCredits) {
      g.drawImage(screenImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (showStrips) {
      int y = 0;
      for (int strip = 0; strip < 16; strip++) {
        g.drawImage(splashStrips[strip], stripOffsets[strip], y, Graphics.TOP | Graphics.LEFT);
        y += 8;
      }
    }
    if (showLevelBanner) {
      // The two images slide toward each other: the first from x -80 to 3, the second at 65 -
      // slideOffset, from 145 to 62.
      g.drawImage(screenImages[3], slideOffset, 52, Graphics.TOP | Graphics.LEFT);
      g.drawImage(screenImages[4], cellHeight * 4 + 25 - slideOffset, 52,
          Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  public void render(Graphics g) {
    // Nothing is drawn before initialize finishes, after unload or while paused.
    if (ready && !paused) {
      boolean drawBoard = true;
      boolean drawCurrent = false;
      if (currentScreen != null) {
        g.setClip(currentScreen.originX - 5, currentScreen.originY - 5,
            currentScreen.cellWidth + 10, currentScreen.contentHeight + 10);
        // The board behind a picker is repainted only while the picker is closing, clipped to
        // its box plus a 5 px margin.
        drawBoard = (currentScreen.state == CharPicker.STATE_CLOSING);
        drawCurrent = true;
      } else {
        g.setClip(0, 0, getWidth(), getHeight());
      }
      if (drawBoard) {
        drawGame(g);
      }
      if (drawCurrent) {
        currentScreen.paint(g);
      }
    }
  }

  public void onKeyAction(int key) {
    synchronized (this) {
    }
  }

  public void onKeyReleased(int key) {
    synchronized (this) {
      // Input is latched on release rather than press, and ignored while paused.
      if (!paused) {
        // The game actions are folded into the bit flags that update reads.
        switch (key) {
        case UP:
          pendingKeys |= 4;
          break;
        case LEFT:
          pendingKeys |= 1;
          break;
        case RIGHT:
          pendingKeys |= 2;
          break;
        case DOWN:
          pendingKeys |= 8;
          break;
        case FIRE:
          pendingKeys |= 16;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Exit only sets a flag for the next update. Start, Pause and Reset are handled before the
   * picker checks, so Reset leaves the score picker open. Other commands hide the active picker
   * they belong to, and update acts on its row once it is hidden.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == exitCommand) {
      exitRequested = true;
    } else if (command == startCommand) {
      removeCommand(startCommand);
      removeCommand(exitCommand);
      showScreen(0);
    } else if (command == pauseCommand) {
      removeCommand(pauseCommand);
      showScreen(2);
    } else if (command == resetCommand) {
      resetHighScores();
      saveHighScores();
    } else if (currentScreen != null && currentScreen.state == CharPicker.STATE_ACTIVE) {
      if ((command == selectCommand && currentScreen == menuScreen)
          || (command == backCommand && currentScreen == scoreScreen)
          || (command == resetCommand && currentScreen == scoreScreen)
          || (command == okCommand && currentScreen == scoreScreen)
          || (command == selectCommand && currentScreen == pauseScreen)
          || (command == selectCommand && currentScreen == gameOverScreen)) {
        hideScreen();
      }
    } else if (currentScreen == null && command == backCommand && state == 9) {
      setState(8);
    }
  }
}
