/*
 * Runs the front-end menu as a state machine: the current screen is a number that one switch in
 * update and one in paint handle, and the chosen mode, creature, type, map, variant, route or
 * challenge is left in public static fields before MainGame.switchTo(2) starts play. A change of
 * screen goes through setState, which only queues nextState; the next update calls applyState,
 * which picks the new cursor, runs leaveState on the old screen to save or unload, then enterState
 * on the new one to load images and reset values. Many static fields are shared between update and
 * paint, and paint writes some that update reads on the next frame, such as hasMorePages and
 * pageFinished. The drawing helpers build rows, panels, meters and numbers from sprite pieces
 * placed around x 88, and the panel helpers leave the usable text area in textBox for the caller.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
   // The option rows after sound (0) and vibration (1).
   private static final byte OPTION_ROW_DIFFICULTY = 2;
   private static final byte OPTION_ROW_VOLUME = 3;
   private static final byte OPTION_ROW_RESET = 4;

   /**
    * Number of main menu entries: five fixed ones, plus MainGame.extraLinkCount when
    * MainGame.hasExtraLinks is set. It is the modulus for up and down moves and for the rolling
    * list drawn in paint.
    */
   private byte mainItemCount;
   private MainGame game;
   /**
    * Current screen, -1 until the first applyState. Both update and paint switch on it; neither
    * has a case for state 2.
    */
   private byte state = -1;
   /**
    * Screen queued by setState, or -1 when nothing is pending. update applies it at the start of
    * the next frame, so code after a setState call in the same frame still runs against the old
    * state.
    */
   private byte nextState = -1;
   /**
    * Screen to resume on when a new Menu is built. The first main menu action sets it to 12 while
    * MainGame.demo is on; the constructor uses and clears it only when demo is off.
    */
   public static byte pendingState = -1;
   /**
    * Blink counter: tickBlink and updateTextPages count it up to 8 and on the next call reset it
    * and flip blinkPhase, so the phase changes on every ninth call.
    */
   public static byte blinkTimer = 0;
   /**
    * Cursor of the current screen; its range depends on state: main menu item, option row 0 to 4,
    * creature or type entry 0 to 7, map 0 to 7, variant 0 or 1, route 0 to 3, challenge row 0 to
    * 3. applyState sets it on every change of screen.
    */
   public static byte selection;
   /**
    * Main menu cursor, stored by applyState whenever state 0 is left, and put back and then zeroed
    * when state 0 is entered again.
    */
   private static byte savedMainSelection = 0;
   /**
    * Cursor of a parent screen while a child screen is open. applyState stores it on entering 3,
    * 4, 5 or 11 and swaps it back with selection on entering a screen without its own case.
    */
   public static byte savedSelection = 0;
   /**
    * Set in paint for state 19 from the result of Canvas.drawTextBlock; update reads it on the
    * next confirm to decide between turning the story page and only scrolling the text.
    */
   private static boolean pageFinished = false;
   /**
    * Choices from the selection screens, left here for play to read. applyState treats a negative
    * value as nothing chosen and starts that screen's cursor at 0.
    */
   public static byte selectedCreature = -1;
   public static byte selectedType = -1;
   public static byte routeIndex = -1;
   public static byte selectedMap = -1;
   public static byte selectedVariant = -1;
   public static byte selectedChallenge = -1;
   /**
    * Position within the chosen route's row of MapEventTable.storyLevelMaps; a story run starts it
    * at 0.
    */
   public static byte stageIndex = -1;
   public static byte[] rankPoints = new byte[]{10, 8, 6, 4, 2, 0};
   /**
    * Eight running totals, zeroed when a story run starts from the type screen.
    */
   public static byte[] totals = new byte[8];
   /**
    * Which of the eight maps can be confirmed on the map screen. enterState fills it per route
    * from MapEventTable.storyLevelMaps and unlockedLevels for state 15, and marks every listed map
    * open for state 18.
    */
   private boolean[] mapUnlocked = new boolean[8];
   /**
    * Page index shared by several screens: the paged texts of states 8 and 10, the item pages of
    * state 9, the challenge pages of 18 and the story pages of 19. leaveState resets it when most
    * of these are left.
    */
   public static byte page = 0;
   /**
    * Page of state 8 kept while the item pages of state 9 are open, so going back to 8 lands on
    * the page that was left.
    */
   public static byte savedPage = 0;
   /**
    * Written during paint, by drawTextPage from the text block result and by drawItemPage as
    * textId != 13, and read by updateTextPages to allow paging forward.
    */
   public static boolean hasMorePages = false;
   /**
    * First line shown in the story text box. Each confirm adds one box of lines; a new page resets
    * it to 0.
    */
   private static short textScroll;
   /**
    * Set when the main menu has more than five entries. The menu then rolls its list around the
    * cursor, animates only the focused row and shows two extra sprites. Nothing in this class
    * clears it.
    */
   private static boolean wrapMainMenu = false;
   private static boolean menuSoundStarted = false;
   /**
    * Set after the last story page so paint hides the speech bubble; entering state 19 clears it.
    */
   private static boolean storyFinished = false;
   /**
    * Shared temporaries. drawBackground, drawCappedBar and drawNumber overwrite scratch
    * (drawNumber also scratchIndex), so paint code must not keep a value in them across such
    * calls.
    */
   private static int scratch;
   private static int scratchIndex;
   /**
    * Horizontal slide on the creature (13) and route (17) screens: 0 idle, -1 after Left, 1 after
    * Right. While it is non-zero, confirm and further moves are ignored.
    */
   private static byte scrollDirection = 0;
   /**
    * Pixel offset of the sliding icons. update steps it by 10 on the creature screen or 20 on the
    * route screen per frame and sets it back to 0 when the slide ends.
    */
   private static int scrollOffset = 0;
   /**
    * Scroll of the 47 px background tiles, cycling 0 to 46 through advanceTiles once per update.
    */
   private static int tileOffset;
   /**
    * Animation frame of each row, 0 to 6: 0 and 6 are still frames with text, 1 to 5 index the
    * transition strip. It is indexed by selection, so selection must stay within 0 to 7 wherever
    * animateSlots or focusSlot runs.
    */
   private static byte[] slotAnim = new byte[8];
   /**
    * Geometry of the last panel drawn: panelRows covers the text, panelSegments is how many middle
    * pieces are drawn and panelTop is the y of the first piece.
    */
   private static int panelRows;
   private static int panelSegments;
   private static int panelTop;
   /**
    * Marker extents for the outline mode of drawMeter: 6 px split 3 and 3 around the value,
    * trimmed so the marker stays inside the 60 px track.
    */
   private static int markerWidth;
   private static int markerLeft;
   private static int markerRight;
   /**
    * Y of the first or centre row on the current screen. paint sets it per state before drawing
    * rows 24 px apart; in state 4 it steps down 38 px per block.
    */
   public static int baseY;
   /**
    * x, y, width and height of the text area left by the last panel drawn; drawTextBlock calls in
    * paint read it right after.
    */
   public static int[] textBox = new int[4];
   /**
    * Sum of all entries of game.mapScores, computed on entering state 4 and shown there.
    */
   private short totalScore;
   /**
    * Shared temporaries: paint for state 17 uses them as icon frame row and column, and
    * drawNumberFormatted reuses them as digit and place value.
    */
   private static byte frameRow;
   private static byte frameColumn;
   /**
    * Clip passed with the sliding sprites; enterState replaces it with one from Canvas.clipFor for
    * states 13 and 17.
    */
   private int[] spriteClip = new int[3];
   /**
    * x and y of the creature entry being drawn in state 13.
    */
   private int[] iconPos = new int[2];
   private static byte piece;
   /**
    * Maps the type screen's cursor to a type id; cursor 2, for example, gives type 4. Unlock
    * checks, stats and images on that screen all go through it.
    */
   private byte[] typeOrder = new byte[]{0, 1, 4, 5, 2, 6, 3, 7};
   /**
    * Scroll of the map strip. scrollStrip lowers it by 1 per frame and the remainder keeps it
    * between 0 and -113, the width of two 57 px strip tiles, so the two alternating tiles repeat
    * without a seam.
    */
   private static int stripOffset = 0;
   /**
    * 0 or 1, flipped by the blink counter. The arrow helpers pick their frame by it, and the main
    * menu blanks the first extra link name while it is 1.
    */
   public static byte blinkPhase = 0;

   /**
    * Builds the menu for one visit: sets the entry count, resets play options to menu defaults and
    * queues the first screen. The queued screen takes effect on the first update, so paint draws
    * nothing before that.
    */
   public Menu(MainGame game, byte initialState) {
      this.game = game;
      if (MainGame.hasExtraLinks) {
         this.mainItemCount = (byte)(5 + MainGame.extraLinkCount);
      } else {
         this.mainItemCount = 5;
      }

      // Beyond five entries the list no longer fits the five rows that paint draws, so the rolling
      // layout is used.
      if (this.mainItemCount > 5) {
         wrapMainMenu = true;
      }

      // Menu defaults for play options; later screens change them: challenge 1 and mode row 2 turn
      // life pickups on, mode 4 turns bonus pickups and badges off.
      MainGame.lifePickupsOn = false;
      MainGame.bonusPickupsOn = true;
      MainGame.badgesOn = true;
      selectedChallenge = -1;
      menuSoundStarted = false;
      // A resume target left before play wins over initialState unless MainGame.demo is on.
      if (pendingState != -1 && !MainGame.demo) {
         this.setState(pendingState);
         pendingState = -1;
      } else {
         this.setState(initialState);
      }

      // loadImages loads the sprites used on every screen; dispose releases them.
      Canvas.resetOffsets();
      loadImages();
   }

   /**
    * Runs one menu frame: applies any queued screen change, advances the background scroll and row
    * animation, then handles at most one key for the current screen. Most cases clear the key
    * buffer after acting; several return on unhandled keys without clearing it.
    */
   public final void update() {
      // Applying the change here, before input, means a screen requested last frame handles this
      // frame's keys with its entry code already run.
      if (this.nextState != -1) {
         this.applyState();
      }

      advanceTiles();
      // In the rolling main menu only the focused row animates and the others snap to 0; elsewhere
      // every row eases toward its target.
      if (this.state == 0 && wrapMainMenu) {
         focusSlot();
      } else {
         animateSlots();
      }

      switch(this.state) {
      case 0:
         if (MainGame.hasExtraLinks && !Rng.checkCheat(MainGame.inputBuffer)) {
            Rng.cheatFlags = 0;
            return;
         }

         // Cheat flags: bit 0 unlocks everything, bit 1 sets the player action flag.
         if ((Rng.cheatFlags & 1) == 1) {
            // 4 lets every route 0 to 3 pass the selection <= unlockedLevels tests on the route
            // screen and opens every route in the map screen's loop, which runs over four routes.
            this.game.unlockedLevels = 4;
            for(byte idx = 0; idx < 8; ++idx) {
               this.game.typeUnlocked[idx] = true;
            }

            for(byte idx = 0; idx < 8; ++idx) {
               this.game.creatureUnlocked[idx] = true;
            }

            this.game.cheatUnlocked = true;
            this.game.duelSeriesUnlocked = true;
            this.game.bonusModeUnlocked = true;
            this.game.itemOneUnlocked = true;
            Rng.cheatFlags = 0;
         } else if ((Rng.cheatFlags & 2) == 2) {
            PlayerCar.debugKeys = true;
            Rng.cheatFlags = 0;
         }

         switch(MainGame.getPressedKey()) {
         // Key code 32, the left soft key and fire all confirm on this and the other screens.
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            // Maps the list position to a fixed action number. Positions 0 and 1 are actions 0 and
            // 1, the next extraLinkCount positions are 2 upward, and the rest shift to 5, 6 and 7.
            // With one extra link, position 2 is action 2 and positions 3, 4, 5 are 5, 6, 7.
            if (selection >= 2 + MainGame.extraLinkCount) {
               scratch = selection + 3 - MainGame.extraLinkCount;
            } else {
               scratch = selection;
            }

            switch(scratch) {
            // Action 0 opens mode selection; with MainGame.demo on it instead starts play at once
            // with mode -1 and leaves 12 in pendingState.
            case 0:
               if (!MainGame.demo) {
                  this.setState((byte)12);
                  break;
               }
               pendingState = 12;
               MainGame.mode = -1;
               this.game.switchTo((byte)2);
               break;
            // Action 1 starts play directly; mode -1 makes applyState put the mode cursor on 0 if
            // mode selection is opened later.
            case 1:
               MainGame.mode = -1;
               this.game.switchTo((byte)2);
               break;
            case 2:
               // Actions 2 to 4 open an extra link only when that many links exist.
               if (MainGame.extraLinkCount > 0) {
                  Rng.openExtraLink(0);
               }
               break;
            case 3:
               if (MainGame.extraLinkCount > 1) {
                  Rng.openExtraLink(1);
               }
               break;
            case 4:
               if (MainGame.extraLinkCount > 2) {
                  Rng.openExtraLink(2);
               }
               break;
            case 5:
               this.setState((byte)1);
               break;
            case 6:
               this.setState((byte)7);
               break;
            case 7:
               this.setState((byte)11);
               break;
            default:
               break;
            }
            break;
         case MainGame.CODE_UP:
            // Adding mainItemCount - 1 instead of subtracting 1 keeps the value non-negative
            // before the remainder, so 0 wraps to the last entry.
            selection = (byte)((selection + this.mainItemCount - 1) % this.mainItemCount);
            if (wrapMainMenu) {
               focusSlot();
            }
            break;
         case MainGame.CODE_DOWN:
            selection = (byte)((selection + 1) % this.mainItemCount);
            if (wrapMainMenu) {
               focusSlot();
            }
            break;
         default:
            // Other keys only tick the blink in the rolling menu; both branches clear the buffer.
            if (wrapMainMenu) {
               tickBlink();
               break;
            }
            MainGame.clearKeys();
            return;
         }

         MainGame.clearKeys();
         return;
      // Options screen with rows 0 to 4: sound, vibration, difficulty screen, volume, and the
      // reset confirmation of state 5.
      case 1:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            switch(selection) {
            case 0:
               // When toggleSound returns true the menu sound is played again and marked started,
               // so enterState does not start it a second time.
               if (this.game.toggleSound()) {
                  menuSoundStarted = true;
                  Rng.playSound(Rng.SOUND_MENU);
               }
               break;
            case 1:
               this.game.toggleVibration();
               break;
            default:
               if (selection == OPTION_ROW_DIFFICULTY) {
                  this.setState((byte)3);
                  break;
               }
               if (selection == OPTION_ROW_VOLUME) {
                  // Volume cycles through MainGame.volumeLevelCount levels; with four levels, 3
                  // goes to 0. Music is stopped, the new level set and music started again.
                  this.game.volumeLevel = (byte)((this.game.volumeLevel + 1) % MainGame.volumeLevelCount);
                  MainGame.setMusic(false);
                  MainGame.setVolume(this.game.volumeLevel);
                  MainGame.startMusic();
                  break;
               }
               if (selection == OPTION_ROW_RESET) {
                  this.setState((byte)5);
               }
               break;
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)0);
            break;
         case MainGame.CODE_UP:
            if (MainGame.volumeAvailable) {
               // With volume control every row 0 to 4 is reachable and the cursor wraps.
               selection = (byte)((selection + 5 - 1) % 5);
               break;
            }
            // Without volume control the volume row (OPTION_ROW_VOLUME) is skipped in both
            // directions. Moving up from row 4 lands on 2.
            if ((selection = (byte)((selection + 5 - 1) % 5)) == OPTION_ROW_VOLUME) {
               --selection;
            }
            break;
         case MainGame.CODE_DOWN:
            if (MainGame.volumeAvailable) {
               selection = (byte)((selection + 1) % 5);
               break;
            }
            // Moving down from row 2 skips the hidden volume row and lands on 4.
            if ((selection = (byte)((selection + 1) % 5)) == OPTION_ROW_VOLUME) {
               ++selection;
            }
            break;
         default:
            MainGame.clearKeys();
            return;
         }

         MainGame.clearKeys();
         return;
      // Difficulty choice between 0 and 1; applyState has already put the cursor on
      // game.difficulty.
      case 3:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            // Confirm stores the choice and falls through to the back key's setState(1), so both
            // keys return to options but only confirm changes difficulty.
            this.game.difficulty = selection;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)1);
            break;
         case MainGame.CODE_UP:
         case MainGame.CODE_DOWN:
            // With two rows, up and down both toggle between 0 and 1.
            selection = (byte)(1 - selection);
            break;
         default:
            return;
         }

         MainGame.clearKeys();
         return;
      // Summary screen: only the right soft key is handled, returning to state 7.
      case 4:
         switch(MainGame.getPressedKey()) {
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)7);
            MainGame.clearKeys();
            return;
         default:
            return;
         }
      // Confirmation screens sharing one handler: 5 resets saved data, 11 stops the menu sound and
      // sets Rng.quitState to 2. applyState starts their cursor on 1.
      case 5:
      case 11:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            switch(this.state) {
            case 5:
               // resetData(true) runs before the acknowledgement screen 6, whose confirm returns
               // to the main menu.
               this.game.resetData(true);
               this.setState((byte)6);
               break;
            case 11:
               Rng.stopSound(Rng.SOUND_MENU);
               Rng.quitState = 2;
               break;
            default:
               break;
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            switch(this.state) {
            case 5:
               this.setState((byte)1);
               break;
            case 11:
               this.setState((byte)0);
               break;
            default:
               break;
            }
            break;
         default:
            return;
         }

         MainGame.clearKeys();
         return;
      case 6:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            this.setState((byte)0);
            MainGame.clearKeys();
            return;
         default:
            return;
         }
      // Three-row submenu: row 0 opens the paged text of state 8, row 1 that of state 10, row 2
      // the summary of state 4.
      case 7:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            if (selection == 0) {
               this.setState((byte)8);
               break;
            }
            if (selection == 1) {
               this.setState((byte)10);
               break;
            }
            if (selection == 2) {
               this.setState((byte)4);
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)0);
            break;
         case MainGame.CODE_UP:
            selection = (byte)((selection + 3 - 1) % 3);
            break;
         case MainGame.CODE_DOWN:
            selection = (byte)((selection + 1) % 3);
            break;
         default:
            return;
         }

         MainGame.clearKeys();
         return;
      // States 8, 9 and 10 share the paging logic in updateTextPages.
      case 8:
         this.updateTextPages();
         return;
      case 9:
         this.updateTextPages();
         return;
      case 10:
         this.updateTextPages();
         return;
      // Mode selection, rows 0 to 4. Row 0 leads to route selection (17), row 1 to the story pages
      // (19), row 2 to creature selection or, with no unlocked levels, straight to maps (15), and
      // rows 3 and 4 to creature selection.
      case 12:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            switch(selection) {
            case 0:
               this.setState((byte)17);
               break;
            case 1:
               MainGame.setMusic(false);
               this.setState((byte)19);
               break;
            case 2:
               // Row 2 turns life pickups on; entering state 12 again turns them off.
               MainGame.lifePickupsOn = true;
               if (this.game.unlockedLevels == 0) {
                  this.setState((byte)15);
                  break;
               }
               this.setState((byte)13);
               break;
            default:
               this.setState((byte)13);
               break;
            }

            // Set after setState, which only queues the change. MainGame.mode is in place before
            // applyState runs next frame.
            MainGame.mode = selection;
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)0);
            break;
         case MainGame.CODE_UP:
            // Skips locked rows: 2 while unlockedLevels is 0, 3 without duelSeriesUnlocked, 4
            // without bonusModeUnlocked. Rows 0 and 1 are never skipped, so the loop always ends.
            do {
               selection = (byte)((selection + 5 - 1) % 5);
            } while(selection == 2 && this.game.unlockedLevels == 0 || selection == 3 && !this.game.duelSeriesUnlocked || selection == 4 && !this.game.bonusModeUnlocked);
            break;
         case MainGame.CODE_DOWN:
            do {
               selection = (byte)((selection + 1) % 5);
            } while(selection == 2 && this.game.unlockedLevels == 0 || selection == 3 && !this.game.duelSeriesUnlocked || selection == 4 && !this.game.bonusModeUnlocked);
            break;
         default:
            return;
         }

         MainGame.clearKeys();
         return;
      // Creature selection: eight entries in two rows of four, selection 0 to 3 and 4 to 7.
      // Creature.displayOrder maps an entry to its creature id.
      case 13:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            // Only an unlocked creature can be confirmed, and not during a slide.
            if (this.game.creatureUnlocked[Creature.displayOrder[selection]] && scrollDirection == 0) {
               selectedCreature = Creature.displayOrder[selection];
               this.setState((byte)14);
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            // Mode 0 reached this screen from route selection (17); the other modes reached it
            // from mode selection.
            switch(MainGame.mode) {
            case 0:
               this.setState((byte)17);
               break;
            default:
               this.setState((byte)12);
               break;
            }
            break;
         // Left and Right only start a slide; the cursor itself moves when the slide ends below,
         // and the left label stays cleared until then.
         case MainGame.CODE_LEFT:
            if (scrollDirection == 0) {
               scrollDirection = -1;
               Rng.leftLabel = -1;
            }
            break;
         case MainGame.CODE_RIGHT:
            if (scrollDirection == 0) {
               scrollDirection = 1;
               Rng.leftLabel = -1;
            }
            break;
         case MainGame.CODE_UP:
            if (scrollDirection == 0) {
               // Up and down jump to the same column in the other row; adding 4 and subtracting 4
               // give the same result mod 8, so 1 becomes 5 and 5 becomes 1.
               selection = (byte)((selection + 4) % 8);
               if (this.game.creatureUnlocked[Creature.displayOrder[selection]]) {
                  // Rng.leftLabel is 0 when the focused entry can be confirmed and -1 when it is
                  // locked, here and on the other selection screens.
                  Rng.leftLabel = 0;
                  break;
               }
               Rng.leftLabel = -1;
            }
            break;
         case MainGame.CODE_DOWN:
            if (scrollDirection == 0) {
               selection = (byte)((selection + 8 - 4) % 8);
               if (this.game.creatureUnlocked[Creature.displayOrder[selection]]) {
                  Rng.leftLabel = 0;
                  break;
               }
               Rng.leftLabel = -1;
            }
            break;
         default:
            break;
         }

         MainGame.clearKeys();
         // Slide step of 10 px per frame until the offset reaches 47 either way, five frames (-10
         // to -50); then the cursor moves one column within its row.
         if (scrollDirection > 0) {
            tickBlink();
            if ((scrollOffset -= 10) <= -47) {
               // The cursor wraps inside its row, so 7 becomes 4 and 3 becomes 0, and a slide
               // never changes row.
               if (selection >= 4) {
                  selection = (byte)(4 + (selection + 1) % 4);
               } else {
                  selection = (byte)((selection + 1) % 4);
               }

               scrollOffset = 0;
               scrollDirection = 0;
               if (this.game.creatureUnlocked[Creature.displayOrder[selection]]) {
                  Rng.leftLabel = 0;
               }
               return;
            }
         } else if (scrollDirection < 0) {
            tickBlink();
            if ((scrollOffset += 10) >= 47) {
               if (selection >= 4) {
                  // Adding 8 - 1 before the remainder keeps it non-negative: 4 becomes 4 + 11 % 4
                  // = 7.
                  selection = (byte)(4 + (selection + 8 - 1) % 4);
               } else {
                  selection = (byte)((selection + 4 - 1) % 4);
               }

               scrollOffset = 0;
               scrollDirection = 0;
               if (this.game.creatureUnlocked[Creature.displayOrder[selection]]) {
                  Rng.leftLabel = 0;
               }
               return;
            }
         } else {
            tickBlink();
         }
         return;
      // Type selection over eight entries mapped through typeOrder; confirm records the type and,
      // per mode, either starts play at once or goes on to map selection.
      case 14:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            if (this.game.typeUnlocked[this.typeOrder[selection]]) {
               selectedType = this.typeOrder[selection];
               switch(MainGame.mode) {
               case 0:
                  // Mode 0 starts a story run: totals cleared and the first stage of route
                  // routeIndex, chosen on screen 17.
                  for(byte idx = 0; idx < 8; ++idx) {
                     totals[idx] = 0;
                  }

                  stageIndex = 0;
                  // Story mode starts at stage 0 of the chosen level. The map comes from that
                  // level's entry in storyLevelMaps.
                  selectedMap = MapEventTable.storyLevelMaps[routeIndex][stageIndex];
                  selectedVariant = 0;
                  this.game.switchTo((byte)2);
                  return;
               case 3:
                  // Mode 3 always starts on map 0, variant 0.
                  selectedMap = 0;
                  selectedVariant = 0;
                  this.game.switchTo((byte)2);
                  return;
               case 4:
                  // Mode 4 starts with bonus pickups and badges off; both are on by default from
                  // the constructor.
                  MainGame.bonusPickupsOn = false;
                  MainGame.badgesOn = false;
                  this.game.switchTo((byte)2);
                  return;
               default:
                  // The remaining mode goes on to map selection.
                  this.setState((byte)15);
                  break;
               }
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            MainGame.bonusPickupsOn = true;
            this.setState((byte)13);
            break;
         case MainGame.CODE_LEFT:
            selection = (byte)((selection + 8 - 1) % 8);
            if (this.game.typeUnlocked[this.typeOrder[selection]]) {
               Rng.leftLabel = 0;
               break;
            }
            Rng.leftLabel = -1;
            break;
         case MainGame.CODE_RIGHT:
            selection = (byte)((selection + 1) % 8);
            if (this.game.typeUnlocked[this.typeOrder[selection]]) {
               Rng.leftLabel = 0;
               break;
            }
            Rng.leftLabel = -1;
            break;
         default:
            // The key buffer is cleared only on the frame the blink flips, when tickBlink returns
            // false; the same holds on screens 15, 16 and 18.
            if (!tickBlink()) {
               break;
            }
            return;
         }

         MainGame.clearKeys();
         return;
      // Map selection over eight maps; the strip scrolls every frame and only maps marked in
      // mapUnlocked can be confirmed.
      case 15:
         scrollStrip();
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            if (this.mapUnlocked[selection]) {
               selectedMap = selection;
               this.setState((byte)16);
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            // With no unlocked levels the back key returns to mode selection, the screen that
            // opens this one in that case; otherwise it returns to type selection.
            if (this.game.unlockedLevels == 0) {
               this.setState((byte)12);
               break;
            }
            this.setState((byte)14);
            break;
         case MainGame.CODE_LEFT:
            // The label test counts two maps per unlocked level: with unlockedLevels 1, only maps
            // 0 and 1 get the label.
            if ((selection = (byte)((selection + 8 - 1) % 8)) < this.game.unlockedLevels << 1) {
               Rng.leftLabel = 0;
               break;
            }
            Rng.leftLabel = -1;
            break;
         case MainGame.CODE_RIGHT:
            if ((selection = (byte)((selection + 1) % 8)) < this.game.unlockedLevels << 1) {
               Rng.leftLabel = 0;
               break;
            }
            Rng.leftLabel = -1;
            break;
         default:
            if (!tickBlink()) {
               break;
            }
            return;
         }

         MainGame.clearKeys();
         return;
      // Variant choice, 0 or 1, for selectedMap; confirm starts play.
      case 16:
         scrollStrip();
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            selectedVariant = selection;
            this.game.switchTo((byte)2);
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)15);
            break;
         case MainGame.CODE_LEFT:
            selection = (byte)((selection + 2 - 1) % 2);
            break;
         case MainGame.CODE_RIGHT:
            selection = (byte)((selection + 1) % 2);
            break;
         default:
            if (!tickBlink()) {
               break;
            }
            return;
         }

         MainGame.clearKeys();
         return;
      // Route selection over four routes; routes 0 to unlockedLevels can be confirmed, so with
      // unlockedLevels 1 that is routes 0 and 1.
      case 17:
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            if (this.game.unlockedLevels >= selection && scrollDirection == 0) {
               routeIndex = selection;
               this.setState((byte)13);
            }
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)12);
            break;
         case MainGame.CODE_LEFT:
            if (scrollDirection == 0) {
               scrollDirection = -1;
               Rng.leftLabel = -1;
            }
            break;
         case MainGame.CODE_RIGHT:
            if (scrollDirection == 0) {
               scrollDirection = 1;
               Rng.leftLabel = -1;
            }
            break;
         default:
            break;
         }

         MainGame.clearKeys();
         // Slides move 20 px per frame until 99, five frames, then the cursor steps one route and
         // wraps over 0 to 3.
         if (scrollDirection > 0) {
            tickBlink();
            if ((scrollOffset -= 20) <= -99) {
               scrollOffset = 0;
               scrollDirection = 0;
               if ((selection = (byte)((selection + 1) % 4)) <= this.game.unlockedLevels) {
                  Rng.leftLabel = 0;
               }
               return;
            }
         } else if (scrollDirection < 0) {
            tickBlink();
            if ((scrollOffset += 20) >= 99) {
               scrollOffset = 0;
               scrollDirection = 0;
               if ((selection = (byte)((selection + 4 - 1) % 4)) <= this.game.unlockedLevels) {
                  Rng.leftLabel = 0;
               }
               return;
            }
         } else {
            tickBlink();
         }
         return;
      // Challenge list: eight challenges on two pages of four, numbered page * 4 + selection.
      case 18:
         scrollStrip();
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            // Page 1, row 2, for example, gives challenge 6, which uses creature 1.
            selectedChallenge = (byte)((page << 2) + selection);
            selectedVariant = 0;
            switch(selectedChallenge) {
            case 0:
            case 4:
            case 7:
               selectedCreature = 0;
               break;
            case 1:
               selectedCreature = 0;
               MainGame.lifePickupsOn = true;
               break;
            case 2:
            case 6:
               selectedCreature = 1;
               break;
            case 3:
            case 5:
               selectedCreature = 2;
               break;
            default:
               break;
            }

            // The challenge fixes the map, and the creature number doubles as the type.
            selectedMap = MapEventTable.challengeMaps[selectedChallenge];
            selectedType = selectedCreature;
            this.game.switchTo((byte)2);
            break;
         case MainGame.CODE_RIGHT_SOFT:
            this.setState((byte)12);
            break;
         case MainGame.CODE_LEFT:
            // Page changes wrap over 0 and 1; the check keeps page * 4 + selection below 8.
            if (((page = (byte)((page + 2 - 1) % 2)) << 2) + selection >= 8) {
               --selection;
            }
            break;
         case MainGame.CODE_RIGHT:
            if (((page = (byte)((page + 1) % 2)) << 2) + selection >= 8) {
               --selection;
            }
            break;
         case MainGame.CODE_UP:
            selection = (byte)((selection + 4 - 1) % 4);
            if ((page << 2) + selection >= 8) {
               --selection;
            }
            break;
         case MainGame.CODE_DOWN:
            selection = (byte)((selection + 1) % 4);
            // Down past the last row of a page goes back to row 0.
            if ((page << 2) + selection >= 8) {
               selection = 0;
            }
            break;
         default:
            if (!tickBlink()) {
               break;
            }
            return;
         }

         MainGame.clearKeys();
         return;
      // Story pages: each confirm scrolls the text by one box; once the page's text has been fully
      // shown the next page starts, and after the last page the challenge list opens and progress
      // is saved.
      case 19:
         scrollStrip();
         switch(MainGame.getPressedKey()) {
         case 32:
         case MainGame.CODE_LEFT_SOFT:
         case MainGame.CODE_FIRE:
            // 51 is the box height paint passes to drawTextBlock, so this adds the number of whole
            // lines per box; with a 12 px font that is 4.
            textScroll += 51 / Canvas.fontHeight;
            if (pageFinished) {
               // page is stepped back so it still indexes Layout.storyPages while state 19 is
               // painted until the queued change applies.
               if (++page >= Layout.storyPages.length) {
                  --page;
                  storyFinished = true;
                  this.setState((byte)18);
                  this.game.save();
                  break;
               }
               textScroll = 0;
            }
            break;
         default:
            break;
         }

         MainGame.clearKeys();
         break;
      default:
         break;
      }

   }

   /**
    * Paging for states 8, 9 and 10: Left and Right move through the current text's pages and, at
    * the ends, switch between state 8 and the item pages of state 9. A page change calls
    * enterState without leaveState, which resets the blink and soft keys and, in state 9, loads
    * image 118 again.
    */
   private void updateTextPages() {
      switch(MainGame.getPressedKey()) {
      case MainGame.CODE_RIGHT_SOFT:
         this.setState((byte)7);
         break;
      case MainGame.CODE_LEFT:
         if (page > 0) {
            --page;
            this.enterState();
            break;
         }
         // At page 0 of the item pages, Left returns to state 8, and leaveState restores the saved
         // page there.
         if (this.state == 9) {
            this.setState((byte)8);
         }
         break;
      case MainGame.CODE_RIGHT:
         if (hasMorePages) {
            ++page;
            this.enterState();
            break;
         }
         // At the last page of state 8, Right opens the item pages.
         if (this.state == 8) {
            this.setState((byte)9);
         }
         break;
      default:
         // Same blink step as tickBlink; keys are cleared only on the frame the phase flips.
         if (blinkTimer == 8) {
            blinkTimer = 0;
            blinkPhase = (byte)(1 - blinkPhase);
            break;
         }
         ++blinkTimer;
         return;
      }

      MainGame.clearKeys();
   }

   // Returns false on the frame the blink phase flips.
   private static boolean tickBlink() {
      if (blinkTimer == 8) {
         blinkTimer = 0;
         blinkPhase = (byte)(1 - blinkPhase);
         return false;
      }
      ++blinkTimer;
      return true;
   }

   private static void scrollStrip() {
      // Pre-decrement then remainder by -114: from -113 the next value is -114 % -114 = 0.
      stripOffset = --stripOffset % -114;
   }

   /**
    * Fills the bands above and below when the screen is offset, then tiles sprite 153 across the
    * top every 47 px, starting tileOffset px to the left so the tiles drift left one pixel per
    * frame. It also zeroes scratch.
    */
   public static void drawBackground(Graphics graphics) {
      scratch = 0;
      if (Canvas.offsetX != 0 || Canvas.offsetY != 0) {
         Canvas.fillRect(graphics, 471447, -Canvas.offsetX, -Canvas.offsetY, Rng.screenWidth, Canvas.offsetY);
         Canvas.fillRect(graphics, 471447, -Canvas.offsetX, Rng.screenHeight - 2 * Canvas.offsetY - 1, Rng.screenWidth, Canvas.offsetY + 1);
      }

      for(int x = -tileOffset; x < Rng.screenWidth; x += 47) {
         Canvas.drawSprite(graphics, 153, x - Canvas.offsetX, 0, 20);
      }

   }

   /**
    * Draws two 30 px high strips cut from sprite 153 (source y 24 and 188) along the top and
    * bottom edges, scrolling with tileOffset like drawBackground.
    */
   public static void drawBackdrop(Graphics graphics) {
      for(int x = -tileOffset; x < Rng.screenWidth; x += 47) {
         Canvas.drawSprite(graphics, 153, x - Canvas.offsetX, -Canvas.offsetY, 0, 24, 47, 30, 20);
         Canvas.drawSprite(graphics, 153, x - Canvas.offsetX, Rng.screenHeight - Canvas.offsetY, 0, 188, 47, 30, 36);
      }

   }

   public static void advanceTiles() {
      tileOffset = (tileOffset + 1) % 47;
   }

   /**
    * Every slot falls by 1 per call down to 0, while the selected slot nets +1 (down 1, up 2) up
    * to 6. After a cursor move the old row counts down as the new one counts up; a selected slot
    * at 3 goes to 4.
    */
   public static void animateSlots() {
      for(byte idx = 0; idx < 8; ++idx) {
         --slotAnim[idx];
         if (slotAnim[idx] < 0) {
            slotAnim[idx] = 0;
         }
      }

      slotAnim[selection] += 2;
      if (slotAnim[selection] > 6) {
         slotAnim[selection] = 6;
      }

   }

   /**
    * Rolling main menu variant: the focused slot rises by 1 per call up to 6 and every other slot
    * drops to 0 at once.
    */
   private static void focusSlot() {
      for(byte idx = 0; idx < 8; ++idx) {
         if (idx == selection) {
            if (slotAnim[selection] < 6) {
               ++slotAnim[selection];
            }
         } else {
            slotAnim[idx] = 0;
         }
      }

   }

   /**
    * Called after each change of screen, so the cursor's row shows its still frame 6 at once and
    * every other row shows frame 0.
    */
   public static void resetSlots() {
      for(byte idx = 0; idx < 8; ++idx) {
         slotAnim[idx] = 0;
      }

      slotAnim[selection] = 6;
   }

   /**
    * Draws one row at x 88. Frames 0 and 6 use the still pieces of Layout.slotFrames[0] on sprites
    * 154 and 155 (source x in columns 0 and 4), and frame 6 adds the slotFrames[1] piece 4 px
    * lower. Frames 1 to 5 take piece frame - 1 of a vertical strip on sprites 156 and 157, so
    * frame 3 reads source y 2 * slotFrames[0][3].
    */
   private static void drawSlot(Graphics graphics, int y, byte frame) {
      switch(frame) {
      case 0:
      case 6:
         Canvas.drawSprite(graphics, 154, 88, y, Layout.slotFrames[0][0], Layout.slotFrames[0][1], Layout.slotFrames[0][2], Layout.slotFrames[0][3], 24);
         Canvas.drawSprite(graphics, 155, 88, y, Layout.slotFrames[0][4], Layout.slotFrames[0][1], Layout.slotFrames[0][2], Layout.slotFrames[0][3], 20);
         if (frame == 6) {
            Canvas.drawSprite(graphics, 154, 88, y + 4, Layout.slotFrames[1][0], Layout.slotFrames[1][1], Layout.slotFrames[1][2], Layout.slotFrames[1][3], 24);
            Canvas.drawSprite(graphics, 155, 88, y + 4, Layout.slotFrames[1][4], Layout.slotFrames[1][1], Layout.slotFrames[1][2], Layout.slotFrames[1][3], 20);
            return;
         }
         break;
      default:
         Canvas.drawSprite(graphics, 156, 88, y, 0, Layout.slotFrames[0][3] * (frame - 1), Layout.slotFrames[0][2], Layout.slotFrames[0][3], 24);
         Canvas.drawSprite(graphics, 157, 88, y, 0, Layout.slotFrames[0][3] * (frame - 1), Layout.slotFrames[0][2], Layout.slotFrames[0][3], 20);
         break;
      }

   }

   /**
    * Still row with a literal string. The y expression centres the text in a 24 px row; a 12 px
    * font sits at y + 5.
    */
   private static void drawLabel(Graphics graphics, String text, int y) {
      drawSlot(graphics, y, (byte)0);
      Canvas.drawString(graphics, text, 88, y + (24 - Canvas.fontHeight) / 2 - 1, 17);
   }

   public static void drawTitle(Graphics graphics, int textId, int y) {
      drawSlot(graphics, y, (byte)0);
      Canvas.drawText(graphics, textId, 88, y + (24 - Canvas.fontHeight) / 2 - 1, 17);
   }

   /**
    * Row driven by slotAnim[slot]; text is drawn only on the still frames, so it is hidden while
    * the row animates.
    */
   public static void drawSlotAt(Graphics graphics, int textId, int y, byte slot) {
      drawSlot(graphics, y, slotAnim[slot]);
      if (slotAnim[slot] == 0 || slotAnim[slot] == 6) {
         Canvas.drawText(graphics, textId, 88, y + (24 - Canvas.fontHeight) / 2 - 1, 17);
      }

   }

   public static void drawLabelAt(Graphics graphics, String text, int y, byte slot) {
      drawSlot(graphics, y, slotAnim[slot]);
      if (slotAnim[slot] == 0 || slotAnim[slot] == 6) {
         Canvas.drawString(graphics, text, 88, y + (24 - Canvas.fontHeight) / 2 - 1, 17);
      }

   }

   public static void drawLabelBar(Graphics graphics, int x, int y, int anchor) {
      Canvas.drawSprite(graphics, 189, x, y, anchor);
   }

   /**
    * Text wider than 83 px gets a stretched bar: two pieces of w / 2 + 8 px, the left end of
    * sprite 189 and the piece ending at source x 93, placed either side of x 88. Width 100 gives
    * 58 px pieces at x 59 and 117, the right one from source x 35.
    */
   private static void drawCappedBar(Graphics graphics, int textId, int y) {
      if ((scratch = Rng.textWidth(textId)) > 83) {
         scratch = scratch / 2 + 8;
         Canvas.drawSprite(graphics, 189, 88 - scratch / 2, y, 0, 0, scratch, 11, 17);
         Canvas.drawSprite(graphics, 189, 88 + scratch / 2, y, 93 - scratch, 0, scratch, 11, 17);
         return;
      }
      drawLabelBar(graphics, 88, y, 17);
   }

   /**
    * Sizes a panel for the given number of text lines, centres it on y 110, draws it and leaves
    * the text area in textBox.
    */
   public static void drawTextPanel(Graphics graphics, int lines) {
      // panelRows is the number of whole segment rows needed to cover lines * fontHeight, rounded
      // up.
      if ((panelRows = lines * Canvas.fontHeight / Layout.slotFrames[3][3]) * Layout.slotFrames[3][3] < lines * Canvas.fontHeight) {
         ++panelRows;
      }

      // Less than 4 px of spare height adds one more segment; otherwise fewer than two rows are
      // raised to two segments.
      if (panelRows * Layout.slotFrames[3][3] < lines * Canvas.fontHeight + 4) {
         panelSegments = panelRows + 1;
      } else if (panelRows < 2) {
         panelSegments = 2;
      } else {
         panelSegments = panelRows;
      }

      // Centres the segment stack on y 110. In the example above, 8 * 20 / 2 = 80, so panelTop is
      // 30.
      panelTop = 110 - panelSegments * Layout.slotFrames[3][3] / 2;
      drawPanelFrame(graphics);
      // drawPanelFrame sets textBox[3] to the full segment height, so this must come after it to
      // narrow the box to the exact text height.
      textBox[3] = lines * Canvas.fontHeight;
   }

   /**
    * Panel with a fixed number of middle segments; panelTop is y plus the cap height from
    * Layout.slotFrames[2].
    */
   public static void drawPanel(Graphics graphics, int rows, int y) {
      panelRows = rows;
      panelSegments = rows;
      panelTop = y + Layout.slotFrames[2][3];
      drawPanelFrame(graphics);
   }

   /**
    * Draws the top cap (slotFrames[2]), panelSegments middle pieces (slotFrames[3]) stacked from
    * panelTop, and the bottom cap (slotFrames[4]) after the last one, each from sprites 154 and
    * 155 at x 88.
    */
   private static void drawPanelFrame(Graphics graphics) {
      Canvas.drawSprite(graphics, 154, 88, panelTop, Layout.slotFrames[2][0], Layout.slotFrames[2][1], Layout.slotFrames[2][2], Layout.slotFrames[2][3], 40);
      Canvas.drawSprite(graphics, 155, 88, panelTop, Layout.slotFrames[2][4], Layout.slotFrames[2][1], Layout.slotFrames[2][2], Layout.slotFrames[2][3], 36);

      for(byte segment = 0; segment < panelSegments; ++segment) {
         Canvas.drawSprite(graphics, 154, 88, panelTop + segment * Layout.slotFrames[3][3], Layout.slotFrames[3][0], Layout.slotFrames[3][1], Layout.slotFrames[3][2], Layout.slotFrames[3][3], 24);
         Canvas.drawSprite(graphics, 155, 88, panelTop + segment * Layout.slotFrames[3][3], Layout.slotFrames[3][4], Layout.slotFrames[3][1], Layout.slotFrames[3][2], Layout.slotFrames[3][3], 20);
      }

      Canvas.drawSprite(graphics, 154, 88, panelTop + panelSegments * Layout.slotFrames[3][3], Layout.slotFrames[4][0], Layout.slotFrames[4][1], Layout.slotFrames[4][2], Layout.slotFrames[4][3], 24);
      Canvas.drawSprite(graphics, 155, 88, panelTop + panelSegments * Layout.slotFrames[3][3], Layout.slotFrames[4][4], Layout.slotFrames[4][1], Layout.slotFrames[4][2], Layout.slotFrames[4][3], 20);
      // Every gauge leaves its text area in textBox. Callers read these values right after
      // drawing, and drawItemPage changes them in place.
      textBox[0] = 23;
      textBox[1] = panelTop;
      textBox[2] = 130;
      textBox[3] = panelRows * Layout.slotFrames[3][3];
   }

   /**
    * Counts the text's lines at width 130, the panel's text width, sizes the panel for them and
    * draws the text at y 110, where drawTextPanel centres the panel.
    */
   public static void drawMessage(Graphics graphics, int textId) {
      drawTextPanel(graphics, Rng.lineCount(textId, 130));
      Canvas.drawTextBlock(graphics, textId, textBox[0], 110, textBox[2], textBox[3], 0, 3);
   }

   /**
    * Draws a 60 px track for a value of 0 to 100: the width is percent * 60 / 100, so 50 gives 30
    * px. filled draws a three-layer bar of that width; otherwise a 6 px marker sits at that point.
    */
   public static void drawMeter(Graphics graphics, int x, int y, int percent, boolean filled) {
      Canvas.resetClip(graphics);
      Canvas.drawSprite(graphics, 162, x, y, 20);
      int width = percent * 60 / 100;
      x += 15;
      y += 5;
      if (filled) {
         Canvas.fillRect(graphics, Palette.colors[0], x, y, width, 5);
         Canvas.fillRect(graphics, Palette.colors[1], x, y + 1, width, 3);
         Canvas.fillRect(graphics, Palette.colors[2], x, y + 2, width, 1);
         return;
      }

      markerWidth = 6;
      markerRight = 3;
      markerLeft = 3;
      // Near the ends the marker is trimmed to stay in the track: at 100 percent the width is 60,
      // markerRight becomes 0 and the marker covers 57 to 60; at 0 markerLeft becomes 0 and no
      // line is drawn.
      if (width + markerWidth / 2 > 60) {
         markerRight = 60 - width;
      }

      if (width < markerWidth / 2) {
         markerLeft = width;
      }

      Canvas.fillRect(graphics, Palette.colors[0], x + width - markerLeft, y, markerLeft + markerRight, 5);
      Canvas.fillRect(graphics, Palette.colors[1], x + width - markerLeft, y + 1, markerLeft + markerRight, 3);
      Canvas.fillRect(graphics, Palette.colors[2], x + width - markerLeft, y + 2, markerLeft + markerRight, 1);
      if (width > 0) {
         Canvas.drawLine(graphics, Palette.colors[3], x + width - markerLeft, y + 1, x + width + markerRight, y + 1);
      }

   }

   /**
    * Cuts frame badge from sprite 112, taking source x and width from Layout.badgeFrames and a
    * height of 23.
    */
   public static void drawPlaceBadge(Graphics graphics, byte badge, int x, int y, int anchor) {
      Canvas.drawSprite(graphics, 112, x, y, Layout.badgeFrames[badge][0], 0, Layout.badgeFrames[badge][1], 23, anchor);
   }

   /**
    * Draws one page of up to ten lines of text textId in a panel, with arrows where paging is
    * possible, and sets hasMorePages for updateTextPages.
    */
   public static void drawTextPage(Graphics graphics, int textId) {
      drawBackground(graphics);
      drawTextPanel(graphics, 10);
      // Centres this page's lines in 220 px: with 23 lines, page 2 shows 3, and at a 14 px font y
      // is (220 - 42) / 2 = 89.
      textBox[1] = (220 - Math.min(10, Rng.lineCount(textId, textBox[2]) - page * 10) * Canvas.fontHeight) / 2;
      // Draws from line page * 10. The arrow from drawArrowLeft shows when more text follows, and
      // always for text 4, whose last page leads on to the item pages of state 9.
      if ((hasMorePages = !Canvas.drawTextBlock(graphics, textId, textBox[0], textBox[1], textBox[2], textBox[3], page * 10, 17)) || textId == 4) {
         drawArrowLeft(graphics, Layout.arrowPositions[0][0], Layout.arrowPositions[0][1]);
      }

      // The arrow from drawArrowRight shows when Left can go to an earlier page.
      if (page > 0) {
         drawArrowRight(graphics, Layout.arrowPositions[0][0], Layout.arrowPositions[0][1]);
      }

   }

   /**
    * Shows two item entries, textId and textId + 1, beside their icons; state 9 passes 5 + page *
    * 2, so pages 0 to 4 use texts 5 to 14.
    */
   public static void drawItemPage(Graphics graphics, int textId, int pageSize) {
      drawBackground(graphics);
      drawTextPanel(graphics, 10);
      // Narrows and halves the box on every paint to leave a 31 px column for the icons drawn at x
      // 35. This relies on drawTextPanel resetting textBox first.
      textBox[0] += 31;
      textBox[2] = 98;
      textBox[3] /= 2;
      Canvas.drawTextBlock(graphics, textId, textBox[0], Layout.helpIcons[0][1], textBox[2], textBox[3], 0, 6);
      Canvas.drawTextBlock(graphics, textId + 1, textBox[0], Layout.helpIcons[1][1], textBox[2], textBox[3], 0, 6);

      for(byte idx = 0; idx < Layout.helpIcons.length; ++idx) {
         if (Layout.helpIcons[idx][2] == page) {
            // Icons come from a grid of 27 px cells, five per row: icon 7 is source (54, 27).
            Canvas.drawSprite(graphics, 118, 35, Layout.helpIcons[idx][1], 27 * (Layout.helpIcons[idx][0] % 5), Layout.helpIcons[idx][0] >= 5 ? 27 : 0, 27, 27, 3);
         }
      }

      // textId 13 is page 4, the last, so hasMorePages and the forward arrow stop there. The other
      // arrow is always drawn because Left at page 0 returns to state 8.
      if (hasMorePages = textId != 13) {
         drawArrowLeft(graphics, Layout.arrowPositions[0][0], Layout.arrowPositions[0][1]);
      }

      drawArrowRight(graphics, Layout.arrowPositions[0][0], Layout.arrowPositions[0][1]);
   }

   /**
    * Draws the current screen. It also writes values update reads next frame (hasMorePages through
    * the page helpers, pageFinished in state 19), and the panel helpers leave textBox values that
    * later drawTextBlock calls in the same case rely on.
    */
   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         // Five rows from baseY - 48 to baseY + 48, 24 px apart, around the centre row.
         baseY = 108;
         drawBackground(graphics);
         Canvas.drawSprite(graphics, 158, 38, 6 - Canvas.offsetY, 20);

         for(int row = -2; row <= 2; ++row) {
            if (wrapMainMenu) {
               // In the rolling menu the focused entry sits in the centre row; with six entries
               // and selection 0 the rows show entries 4, 5, 0, 1, 2. Otherwise the rows show
               // entries 0 to 4 in order.
               if ((scratchIndex = (selection + row) % this.mainItemCount) < 0) {
                  scratchIndex += this.mainItemCount;
               }
            } else {
               scratchIndex = row + 2;
            }

            // Same position-to-action mapping as update, so each label matches the action confirm
            // runs for that position.
            if (scratchIndex >= 2 + MainGame.extraLinkCount) {
               scratch = (scratchIndex + (3 - MainGame.extraLinkCount)) % 8;
            } else {
               scratch = scratchIndex;
            }

            switch(scratch) {
            case 0:
               drawSlotAt(graphics, 18, baseY + row * 24, (byte)scratchIndex);
               break;
            case 1:
               drawSlotAt(graphics, 42, baseY + row * 24, (byte)scratchIndex);
               break;
            case 2:
               if (MainGame.extraLinkCount > 0) {
                  // The first extra link's name blinks: an empty label is drawn while blinkPhase
                  // is 1.
                  if (blinkPhase == 0) {
                     drawLabelAt(graphics, MainGame.extraLinkNames[0], baseY + row * 24, (byte)scratchIndex);
                     break;
                  }
                  drawLabelAt(graphics, "", baseY + row * 24, (byte)scratchIndex);
                  break;
               }
               ++scratchIndex;
               break;
            case 3:
               if (MainGame.extraLinkCount > 1) {
                  drawLabelAt(graphics, MainGame.extraLinkNames[1], baseY + row * 24, (byte)scratchIndex);
                  break;
               }
               ++scratchIndex;
               break;
            case 4:
               if (MainGame.extraLinkCount > 2) {
                  drawLabelAt(graphics, MainGame.extraLinkNames[2], baseY + row * 24, (byte)scratchIndex);
                  break;
               }
               ++scratchIndex;
               break;
            case 5:
               drawSlotAt(graphics, 19, baseY + row * 24, (byte)scratchIndex);
               break;
            case 6:
               drawSlotAt(graphics, 43, baseY + row * 24, (byte)scratchIndex);
               break;
            case 7:
               drawSlotAt(graphics, 20, baseY + row * 24, (byte)scratchIndex);
               break;
            default:
               break;
            }
         }

         // The sprites above and below the list appear only in blink phase 0, so they flash.
         if (wrapMainMenu && blinkPhase == 0) {
            Canvas.drawSprite(graphics, 195, 88, baseY - 48, 33);
            Canvas.drawSprite(graphics, 194, 88, baseY + 72, 17);
         }
         return;
      case 1:
         // With the volume row hidden there are four rows, so the block starts 12 px, half a row,
         // lower.
         if (MainGame.volumeAvailable) {
            baseY = 55;
         } else {
            baseY = 67;
         }

         scratch = 0;
         drawBackground(graphics);
         drawTitle(graphics, 19, 14 - Canvas.offsetY);
         drawSlotAt(graphics, 149, baseY, (byte)0);
         drawSlotAt(graphics, 150, baseY + 24, (byte)1);
         drawSlotAt(graphics, 151, baseY + OPTION_ROW_DIFFICULTY * 24, OPTION_ROW_DIFFICULTY);
         if (MainGame.volumeAvailable) {
            drawSlotAt(graphics, 152, baseY + OPTION_ROW_VOLUME * 24, OPTION_ROW_VOLUME);
            scratch = OPTION_ROW_VOLUME;
         } else {
            scratch = OPTION_ROW_DIFFICULTY;
         }

         // The last option (index OPTION_ROW_RESET) moves up a row when the volume row is hidden.
         // Its slot animation index stays 4, matching selection.
         drawSlotAt(graphics, 26, baseY + (scratch + 1) * 24, OPTION_ROW_RESET);
         return;
      case 3:
         baseY = 86;
         drawBackground(graphics);
         drawTitle(graphics, 47, 14 - Canvas.offsetY);
         drawSlotAt(graphics, 29, baseY, (byte)0);
         drawSlotAt(graphics, 30, baseY + 24, (byte)1);
         return;
      // Summary: the total of all map scores with leading zeros, game.duelProgress drawn right to
      // left ending at x 74, digit frame 11, a fixed 16, and game.bestBonus, in blocks 38 px
      // apart.
      case 4:
         drawBackground(graphics);
         drawTitle(graphics, 25, 14 - Canvas.offsetY);
         drawPanel(graphics, 4, 50);
         baseY = 59;
         Canvas.drawText(graphics, 206, 88, baseY, 17);
         Canvas.drawSprite(graphics, 108, 56, 14 + baseY, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
         Canvas.drawSprite(graphics, 109, 75, 14 + baseY, Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
         drawNumberFormatted(graphics, this.totalScore, 92, 14 + baseY, true, true);
         baseY += 38;
         Canvas.drawText(graphics, 207, 88, baseY, 17);
         drawNumberFormatted(graphics, this.game.duelProgress, 74, 14 + baseY, false, false);
         Canvas.drawSprite(graphics, 109, 79, 14 + baseY, Layout.digitFrames[11][0], 0, Layout.digitFrames[11][1], 20, 20);
         drawNumberFormatted(graphics, 16, 100, 14 + baseY, true, false);
         baseY += 38;
         Canvas.drawText(graphics, 214, 88, baseY, 17);
         drawNumberFormatted(graphics, this.game.bestBonus, 74, 14 + baseY, true, true);
         return;
      case 5:
         drawConfirm(graphics, 26);
         return;
      case 6:
         drawBackground(graphics);
         drawMessage(graphics, 28);
         return;
      case 7:
         baseY = 79;
         drawBackground(graphics);
         drawTitle(graphics, 43, 14 - Canvas.offsetY);
         drawSlotAt(graphics, 22, baseY, (byte)0);
         drawSlotAt(graphics, 21, baseY + 24, (byte)1);
         drawSlotAt(graphics, 25, baseY + 48, (byte)2);
         return;
      case 8:
         drawTextPage(graphics, 4);
         return;
      case 9:
         drawItemPage(graphics, 5 + (page << 1), 10);
         return;
      case 10:
         drawTextPage(graphics, 3);
         return;
      case 11:
         drawConfirm(graphics, 20);
         return;
      case 12:
         baseY = 55;
         drawBackground(graphics);
         drawTitle(graphics, 35, 14 - Canvas.offsetY);
         drawSlotAt(graphics, 32, baseY, (byte)0);
         drawSlotAt(graphics, 33, baseY + 24, (byte)1);
         // Locked modes are drawn as blank still rows with sprite 192, matching the rows update
         // skips.
         if (this.game.unlockedLevels > 0) {
            drawSlotAt(graphics, 31, baseY + 48, (byte)2);
         } else {
            drawLabel(graphics, "", baseY + 48);
            Canvas.drawSprite(graphics, 192, 88, baseY + 48 - 2, 17);
         }

         if (!this.game.duelSeriesUnlocked) {
            drawLabel(graphics, "", baseY + 72);
            Canvas.drawSprite(graphics, 192, 88, baseY + 72 - 2, 17);
         } else {
            drawSlotAt(graphics, 34, baseY + 72, (byte)3);
         }

         if (!this.game.bonusModeUnlocked) {
            drawLabel(graphics, "", baseY + 96);
            Canvas.drawSprite(graphics, 192, 88, baseY + 96 - 2, 17);
            return;
         }

         drawSlotAt(graphics, 210, baseY + 96, (byte)4);
         return;
      // Draws the eight creature entries as a carousel: both rows follow the cursor's column,
      // which is shown at position 1.
      case 13:
         drawBackground(graphics);
         drawTitle(graphics, 38, 14);
         drawPanel(graphics, 2, 128);
         drawArrowLeft(graphics, Layout.arrowPositions[3][0], Layout.arrowPositions[3][1]);
         drawArrowRight(graphics, Layout.arrowPositions[3][0], Layout.arrowPositions[3][1]);

         for(byte slot = 0; slot < 8; ++slot) {
            // Position of this slot's column relative to the cursor's column at position 1: with
            // selection 5, slots 0, 1, 2, 3 go to positions 0, 1, 2, 3, and slot 4 to position 0.
            if ((scratch = slot - selection % 4 + 1) < 0) {
               scratch = 4 + scratch;
            } else {
               scratch %= 4;
            }

            // Position 3 is off screen: hidden when idle, otherwise drawn as the incoming column
            // at -1 for a Left slide or at 3 for a Right slide.
            if (scratch >= 3) {
               if (scrollDirection == 0) {
                  continue;
               }

               if (scrollDirection < 0) {
                  scratch = -1;
               } else {
                  scratch = 3;
               }
            }

            // x is the first column plus position times the column step plus the slide offset; y
            // picks one of two rows by slot >= 4.
            this.iconPos[0] = Layout.iconOffsets[0][0][0] + scratch * Layout.iconOffsets[0][0][1] + scrollOffset;
            if (slot >= 4) {
               this.iconPos[1] = Layout.iconOffsets[0][1][1];
            } else {
               this.iconPos[1] = Layout.iconOffsets[0][1][0];
            }

            // Only the cursor's entry gets sprite 237, sprite 171 + 2 * id and the description
            // text; other entries get sprites 192 and 187, plus sprite 172 + 2 * id when unlocked.
            if (scratch == 1 && selection == slot) {
               Canvas.drawSprite(graphics, 237, this.iconPos[0], this.iconPos[1], 20);
               if (this.game.creatureUnlocked[Creature.displayOrder[selection]]) {
                  Canvas.drawSprite(graphics, 171 + (Creature.displayOrder[slot] << 1), this.iconPos[0] + Layout.iconOffsets[1][Creature.displayOrder[slot]][0], this.iconPos[1] + Layout.iconOffsets[1][Creature.displayOrder[slot]][1], 0, 0, Canvas.spriteWidth(171 + (Creature.displayOrder[slot] << 1)), Canvas.spriteHeight(171 + (Creature.displayOrder[slot] << 1)), 20, this.spriteClip);
               }

               if (this.game.creatureUnlocked[Creature.displayOrder[slot]]) {
                  if (selection == 0) {
                     Canvas.drawTextBlock(graphics, 51, textBox[0], 164, textBox[2], textBox[3], 0, 3);
                  } else {
                     Canvas.drawTextBlock(graphics, 51 + Creature.displayOrder[selection], textBox[0], 164, textBox[2], textBox[3], 0, 3);
                  }
               } else {
                  Canvas.drawSprite(graphics, 192, this.iconPos[0] + 13, this.iconPos[1] - 10, 0, 0, Canvas.spriteWidth(192), Canvas.spriteHeight(192), 20, this.spriteClip);
                  if (selection <= 4) {
                     Canvas.drawTextBlock(graphics, 65 + Creature.displayOrder[selection], textBox[0], 164, textBox[2], textBox[3], 0, 3);
                  } else {
                     Canvas.drawTextBlock(graphics, 65 + Creature.displayOrder[selection] - 1, textBox[0], 164, textBox[2], textBox[3], 0, 3);
                  }
               }

               drawDriverName(graphics, 88, 133, Creature.displayOrder[slot], false);
            } else {
               Canvas.drawSprite(graphics, 192, this.iconPos[0] + 13, this.iconPos[1] - 10, 0, 0, Canvas.spriteWidth(192), Canvas.spriteHeight(192), 20, this.spriteClip);
               Canvas.drawSprite(graphics, 187, this.iconPos[0], this.iconPos[1], 0, 0, Canvas.spriteWidth(187), Canvas.spriteHeight(187), 20, this.spriteClip);
               if (this.game.creatureUnlocked[Creature.displayOrder[slot]]) {
                  Canvas.drawSprite(graphics, 172 + (Creature.displayOrder[slot] << 1), this.iconPos[0] + Layout.iconOffsets[1][Creature.displayOrder[slot]][0], this.iconPos[1] + Layout.iconOffsets[1][Creature.displayOrder[slot]][1], 0, 0, Canvas.spriteWidth(172 + (Creature.displayOrder[slot] << 1)), Canvas.spriteHeight(172 + (Creature.displayOrder[slot] << 1)), 20, this.spriteClip);
               } else {
                  Canvas.drawSprite(graphics, 192, this.iconPos[0] + 13, this.iconPos[1] - 10, 0, 0, Canvas.spriteWidth(192), Canvas.spriteHeight(192), 20, this.spriteClip);
               }
            }
         }
         return;
      case 14:
         drawBackground(graphics);
         drawTitle(graphics, 39, 14 - Canvas.offsetY);
         Canvas.fillRect(graphics, 6608127, 30, 45, 24, 24);
         // Layout.digitFrames[n + 1] is digit n, as drawNumberFormatted uses it, so this shows the
         // 1-based entry number selection + 1.
         Canvas.drawSprite(graphics, 109, 43, 48, Layout.digitFrames[selection + 2][0], 0, Layout.digitFrames[selection + 2][1], 20, 17);
         Canvas.fillRect(graphics, 6608127, 45, 79, 86, 30);
         if (this.game.typeUnlocked[this.typeOrder[selection]]) {
            Canvas.drawSprite(graphics, 163 + this.typeOrder[selection], 49, 52, 20);
         }

         drawPanel(graphics, 2, 124);
         if (!this.game.typeUnlocked[this.typeOrder[selection]]) {
            Canvas.drawSprite(graphics, 192, 84, 71, 20);
            Canvas.drawTextBlock(graphics, 58 + this.typeOrder[selection], textBox[0], 159, textBox[2], textBox[3], 0, 3);
         } else {
            Canvas.drawText(graphics, 48, 25, 135, 20);
            Canvas.drawText(graphics, 49, 25, 152, 20);
            Canvas.drawText(graphics, 50, 25, 169, 20);
            // Each meter is type stat + creature stat + 1, times 10 percent: stats 2 and 3 give 60
            // percent, 36 px of the 60 px track.
            drawMeter(graphics, 58, 133, (Creature.typeStats[this.typeOrder[selection]][0] + Creature.creatureStats[selectedCreature][0] + 1) * 10, true);
            drawMeter(graphics, 58, 151, (Creature.typeStats[this.typeOrder[selection]][1] + Creature.creatureStats[selectedCreature][1] + 1) * 10, true);
            drawMeter(graphics, 58, 169, (Creature.typeStats[this.typeOrder[selection]][2] + Creature.creatureStats[selectedCreature][2] + 1) * 10, true);
         }

         drawArrowRight(graphics, Layout.arrowPositions[1][0], Layout.arrowPositions[1][1]);
         drawArrowLeft(graphics, Layout.arrowPositions[1][0], Layout.arrowPositions[1][1]);
         return;
      case 15:
         drawBackground(graphics);
         drawTitle(graphics, 40, 14 - Canvas.offsetY);
         drawCappedBar(graphics, 72 + selection, 43);
         Canvas.fillRect(graphics, 8792, -Canvas.offsetX, Layout.stripBands[0][0], Rng.screenWidth, Layout.stripBands[0][1]);
         Canvas.fillRect(graphics, 1611495, -Canvas.offsetX, Layout.stripBands[1][0], Rng.screenWidth, Layout.stripBands[1][1]);
         Canvas.drawText(graphics, 72 + selection, 88, 43, 17);

         // Strip tiles every 57 px from stripOffset, alternating the map's sprites 198 + 2 * map
         // and the next id, until past the right edge.
         for(int tile = 0; stripOffset + tile * 57 < Rng.screenWidth; ++tile) {
            Canvas.drawSprite(graphics, 198 + (selection << 1) + tile % 2, stripOffset + tile * 57 - Canvas.offsetX, Layout.stripBands[1][0], 36);
         }

         if (!this.mapUnlocked[selection]) {
            Canvas.drawSprite(graphics, 192, 88, Layout.stripBands[1][0] - 20, 3);
         }

         drawArrowRight(graphics, Layout.arrowPositions[2][0], Layout.arrowPositions[2][1]);
         drawArrowLeft(graphics, Layout.arrowPositions[2][0], Layout.arrowPositions[2][1]);
         if (this.mapUnlocked[selection]) {
            drawPanel(graphics, 3, 100);
            Canvas.drawTextBlock(graphics, 88 + selection, textBox[0], 151, textBox[2], textBox[3], 0, 3);
         } else {
            drawPanel(graphics, 3, 100);
            Canvas.drawTextBlock(graphics, 80 + selection, textBox[0], 152, textBox[2], textBox[3], 0, 3);
         }

         if (this.mapUnlocked[selection] && MainGame.mode == 2) {
            Canvas.drawSprite(graphics, 108, 2, 73, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
            Canvas.drawSprite(graphics, 109, 22, 73, Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
            // Mode 2 shows the map's total: mapScores holds two entries per map, index map * 2 +
            // variant as state 16 reads it, so map 3 sums entries 6 and 7.
            drawNumberFormatted(graphics, this.game.mapScores[selection << 1] + this.game.mapScores[(selection << 1) + 1], 40, 73, true, false);
         }
         return;
      case 16:
         drawBackground(graphics);
         drawTitle(graphics, 41, 14 - Canvas.offsetY);
         drawCappedBar(graphics, 72 + selectedMap, 43);
         Canvas.drawText(graphics, 72 + selectedMap, 88, 43, 17);

         for(int tile = 0; stripOffset + tile * 57 < Rng.screenWidth; ++tile) {
            Canvas.drawSprite(graphics, 198 + (selectedMap << 1) + tile % 2, stripOffset + tile * 57 - Canvas.offsetX, Layout.stripBands[1][0], 36);
         }

         Canvas.fillRect(graphics, 8792, -Canvas.offsetX, Layout.stripBands[0][0], Rng.screenWidth, Layout.stripBands[0][1]);
         Canvas.fillRect(graphics, 1611495, -Canvas.offsetX, Layout.stripBands[1][0], Rng.screenWidth, Layout.stripBands[1][1]);
         if (MainGame.mode == 2) {
            drawPanel(graphics, 2, 102);
            Canvas.drawSprite(graphics, 108, 62, 135, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
            Canvas.drawSprite(graphics, 109, 82, 135, Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
            drawNumberFormatted(graphics, this.game.mapScores[(selectedMap << 1) + selection], 100, 135, true, false);
         } else {
            drawPanel(graphics, 2, 102);
         }

         // The variant text is 107 + map * 2 + variant.
         Canvas.drawText(graphics, 107 + (selectedMap << 1) + selection, 88, 112, 17);
         drawDownArrow(graphics, 31, 114);
         drawUpArrow(graphics, 139, 114);
         return;
      case 17:
         drawBackground(graphics);
         drawTitle(graphics, 32, 14 - Canvas.offsetY);
         drawLabelBar(graphics, 88, 82, 17);
         Canvas.fillRect(graphics, 8792, -Canvas.offsetX, 93, Rng.screenWidth, 36);
         Canvas.fillRect(graphics, 17268, -Canvas.offsetX, 103, Rng.screenWidth, 19);
         drawPanel(graphics, 2, 127);
         drawCappedBar(graphics, 96 + selection, 111);
         Canvas.drawText(graphics, 96 + selection, 88, 113, 17);
         drawArrowRight(graphics, Layout.arrowPositions[1][0], Layout.arrowPositions[1][1]);
         drawArrowLeft(graphics, Layout.arrowPositions[1][0], Layout.arrowPositions[1][1]);
         // An open route gets its base piece plus two pieces from Layout.levelIconFrames: the row
         // chosen by route > 1, the column by parity, so route 2 uses row 0, column 1.
         if (selection <= this.game.unlockedLevels) {
            Canvas.drawSprite(graphics, 190, scrollOffset + 72, 85, 57, 21, 32, 27, 20, this.spriteClip);
            frameRow = (byte)(selection > 1 ? 0 : 1);
            Canvas.drawSprite(graphics, 190, scrollOffset + Layout.levelIconFrames[frameRow][0][0], Layout.levelIconFrames[frameRow][0][1], Layout.levelIconFrames[frameRow][0][2], Layout.levelIconFrames[frameRow][0][3], Layout.levelIconFrames[frameRow][0][4], Layout.levelIconFrames[frameRow][0][5], 20, this.spriteClip);
            frameColumn = (byte)(selection % 2 == 0 ? 1 : 2);
            Canvas.drawSprite(graphics, 190, scrollOffset + Layout.levelIconFrames[frameRow][frameColumn][0], Layout.levelIconFrames[frameRow][frameColumn][1], Layout.levelIconFrames[frameRow][frameColumn][2], Layout.levelIconFrames[frameRow][frameColumn][3], Layout.levelIconFrames[frameRow][frameColumn][4], Layout.levelIconFrames[frameRow][frameColumn][5], 20, this.spriteClip);
         }

         // A locked route shows sprite 192 and text 104 + route - 1; an open one shows text 100 +
         // route, plus sprite 238 for routes below unlockedLevels.
         if (selection > this.game.unlockedLevels) {
            Canvas.drawSprite(graphics, 192, scrollOffset + 72 + 12, 65, 0, 0, Canvas.spriteWidth(192), Canvas.spriteHeight(192), 20, this.spriteClip);
            Canvas.drawTextBlock(graphics, 104 + (selection - 1), textBox[0], 162, textBox[2], textBox[3], 0, 3);
         } else {
            if (selection < this.game.unlockedLevels) {
               Canvas.drawSprite(graphics, 238, 98 + scrollOffset, 37, 0, 0, Canvas.spriteWidth(238), Canvas.spriteHeight(238), 20, this.spriteClip);
            }

            Canvas.drawTextBlock(graphics, 100 + selection, 26, 162, textBox[2], textBox[3], 0, 6);
         }

         // During a slide the route coming in, (selection + 4 + scrollDirection) % 4, is drawn 99
         // px to that side with the same rules; selection 0 moving left shows route 3.
         if (scrollDirection != 0) {
            frameRow = (byte)((scratch = (selection + 4 + scrollDirection) % 4) > 1 ? 0 : 1);
            if (scratch <= this.game.unlockedLevels) {
               Canvas.drawSprite(graphics, 190, scrollOffset + 72 + 99 * scrollDirection, 85, 57, 21, 32, 27, 20, this.spriteClip);
               Canvas.drawSprite(graphics, 190, scrollOffset + Layout.levelIconFrames[frameRow][0][0] + 99 * scrollDirection, Layout.levelIconFrames[frameRow][0][1], Layout.levelIconFrames[frameRow][0][2], Layout.levelIconFrames[frameRow][0][3], Layout.levelIconFrames[frameRow][0][4], Layout.levelIconFrames[frameRow][0][5], 20, this.spriteClip);
               frameColumn = (byte)(scratch % 2 == 0 ? 1 : 2);
               Canvas.drawSprite(graphics, 190, scrollOffset + Layout.levelIconFrames[frameRow][frameColumn][0] + 99 * scrollDirection, Layout.levelIconFrames[frameRow][frameColumn][1], Layout.levelIconFrames[frameRow][frameColumn][2], Layout.levelIconFrames[frameRow][frameColumn][3], Layout.levelIconFrames[frameRow][frameColumn][4], Layout.levelIconFrames[frameRow][frameColumn][5], 20, this.spriteClip);
            }

            if (scratch > this.game.unlockedLevels) {
               Canvas.drawSprite(graphics, 192, scrollOffset + 72 + 99 * scrollDirection + 12, 65, 0, 0, Canvas.spriteWidth(192), Canvas.spriteHeight(192), 20, this.spriteClip);
               return;
            }

            if (scratch < this.game.unlockedLevels) {
               Canvas.drawSprite(graphics, 238, 98 + scrollOffset + 99 * scrollDirection, 37, 0, 0, Canvas.spriteWidth(238), Canvas.spriteHeight(238), 20, this.spriteClip);
            }
         }
         return;
      case 18:
         drawBackground(graphics);
         drawTitle(graphics, 36, 14 - Canvas.offsetY);
         Canvas.fillRect(graphics, 8792, -Canvas.offsetX, 42, Rng.screenWidth, 2);
         Canvas.fillRect(graphics, 1611495, -Canvas.offsetX, 84, Rng.screenWidth, 2);
         Canvas.fillRect(graphics, 8792, -Canvas.offsetX, 94, Rng.screenWidth, 3);

         for(int tile = 0; stripOffset + tile * 57 < Rng.screenWidth; ++tile) {
            // The strip shows the map of the focused challenge, from MapEventTable.challengeMaps.
            Canvas.drawSprite(graphics, 198 + (MapEventTable.challengeMaps[(page << 2) + selection] << 1) + tile % 2, stripOffset + tile * 57 - Canvas.offsetX, 44, 20);
         }

         drawLabelBar(graphics, 88, 85, 17);
         drawDownArrow(graphics, 48, 86);
         drawUpArrow(graphics, 122, 86);
         Canvas.drawText(graphics, 148, 88, 84, 17);

         // Up to four rows for this page, each with text 123 + challenge number; challenges marked
         // in game.levelDone get sprite 238 on both sides.
         for(byte row = 0; row < 4 && (page << 2) + row < 8; ++row) {
            drawSlotAt(graphics, 123 + (page << 2) + row, 100 + row * 26, row);
            if (this.game.levelDone[(page << 2) + row]) {
               Canvas.drawSprite(graphics, 238, 3, 106 + row * 26, 20);
               Canvas.drawSprite(graphics, 238, 164, 106 + row * 26, 20);
            }
         }
         return;
      case 19:
         // Story page: scrolling bands and a fixed scene, then the speaker and speech bubble
         // placed by Layout.storyLayout. Layout.storyPages[page] gives the speaker in column 0 and
         // the side in column 1; storyLayout column 2 holds the y used for either side.
         if (Canvas.altOffsetX != 0 || Canvas.altOffsetY != 0) {
            Canvas.fillRect(graphics, 2528473, -Canvas.altOffsetX, -Canvas.altOffsetY, Rng.screenWidth, Canvas.altOffsetY);
            Canvas.fillRect(graphics, 2523865, -Canvas.altOffsetX, Rng.screenHeight - 2 * Canvas.altOffsetY - 1, Rng.screenWidth, Canvas.altOffsetY + 1);
         }

         for(int x = -tileOffset; x < Rng.screenWidth; x += 47) {
            Canvas.drawSprite(graphics, 153, x - Canvas.altOffsetX, 66, 0, 154, 47, 66, 36);
         }

         for(int x = Rng.screenWidth + tileOffset; x > 0; x -= 47) {
            Canvas.drawSprite(graphics, 153, x - Canvas.altOffsetX, 220, 0, 0, 47, 66, 40);
         }

         Canvas.fillRect(graphics, 471447, -Canvas.offsetX, 66, Rng.screenWidth, 96);
         Canvas.drawSprite(graphics, 247, 88, 114, 3);
         scratch = Layout.storyPages[page][1];
         Canvas.drawSprite(graphics, 187, Layout.storyLayout[0][scratch], Layout.storyLayout[0][2], 20);
         if (!storyFinished) {
            drawSpeechBubble(graphics, Layout.storyLayout[1][scratch], Layout.storyLayout[1][2], Layout.storyLayout[2][scratch], Layout.storyLayout[2][2], scratch);
         }

         Canvas.drawSprite(graphics, 171 + (Layout.storyPages[page][0] << 1) + scratch, Layout.storyLayout[0][scratch] + Layout.iconOffsets[1][Layout.storyPages[page][0]][0], Layout.storyLayout[0][2] + Layout.iconOffsets[1][Layout.storyPages[page][0]][1], 20);
         // pageFinished is stored from the text block for update; sprite 194 below the bubble
         // appears while it is false.
         if (!(pageFinished = Canvas.drawTextBlock(graphics, 216 + page, Layout.storyLayout[3][scratch], Layout.storyLayout[3][2], 77, 51, textScroll, 3))) {
            Canvas.drawSprite(graphics, 194, Layout.storyLayout[1][scratch] + 43, Layout.storyLayout[2][2] + 10, 17);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws value hundreds first with no leading zeros; only values up to 999 give one frame per
    * digit. 47 skips the hundreds and draws 4 then 7; 105 draws 1, 0, 5; 0 draws a single 0 and
    * stops.
    */
   public static void drawNumber(Graphics graphics, int value, int x, int y) {
      scratchIndex = value;
      for(int place = 100; place > 0; place /= 10) {
         // scratchIndex keeps the original value, so a zero digit after the first drawn digit
         // still passes the >= place test.
         if (scratchIndex >= place || value == 0) {
            scratch = value / place;
            Canvas.drawSprite(graphics, 109, x, y, Layout.digitFrames[scratch + 1][0], 0, Layout.digitFrames[scratch + 1][1], 20, 20);
            x += Layout.digitFrames[scratch + 1][1];
            if (value < 10 && place < 10 || scratchIndex == 0) {
               return;
            }

            value -= scratch * place;
         }
      }

   }

   /**
    * Three digits left to right from x, or as many digits as needed right to left ending at x.
    * Left to right, a zero digit is drawn only with leadingZeros or in the units place: 7 gives
    * 007 or 7, 42 gives 042 or 42. Right to left always draws at least one digit, so 0 shows as 0.
    */
   public static void drawNumberFormatted(Graphics graphics, int value, int x, int y, boolean leftToRight, boolean leadingZeros) {
      if (leftToRight) {
         frameColumn = 100;
         do {
            // frameColumn is the place value, 100 then 10 then 1, and frameRow the digit;
            // frameColumn reaches 0 after the units, which ends the loop.
            frameRow = (byte)(value / frameColumn);
            value -= frameRow * frameColumn;
            frameColumn /= 10;
            if (leadingZeros || frameRow > 0 || frameColumn == 0) {
               ++frameRow;
               Canvas.drawSprite(graphics, 109, x, y, Layout.digitFrames[frameRow][0], 0, Layout.digitFrames[frameRow][1], 20, 20);
               x += Layout.digitFrames[frameRow][1];
            }
         } while(frameColumn > 0);
         return;
      }

      do {
         frameRow = (byte)(value % 10 + 1);
         value /= 10;
         Canvas.drawSprite(graphics, 109, x, y, Layout.digitFrames[frameRow][0], 0, Layout.digitFrames[frameRow][1], 20, 24);
         x -= Layout.digitFrames[frameRow][1];
      } while(value > 0);
   }

   /**
    * Draws the bubble from sprite 248 + side: a 9 px top piece (source x 0 or 11 by side), a
    * filled body from y + 9 down to tailY with an edge line on one side, and the 16 px tail at
    * (tailX, tailY).
    */
   public static void drawSpeechBubble(Graphics graphics, int x, int y, int tailX, int tailY, int side) {
      Canvas.drawSprite(graphics, side + 248, x, y, side == 0 ? 0 : 11, 0, 86, 9, 20);
      Canvas.fillRect(graphics, 16777215, x + side, y + 9, 85, tailY - (y + 9));
      if (side == 0) {
         Canvas.drawLine(graphics, 0, x + 86 - 1, y + 9, x + 86 - 1, tailY + 9);
      } else {
         Canvas.drawLine(graphics, 0, x, y + 9, x, tailY);
      }

      Canvas.drawSprite(graphics, side + 248, tailX, tailY, 0, 10, 97, 16, 20);
   }

   /**
    * Title textId over text 27 in a panel, shared by the confirmation screens 5 and 11.
    */
   public static void drawConfirm(Graphics graphics, int textId) {
      drawBackground(graphics);
      drawTitle(graphics, textId, 14 - Canvas.offsetY);
      drawMessage(graphics, 27);
   }

   /**
    * Draws each piece listed in Layout.driverNameFrames[creature] from sprite 188: columns 0 to 3
    * are the source rectangle, column 4 the x offset for a horizontal layout and column 5 the y
    * offset for a vertical one.
    */
   public static void drawDriverName(Graphics graphics, int x, int y, byte creature, boolean vertical) {
      piece = 0;
      while(piece < Layout.driverNameFrames[creature].length) {
         if (vertical) {
            Canvas.drawSprite(graphics, 188, x, y + Layout.driverNameFrames[creature][piece][5], Layout.driverNameFrames[creature][piece][0], Layout.driverNameFrames[creature][piece][1], Layout.driverNameFrames[creature][piece][2], Layout.driverNameFrames[creature][piece][3], 3);
         } else {
            Canvas.drawSprite(graphics, 188, x + Layout.driverNameFrames[creature][piece][4], y, Layout.driverNameFrames[creature][piece][0], Layout.driverNameFrames[creature][piece][1], Layout.driverNameFrames[creature][piece][2], Layout.driverNameFrames[creature][piece][3], 3);
         }
         ++piece;
      }

   }

   /**
    * The arrow helpers choose their frame by blinkPhase, so arrows alternate frames with the
    * blink. drawArrowLeft mirrors x around 176, so one Layout.arrowPositions pair places both
    * arrows symmetrically.
    */
   private static void drawArrowRight(Graphics graphics, int x, int y) {
      Canvas.drawSprite(graphics, 161, x, y, Layout.arrowFrames[blinkPhase][1], 0, 16, 20, 20);
   }

   private static void drawArrowLeft(Graphics graphics, int x, int y) {
      Canvas.drawSprite(graphics, 160, 176 - x, y, Layout.arrowFrames[blinkPhase][0], 0, 16, 20, 24);
   }

   private static void drawDownArrow(Graphics graphics, int x, int y) {
      Canvas.drawSprite(graphics, 161, x, y, 32, Layout.smallArrowFrames[blinkPhase], 7, 9, 20);
   }

   private static void drawUpArrow(Graphics graphics, int x, int y) {
      Canvas.drawSprite(graphics, 160, x, y, 0, Layout.smallArrowFrames[blinkPhase], 7, 9, 20);
   }

   /**
    * Queues a change; asking for the current state does nothing, and a second call in the same
    * frame replaces the first.
    */
   private void setState(byte target) {
      if (target != this.state) {
         this.nextState = target;
      }

   }

   /**
    * Performs a queued change in a fixed order: keep the main menu cursor, pick the new screen's
    * cursor, leaveState on the old screen, switch, enterState on the new one, reset the slot
    * animation, flush, then start music for screens 13 to 19. leaveState runs while state is still
    * the old screen and reads nextState to see where the screen is going.
    */
   public final void applyState() {
      if (this.state == 0) {
         savedMainSelection = selection;
      }

      switch(this.nextState) {
      case 0:
         MainGame.mode = 0;
         selection = savedMainSelection;
         savedMainSelection = 0;
         break;
      case 3:
         savedSelection = selection;
         selection = this.game.difficulty;
         break;
      case 4:
      case 5:
      case 11:
         savedSelection = selection;
         selection = 1;
         break;
      case 12:
         // A negative MainGame.mode (set before resuming play) starts the cursor on mode 0.
         selection = MainGame.mode < 0 ? 0 : MainGame.mode;
         break;
      // Puts the cursor on selectedCreature's entry in Creature.displayOrder; if none matches,
      // selection keeps its previous value.
      case 13:
         // Music for screens 13 to 18 is stopped here, before leaveState and enterState load and
         // unload images, and started again at the end.
         MainGame.setMusic(false);
         if (selectedCreature < 0) {
            selection = 0;
            break;
         }

         for(byte idx = 0; idx < 8; ++idx) {
            if (selectedCreature == Creature.displayOrder[idx]) {
               selection = idx;
               break;
            }
         }
         break;
      case 14:
         MainGame.setMusic(false);
         if (selectedType < 0) {
            selection = 0;
            break;
         }

         // Finds selectedType in Creature.typeSlots the same way; with no match selection keeps
         // its previous value.
         for(byte idx = 0; idx < 8; ++idx) {
            if (selectedType == Creature.typeSlots[idx]) {
               selection = idx;
               break;
            }
         }
         break;
      case 15:
         MainGame.setMusic(false);
         // Math.max turns the -1 meaning nothing chosen into cursor 0.
         selection = (byte)Math.max(0, selectedMap);
         break;
      case 16:
         MainGame.setMusic(false);
         selection = (byte)Math.max(0, selectedVariant);
         break;
      case 17:
         MainGame.setMusic(false);
         selection = (byte)Math.max(0, routeIndex);
         break;
      case 18:
         MainGame.setMusic(false);
         page = 0;
         selection = 0;
         break;
      default:
         // States without their own entry above (1, 6, 7, 8, 9, 10, 19). Leaving 0 starts the
         // cursor at 0. Any other source swaps selection with savedSelection, which puts the
         // parent's cursor back. For example, options row 2 opens difficulty (savedSelection =
         // 2, selection = difficulty); returning to 1 swaps, so selection is 2 again.
         switch(this.state) {
         case 0:
            selection = 0;
            break;
         case 8:
         case 9:
            // Paging between 8 and 9 stays in one visit to the help pages: no swap.
            if (this.nextState == 8 || this.nextState == 9) {
               break;
            }
         default:
            byte swap = selection;
            selection = savedSelection;
            savedSelection = swap;
            break;
         }
         break;
      }

      this.leaveState();
      this.state = this.nextState;
      this.nextState = -1;
      this.enterState();
      resetSlots();
      Canvas.flush();
      // Music restarts only after enterState has loaded the new screen's images.
      switch(this.state) {
      case 13:
         MainGame.startMusic();
         return;
      case 14:
         MainGame.startMusic();
         return;
      case 15:
         MainGame.startMusic();
         return;
      case 16:
         MainGame.startMusic();
         return;
      case 17:
         MainGame.startMusic();
         return;
      case 18:
         MainGame.startMusic();
         break;
      case 19:
         MainGame.startMusic();
         return;
      default:
         break;
      }

   }

   /**
    * Per-screen setup: resets the blink, sets the default soft keys (0, 2), starts the menu sound
    * once per Menu, then loads images and resets the values the screen needs. updateTextPages also
    * calls it on page changes, without leaveState.
    */
   private void enterState() {
      blinkTimer = 0;
      blinkPhase = 0;
      Rng.setSoftKeys((byte)0, (byte)2);
      // menuSoundStarted is cleared in the constructor, so the menu sound starts once per Menu
      // instance on the first state entered.
      if (!menuSoundStarted) {
         Rng.playSound(Rng.SOUND_MENU);
         menuSoundStarted = true;
      }

      switch(this.state) {
      case 0:
         // Back on the main menu every choice is reset, with selectedMap -1 meaning no map.
         selectedMap = -1;
         selectedCreature = 0;
         selectedVariant = 0;
         selectedType = 0;
         Rng.cheatFlags = 0;
         Rng.rightLabel = -1;
         return;
      case 4:
         this.totalScore = 0;
         // The total is recomputed from game.mapScores on every visit.
         for(byte idx = 0; idx < this.game.mapScores.length; ++idx) {
            this.totalScore += this.game.mapScores[idx];
         }

         Rng.setSoftKeys((byte)-1, (byte)2);
         Canvas.load(108);
         Canvas.load(109);
         return;
      case 5:
      case 11:
         Rng.setSoftKeys((byte)0, (byte)1);
         return;
      case 6:
         Rng.rightLabel = -1;
         return;
      case 7:
         page = 0;
         return;
      case 9:
         Canvas.load(118);
      // State 9 loads its icon sheet, then falls through to share the label reset with 8 and 10.
      case 8:
      case 10:
         Rng.leftLabel = -1;
         return;
      case 12:
         MainGame.lifePickupsOn = false;
         selectedMap = -1;
         selectedCreature = 0;
         selectedVariant = 0;
         selectedType = 0;
         if (this.game.duelSeriesUnlocked && this.game.bonusModeUnlocked) {
            break;
         }
         Canvas.load(192);
         return;
      case 13:
         Canvas.load(192);
         Canvas.load(188);
         Canvas.load(187);
         Canvas.load(237);

         // Only unlocked creatures have their two sprites loaded; paint draws those sprites only
         // for unlocked entries.
         for(byte idx = 0; idx < 8; ++idx) {
            if (this.game.creatureUnlocked[Creature.displayOrder[idx]]) {
               Canvas.load(171 + (Creature.displayOrder[idx] << 1));
               Canvas.load(172 + (Creature.displayOrder[idx] << 1));
            }
         }

         this.spriteClip = Canvas.clipFor(Layout.iconOffsets[0][0][0], (Layout.iconOffsets[0][0][1] << 1) + 40, 4);
         return;
      case 14:
         Canvas.load(109);
         Canvas.load(192);

         for(byte idx = 0; idx < 8; ++idx) {
            if (this.game.typeUnlocked[Creature.typeSlots[idx]]) {
               Canvas.loadImageAsync(163 + Creature.typeSlots[idx]);
            }
         }
         break;
      case 15:
         Canvas.load(192);
         Canvas.load(189);
         Canvas.load(108);
         Canvas.load(109);

         // Routes below unlockedLevels are open: their maps are marked in mapUnlocked and loaded
         // normally, while the maps of later routes are marked locked and loaded gray. Every map
         // also gets a mirrored copy. With unlockedLevels 1, only route 0's maps are open.
         for(byte level = 0; level < 4; ++level) {
            if (level >= this.game.unlockedLevels) {
               for(byte idx = 0; idx < MapEventTable.storyLevelMaps[level].length; ++idx) {
                  this.mapUnlocked[MapEventTable.storyLevelMaps[level][idx]] = false;
                  Canvas.loadGrayImage(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
                  Canvas.loadMirrored(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
               }
            } else {
               for(byte idx = 0; idx < MapEventTable.storyLevelMaps[level].length; ++idx) {
                  this.mapUnlocked[MapEventTable.storyLevelMaps[level][idx]] = true;
                  Canvas.load(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
                  Canvas.loadMirrored(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
               }
            }
         }

         if (this.game.unlockedLevels == 0) {
            Rng.leftLabel = -1;
         }

         // With no map chosen yet the map defaults to 0.
         if (selectedMap < 0) {
            selectedMap = 0;
            return;
         }
         break;
      case 16:
         Canvas.load(108);
         Canvas.load(109);
         Canvas.load(189);
         Canvas.load(198 + (selectedMap << 1));
         Canvas.loadMirrored(198 + (selectedMap << 1));
         break;
      case 17:
         scrollDirection = 0;
         scrollOffset = 0;
         this.spriteClip = Canvas.clipFor(39, 99, 4);
         Canvas.load(190);
         Canvas.load(238);
         Canvas.load(192);
         Canvas.load(189);
         if (this.game.unlockedLevels < 3) {
            Canvas.loadGrayImage(191);
            return;
         }
         break;
      case 18:
         Canvas.load(238);
         Canvas.load(192);
         Canvas.load(189);
         Canvas.load(185);
         Canvas.load(187);

         // The challenge list needs every map strip, so all listed maps are marked open and
         // loaded.
         for(byte level = 0; level < 4; ++level) {
            for(byte idx = 0; idx < MapEventTable.storyLevelMaps[level].length; ++idx) {
               this.mapUnlocked[MapEventTable.storyLevelMaps[level][idx]] = true;
               Canvas.load(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
               Canvas.loadMirrored(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
            }
         }
         return;
      case 19:
         storyFinished = false;
         Canvas.load(185);
         Canvas.load(179);
         Canvas.load(175);
         Canvas.loadMirrored(175);
         Canvas.load(187);
         Canvas.load(194);
         Canvas.load(247);
         Canvas.load(153);
         Canvas.load(248);
         Canvas.loadMirrored(248);
         textScroll = 0;
         page = 0;
         // Key repeat is set to 1 for the story pages and back to 0 in leaveState.
         Rng.setKeyRepeat(1);
         Rng.rightLabel = -1;
         return;
      default:
         break;
      }

   }

   /**
    * Saves or releases what the current screen set up. It runs before state changes, so this.state
    * is the old screen and nextState the new one.
    */
   private void leaveState() {
      switch(this.state) {
      case 1:
         // Leaving options saves, which also covers a difficulty chosen on screen 3, since that
         // screen returns here.
         this.game.save();
         return;
      case 4:
         Canvas.unloadImage(108);
         Canvas.unloadImage(109);
         return;
      case 8:
         // Going to the item pages keeps the page in savedPage and starts the items at page 0; any
         // other exit forgets it.
         if (this.nextState != 9) {
            savedPage = 0;
            page = 0;
            return;
         }
         savedPage = page;
         page = 0;
         return;
      case 9:
         // Returning to 8 restores the saved page.
         if (this.nextState != 8) {
            savedPage = 0;
            page = 0;
         } else {
            page = savedPage;
         }
         Canvas.unloadImage(118);
         return;
      case 10:
         page = 0;
         return;
      case 12:
         Canvas.unloadImage(192);
         return;
      case 13:
         Canvas.unloadImage(192);
         Canvas.unloadImage(188);
         Canvas.unloadImage(187);
         Canvas.unloadImage(237);

         for(byte idx = 0; idx < 8; ++idx) {
            Canvas.unloadImage(171 + (Creature.displayOrder[idx] << 1));
            if (this.game.creatureUnlocked[Creature.displayOrder[idx]]) {
               Canvas.unloadImage(172 + (Creature.displayOrder[idx] << 1));
            }
         }
         break;
      case 14:
         Canvas.unloadImage(109);
         Canvas.unloadImage(192);

         for(byte idx = 0; idx < 8; ++idx) {
            Canvas.unloadImage(163 + Creature.displayOrder[idx]);
         }
         break;
      // The challenge list falls through to share the map strip releases with state 15.
      case 18:
         page = 0;
         Canvas.unloadImage(238);
         Canvas.unloadImage(185);
         Canvas.unloadImage(175);
         Canvas.unloadPortrait(176);
         Canvas.unloadImage(179);
         Canvas.unloadImage(187);
      case 15:
         Canvas.unloadImage(192);
         Canvas.unloadImage(189);
         Canvas.unloadImage(108);
         Canvas.unloadImage(109);

         for(byte level = 0; level < 4; ++level) {
            // Releases both strip images of every map, 198 + 2 * map and 199 + 2 * map.
            for(byte idx = 0; idx < MapEventTable.storyLevelMaps[level].length; ++idx) {
               Canvas.unloadImage(198 + (MapEventTable.storyLevelMaps[level][idx] << 1));
               Canvas.unloadImage(199 + (MapEventTable.storyLevelMaps[level][idx] << 1));
            }
         }
         break;
      case 16:
         Canvas.unloadImage(108);
         Canvas.unloadImage(109);
         Canvas.unloadImage(198 + (selectedMap << 1));
         Canvas.unloadImage(199 + (selectedMap << 1));
         break;
      case 17:
         Canvas.unloadImage(190);
         Canvas.unloadImage(238);
         Canvas.unloadImage(192);
         Canvas.unloadImage(187);
         return;
      case 19:
         Rng.setKeyRepeat(0);
         Canvas.unloadImage(248);
         Canvas.unloadImage(249);
         return;
      default:
         break;
      }

   }

   /**
    * Ends the menu: stops the menu sound, lets the current screen release its images, then
    * releases the shared images; 194 and 195 only in the rolling menu, matching loadImages.
    */
   public final void dispose() {
      Rng.stopSound(Rng.SOUND_MENU);
      this.leaveState();
      Canvas.unloadImage(153);
      Canvas.unloadImage(158);
      Canvas.unloadImage(154);
      Canvas.unloadImage(155);
      Canvas.unloadImage(156);
      Canvas.unloadImage(157);
      Canvas.unloadImage(159);
      Canvas.unloadImage(160);
      Canvas.unloadImage(161);
      Canvas.unloadImage(189);
      if (wrapMainMenu) {
         Canvas.unloadImage(194);
         Canvas.unloadImage(195);
      }

   }

   /**
    * Loads the sprites every screen uses, among them the background, row, meter, arrow and label
    * bar sprites, with mirrored copies of the row, strip and arrow sprites. The extra main menu
    * sprites load only when the menu rolls.
    */
   public static void loadImages() {
      Canvas.load(162);
      Canvas.load(153);
      Canvas.load(158);
      Canvas.load(154);
      Canvas.loadMirrored(154);
      Canvas.load(156);
      Canvas.loadMirrored(156);
      Canvas.load(159);
      Canvas.load(160);
      Canvas.loadMirrored(160);
      Canvas.load(189);
      if (wrapMainMenu) {
         Canvas.load(194);
         Canvas.loadMirrored(194);
      }

   }
}
