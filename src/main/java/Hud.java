/*
 * Drives the in-race HUD on top of a RaceScene. load builds the scene and its assets over seven
 * calls, and tick advances a screen-state machine once per frame. paint then draws the overlay
 * that matches the current state. tick reads per-car values from the scene through queryState and
 * turns their changes into icon flags, one-time hint messages and timed banners; paint runs the
 * blink and slide counters that later clear those flags. The states are 0 (waiting for OK or
 * Escape), 1 (a 37-tick light sequence), 2 (racing), 3 and 4 (leading to a result or the next
 * screen), 5 (progress bar), 7 (result message) and 8 (modal message that returns to resumeState).
 * Messages are sized by showMessage and handed to the data source's text scroller, which tick
 * updates and paint draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HUD and race-presentation controller.
 * Coordinates the in-race UI states, animated overlays, and warning/result screens.
 */
public final class Hud {
  /** Backend source providing UI assets, localized text, and global game services. */
  private DataSource dataSource;
  /** Progress counter of the progress bar shown in state 5. */
  public int phase;
  /** Upper bound used with {@link #phase}. */
  public int phaseLimit;
  /** Selects the label of the progress bar shown in state 5. */
  public int phaseType;
  /** Current display width in pixels. */
  private int width;
  /** Current display height in pixels. */
  private int height;
  /** Race-scene state and rendering object owned by the HUD. */
  public RaceScene raceState;
  /** Player index. */
  private int playerIndex;
  /** Order table mapping slot ids to car ids. */
  private int[] carOrder;
  /** Lap count of the current race; shown as the LAP total. */
  private int lapCount;
  /** Top limit for the message box art. */
  private int baseY;
  /** Two-dimensional sprite table handed to the race scene. */
  private Sprite[][] racers;
  /** Shows the standings overlay. */
  public boolean showPlacings;
  /**
   * Weather icon drawn steadily; paint sets it once the weather blink has drawn 8 frames, and tick
   * clears it on the next weather change.
   */
  private boolean weatherIconShown;
  /**
   * Weather icon blinking; tick sets it on a weather change and paint clears it when flashTimer
   * reaches 8.
   */
  private boolean weatherIconFlashing;
  /**
   * Damage icon visible; set for damage levels 1..3 and cleared when the level returns to 0.
   */
  private boolean damageActive;
  /**
   * At most one of damageLevel1..3 is set at a time, since each branch in tick sets one and clears
   * the other two; it picks drawIcon kind 0, 1 or 2.
   */
  private boolean damageLevel1;
  private boolean damageLevel2;
  private boolean damageLevel3;
  /**
   * Damage icon blinking; while it is set, tick refuses to start a new energy icon.
   */
  private boolean damageFlashing;
  /**
   * Energy icon visible; set for energy levels 1..3 and cleared at level 0.
   */
  private boolean energyActive;
  /**
   * Kept exclusive in the same way as the damage levels; picks drawIcon kind 3, 4 or 5.
   */
  private boolean energyLevel1;
  private boolean energyLevel2;
  private boolean energyLevel3;
  /**
   * Energy icon blinking; while it is set, tick refuses to start a new damage icon.
   */
  private boolean energyFlashing;
  /** Last seen damage level. */
  private int damageState;
  /** Last seen energy level. */
  private int energyState;
  /** Last seen weather state. */
  private int weatherState;
  /**
   * Pending-change flags: set when the scene's value for the player differs from the last seen
   * one, and kept set until tick accepts the change.
   */
  private boolean weatherChanged;
  private boolean damageChanged;
  private boolean energyChanged;
  /** Shows the blinking PIT STOP box. */
  private boolean showPitIcon;
  /** Blink counter for the flashing icons. */
  private int flashTimer;
  /** Slide-in step counter for the energy icon. */
  private int energySlideStep;
  /** Slide-in step counter for the damage icon. */
  private int damageSlideStep;
  /**
   * Set to move the energy icon to the left slot so the damage icon can take the right one; paint
   * animates this over 5 frames and then sets energyShifted.
   */
  private boolean energySliding;
  /**
   * Same slide for the damage icon when the energy icon arrives second.
   */
  private boolean damageSliding;
  /**
   * Damage icon sits in the left slot after its slide; cleared when damage returns to level 0.
   */
  private boolean damageShifted;
  /**
   * Energy icon sits in the left slot after its slide; cleared when energy returns to level 0.
   */
  private boolean energyShifted;
  /** Countdown light step index. */
  private int lightCount;
  /** Images RA0..RA2 passed to the race scene. */
  private Image[] rainImages;
  /** Frames LEF0..LEF10. */
  private Image[] effectImages;
  /** Scenery package passed to the race scene. */
  private int trackPackage;
  /** Race mode; selects the HUD layout and the exit screen. */
  private int raceMode;
  /** Counter moved by {@link #scrollDirection} each tick. */
  private int scrollOffset;
  /** Direction of {@link #scrollOffset}: 0 up, 1 down, else none. */
  private int scrollDirection;
  /** Current HUD state machine mode. */
  protected int screenState;
  /** State to resume after modal UI closes. */
  private int resumeState;
  /** Set when the race ended without a valid time. */
  public boolean didNotFinish;
  /** Per-state animation tick counter. */
  protected int stateTicks;
  /** Internal loading sub-stage before entering active play. */
  private int loadStep;
  /** PPOS image passed to the race scene. */
  private Image positionImage;
  /** Last seen lap of the player. */
  private int lastLap;
  /** HUD message panel top Y coordinate. */
  private int messageY;
  /** HUD message panel height in pixels. */
  private int messageHeight;
  /** Cached player position. */
  private int displayedPlace;
  /** Warning banner animation running. */
  private boolean bannerActive;
  /** Animation progress of the warning banner channels. */
  private int[] bannerAnim = new int[] {0, 0, 0, 0, 0}; // 0-64
  /**
   * Start time in milliseconds of the open overtaking window, or -1 when no window is open.
   */
  private long passWindowStart;
  /**
   * Position gains counted inside the open window.
   */
  private int passCount;
  /**
   * Time in milliseconds when speed first went above 300 in the current run, or -1.
   */
  private long fastSince;
  /**
   * Per-lap show counts for banner ids 0..5, cleared whenever the player's lap value changes.
   */
  private int[] lapBannerCount = new int[] {0, 0, 0, 0, 0, 0};
  /**
   * Per-race show counts for banner ids 0..5, used to cap repeats across the whole race; reset
   * only in load step 0.
   */
  private int[] raceBannerCount = new int[] {0, 0, 0, 0, 0, 0};
  /** Message category used by text display routines. */
  private int messageKind;
  /** Text index of the warning banner. */
  private int bannerId;

  /** Creates HUD wrapper around race scene state. */
  public Hud(DataSource source) {
    dataSource = source;
    raceState = new RaceScene(dataSource);
    // Starting at 0 makes the first load call run the reset step.
    loadStep = 0;
  }

  /** Loads the race in seven steps; returns true once the last step is done. */
  public final boolean load(boolean resourcesLoaded, int raceNo, boolean restart, int[] order, int[] raceConfig) {
    // raceConfig needs at least 7 entries, read in this order: AI level, laps, player, package,
    // weather pattern, engine variant and race mode.
    int aiLevel = raceConfig[0];
    int laps = raceConfig[1];
    int player = raceConfig[2];
    int packageNo = raceConfig[3];
    int weatherPattern = raceConfig[4];
    int engineVariant = raceConfig[5];
    int selectedRaceMode = raceConfig[6];

    // Cleared on every call, so a key-19 exit request raised in paint does not carry into loading.
    dataSource.exitRequested = false;
    // Step 0 resets the banner and pass counters and the state machine, and copies the screen size
    // and arguments; each call runs exactly one step.
    if (loadStep == 0) {
      bannerActive = false;
      for (int i = 0; i < bannerAnim.length; i++) {
        bannerAnim[i] = 0;
      }
      passWindowStart = -1;
      passCount = 0;
      fastSince = -1;
      for (int i = 0; i < lapBannerCount.length; i++) {
        lapBannerCount[i] = 0;
      }
      for (int i = 0; i < raceBannerCount.length; i++) {
        raceBannerCount[i] = 0;
      }
      didNotFinish = false;
      screenState = 0;
      resumeState = 0;
      raceMode = selectedRaceMode;
      stateTicks = 0;
      scrollOffset = 0;
      // scrollDirection 0 or 1 makes scrollOffset count up or down each tick; 2 leaves it fixed.
      scrollDirection = dataSource.random(raceNo + 17) % 3;
      width = dataSource.screenWidth;
      height = dataSource.screenHeight;
      playerIndex = player;
      carOrder = order;
      trackPackage = packageNo;
      lapCount = laps;
      phase = 0;
      phaseLimit = 0;
      phaseType = 0;
      // baseY is computed only on a fresh load; when resourcesLoaded is true, the value from an
      // earlier load is kept.
      if (!resourcesLoaded) {
        baseY = dataSource.fontAscent + dataSource.fontHeight;
      }
    }

    // Steps 1, 2 and 4 build assets only when resourcesLoaded is false, so a reload reuses the
    // images and sprites made earlier.
    if (loadStep == 1 && !resourcesLoaded) {
      rainImages = new Image[3];
      for (int i = 0; i < rainImages.length; i++) {
        rainImages[i] = dataSource.loadImage(new StringBuffer().append("RA").append(i).toString());
      }
      // racers holds 2 rows of 4 sprites; column 0 is filled here and columns 1..3 in step 2, and
      // row 1 takes its images from loadOverlay with a P5 name.
      racers = new Sprite[2][4];
      racers[0][0] = new Sprite(dataSource);
      racers[1][0] = new Sprite(dataSource);
      racers[0][0].load("P1_1", dataSource.loadImage("P1_1"));
      racers[1][0].load("P1_1", dataSource.loadOverlay("P1_1", "P5_1"));
    }

    if (loadStep == 2 && !resourcesLoaded) {
      effectImages = new Image[11];
      for (int i = 0; i < effectImages.length; i++) {
        effectImages[i] = dataSource.loadFrame(new StringBuffer().append("LEF").append(i).toString());
      }
      // paletteOffset is 0 for row 0 and 4 for row 1. So for j = 3, row 0 overlays P1_3 on P1_3
      // and row 1 overlays P5_3 on P1_3.
      for (int i = 0; i < 2; i++) {
        int paletteOffset = 0;
        if (i == 0) {
          paletteOffset = 0;
        } else if (i == 1) {
          paletteOffset = 4;
        }
        // j runs 2..4 and fills columns j - 1, that is 1..3, completing the table started in step
        // 1.
        for (int j = 2; j <= 4; j++) {
          racers[i][j - 1] = new Sprite(dataSource);
          racers[i][j - 1].load(new StringBuffer().append("P1_").append(j).toString(), dataSource.loadOverlay(new StringBuffer().append("P1_").append(j).toString(), new StringBuffer().append("P").append(paletteOffset + 1).append("_").append(j).toString()));
        }
      }
    }

    // Step 3 runs on every load, including restarts, so each race begins with no icons, no pit box
    // and zeroed blink and slide counters. With player car id 2, the name loaded is PI03.
    if (loadStep == 3) {
      if (!resourcesLoaded) {
        dataSource.loadImage(new StringBuffer().append("PI0").append(Integer.toString(carOrder[playerIndex] + 1)).toString());
      }
      lightCount = 0;
      showPlacings = false;
      weatherIconShown = false;
      weatherIconFlashing = false;
      damageActive = false;
      damageLevel1 = false;
      damageLevel2 = false;
      damageLevel3 = false;
      damageFlashing = false;
      energyActive = false;
      energyLevel1 = false;
      energyLevel2 = false;
      energyLevel3 = false;
      energyFlashing = false;
      damageSliding = false;
      energySliding = false;
      damageShifted = false;
      energyShifted = false;
      damageState = 0;
      energyState = 0;
      weatherState = 0;
      weatherChanged = false;
      showPitIcon = false;
      damageChanged = false;
      energyChanged = false;
      flashTimer = 0;
      energySlideStep = 0;
      damageSlideStep = 0;
    }

    if (loadStep == 4 && !resourcesLoaded) {
      positionImage = dataSource.loadImage("PPOS");
    }

    if (loadStep == 5) {
      // Layout read by RaceScene.start: mode, package, race number, width, height, AI level,
      // player, laps, weather pattern and engine variant.
      int[] config = new int[10];
      config[0] = selectedRaceMode;
      // Only the low 8 bits of trackPackage are passed on.
      config[1] = 0xff & trackPackage;
      config[2] = raceNo;
      config[3] = width;
      config[4] = height;
      config[5] = aiLevel;
      config[6] = playerIndex;
      config[7] = lapCount;
      config[8] = weatherPattern;
      config[9] = engineVariant;
      // start receives the sprites from steps 1 and 2 and the images from steps 1 and 4; it runs
      // on both fresh loads and restarts.
      raceState.start(resourcesLoaded, restart, carOrder, racers, positionImage, rainImages, config);
    }

    // Runs after the scene has started in step 5, since weatherPattern is set there.
    if (loadStep == 6 && raceState.weatherPattern == 4) {
      // -1 matches neither direction tested in tick, so scrollOffset stays fixed for weather
      // pattern 4.
      scrollDirection = -1;
    }

    // The counter wraps to 0 after step 6, so load must be called seven times per race and the
    // next race starts again at the reset step.
    loadStep++;
    if (loadStep >= 7) {
      loadStep = 0;
      return true;
    }

    return false;
  }

  /**
   * Releases the scene, then drops the sprites, the position image and the order table; the rain
   * and effect images and baseY are left as they are.
   */
  public final void release() {
    raceState.release();
    racers = null;
    positionImage = null;
    carOrder = null;
  }

  /**
   * Builds the end-of-race text and shows it in state 7. screenState is set before showMessage
   * runs, so that call keeps 7 instead of switching to 8.
   */
  private void showResult(boolean success) {
    screenState = 7;
    String statusText = "";
    dataSource.setTransition(-1, -1, 28, false);
    // messageKind 30 stays for timed results and failures; for placed results it is replaced by
    // the player's place, which paint uses to choose the message box look.
    messageKind = 30;
    if (success) {
      if (raceMode == 2) {
        String timerLabel = dataSource.getText(212);
        if (didNotFinish) {
          statusText = new StringBuffer().append(timerLabel).append(" --:--.---").toString();
        } else {
          // The time is built as " 0M:SS.HH0" from keys 28, 29 and 30. For example, minutes 1,
          // seconds 5 and hundredths 42 give " 01:05.420" after the label.
          String digits = new StringBuffer().append(timerLabel).append(" 0").append(raceState.queryState(28, playerIndex)).toString();
          digits = new StringBuffer().append(digits).append(raceState.queryState(29, playerIndex) < 10 ? ":0" : ":").append(raceState.queryState(29, playerIndex)).toString();
          digits = new StringBuffer().append(digits).append(raceState.queryState(30, playerIndex) < 10 ? ".0" : ".").append(raceState.queryState(30, playerIndex)).append("0").toString();
          statusText = digits;
        }
      } else {
        // Places 1, 2 and 3 each get their own text; any other place leaves statusText empty.
        messageKind = raceState.queryState(2, playerIndex);
        if (messageKind == 1) {
          statusText = new StringBuffer().append(statusText).append(dataSource.getText(272)).toString();
        } else if (messageKind == 2) {
          statusText = new StringBuffer().append(statusText).append(dataSource.getText(273)).toString();
        } else if (messageKind == 3) {
          statusText = new StringBuffer().append(statusText).append(dataSource.getText(274)).toString();
        }
      }
    } else {
      // A failed result uses one fixed text, whatever the race mode.
      statusText = dataSource.getText(210);
    }
    showMessage(statusText);
  }

  /**
   * Wraps the text to the width minus both side margins and sizes the panel; messageY and
   * messageHeight feed the panel that paint draws in states 7 and 8.
   */
  private void showMessage(String text) {
    // State 7 is kept when the caller is showResult; any other call makes the screen the modal
    // state 8, which tick later leaves for resumeState.
    if (screenState != 7) {
      screenState = 8;
    }
    dataSource.setTransition(-1, -1, 28, false);
    String[] tokens = dataSource.wrapText(text, width - (dataSource.sideMargin << 1), 0, 0);
    boolean useAltLayout = false;
    // Each wrapped line takes fontHeight + 3 pixels, plus one fontHeight of padding; 3 lines at
    // fontHeight 10 give 3 * 13 + 10 = 49.
    int contentHeight = tokens.length * (dataSource.fontHeight + 3) + dataSource.fontHeight;
    // Shift precedence makes the limit (height - 2 * bottomMargin) / 2. With height 208 and
    // bottomMargin 8 the limit is 96, and taller content switches to a scrolling panel capped at
    // that height.
    if (contentHeight > height - (dataSource.bottomMargin << 1) >> 1) {
      useAltLayout = true;
      messageHeight = height - (dataSource.bottomMargin << 1) >> 1;
      messageY = height - dataSource.bottomMargin - contentHeight;
    } else {
      messageY = height - dataSource.bottomMargin - contentHeight;
      messageHeight = contentHeight + dataSource.fontHeight;
    }
    if (useAltLayout) {
      // In the scroll layout the scroller box is messageHeight tall and ends at the bottom margin,
      // so the text scrolls inside the capped panel.
      dataSource.textScroller.configure(
          text,
          dataSource.sideMargin >> 1,
          height - dataSource.bottomMargin - messageHeight,
          width - dataSource.sideMargin,
          messageHeight,
          8,
          0,
          1,
          0,
          true);
    } else {
      // The short layout centres the text in the panel. With contentHeight 49 and fontHeight 10,
      // messageHeight is 59 and the top is height - bottomMargin - (59 + 49) / 2 = height -
      // bottomMargin - 54.
      dataSource.textScroller.configure(
          text,
          dataSource.sideMargin >> 1,
          height - dataSource.bottomMargin - (messageHeight + contentHeight >> 1),
          width - dataSource.sideMargin,
          contentHeight,
          8,
          0,
          1,
          0,
          true);
    }
  }

  /** Returns a race state value for a car; key 21 reports the HUD state instead. */
  public final int getCarValue(int key, int carId) {
    // Key 21 delays the report of states 3 and 4: state 4 reads as 2 for its first 112 ticks and
    // then as 4, and state 3 reads as 2 for 28 ticks and then as 3. Other states are reported
    // unchanged.
    if (key == 21) {
      if (screenState == 4) {
        return stateTicks > 112 ? 4 : 2;
      }
      if (screenState == 3) {
        return stateTicks > 28 ? 3 : 2;
      }
      return screenState;
    }
    // Every other key goes straight to the scene.
    return raceState.queryState(key, carId);
  }

  /**
   * Runs once per frame. It advances stateTicks and scrollOffset, then checks scene values for
   * icon and hint changes before running the current screen state. Several branches return early
   * after opening a hint, so the state machine is skipped for that tick.
   */
  public final void tick() {
    stateTicks++;
    if (scrollDirection == 0) {
      scrollOffset++;
    } else if (scrollDirection == 1) {
      scrollOffset--;
    }

    // One-time hint message, remembered in bit 0 of flags[7].
    if (stateTicks > 3 && (1 & dataSource.flags[7]) == 0 && stateTicks > 0) {
      // showMessage switches to state 8; resumeState still holds the state to come back to.
      showMessage(dataSource.getText(182));
      dataSource.flags[7] |= 1;
      return;
    }

    // Changes are ignored for the first 3 ticks of each state, and negative values from keys 25,
    // 26 and 23 never count as changes.
    if (stateTicks > 3) {
      if (raceState.queryState(25, playerIndex) >= 0 && energyState != raceState.queryState(25, playerIndex)) {
        energyChanged = true;
      }
      if (raceState.queryState(26, playerIndex) >= 0 && damageState != raceState.queryState(26, playerIndex)) {
        damageChanged = true;
      }
      if (raceState.queryState(23, playerIndex) >= 0 && weatherState != raceState.queryState(23, playerIndex)) {
        weatherChanged = true;
      }

      // The pit stop box is shown only while state 34 is 1, energy is at least half a capacity
      // step below 100 and the lap is before the last. capacityStep = 100 / lapCount, e.g. 3 laps
      // gives 33, so the limit is 84. lapCount must be nonzero.
      if (raceState.queryState(34, playerIndex) == 1) {
        int capacityStep = 100 / lapCount;
        if (raceState.carEnergy[playerIndex] <= 100 - (capacityStep >> 1)
            && (raceState.queryState(25, playerIndex) >= 1
                || raceState.queryState(26, playerIndex) >= 1
                || weatherIconShown)
            && raceState.queryState(1, playerIndex) < lapCount) {
          showPitIcon = true;
        }
      } else {
        // The box is cleared only when key 34 leaves 1; while it stays 1, a box already raised
        // stays up even if the energy test later fails.
        showPitIcon = false;
      }

      // The weather blink starts only when no weather icon is shown or blinking and no modal
      // message is open; otherwise weatherChanged stays pending and the damage branch below may
      // run this tick instead.
      if (weatherChanged && !weatherIconFlashing && !weatherIconShown && screenState != 8) {
        dataSource.stopSound();
        weatherIconFlashing = true;
        weatherChanged = false;
        weatherState = raceState.queryState(23, playerIndex);

        // Bit 7 of flags[7] makes the weather hint show only once; returning stops the rest of this
        // tick so the message state is not overwritten.
        if ((1 & dataSource.flags[7] >> 7) == 0 && stateTicks > 0) {
          showMessage(dataSource.getText(190));
          dataSource.flags[7] |= 0x80;
          return;
        }
      } else if (weatherChanged && weatherIconShown) {
        dataSource.stopSound();
        weatherIconShown = false;
        weatherIconFlashing = false;
        weatherState = raceState.queryState(23, playerIndex);
        weatherChanged = false;
      } else if (damageChanged) {
        // Damage levels 1..3 each start a blinking damage icon. A new icon is refused while
        // either icon is still blinking (damageFlashing/energyFlashing), and the change
        // stays pending until it is accepted.
        if (raceState.queryState(26, playerIndex) == 1) {
          if (!damageFlashing && !damageLevel1 && !energyFlashing) {
            // When the energy icon is already showing, it slides aside for the damage icon;
            // energySliding starts that animation in paint.
            if (energyActive && !energyShifted && !damageActive) {
              energySliding = true;
            }
            damageFlashing = true;
            damageLevel1 = true;
            damageLevel2 = false;
            damageLevel3 = false;
            damageActive = true;
            damageChanged = false;

            // Bit 4 of flags[7] marks the level-1 damage hint as shown, so triggerEvent fires for
            // it once; returning skips the rest of the tick.
            if ((1 & dataSource.flags[7] >> 4) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(184, "P1IY");
              dataSource.flags[7] |= 0x10;
              return;
            }
          }
        } else if (raceState.queryState(26, playerIndex) == 2) {
          if (!damageFlashing && !damageLevel2 && !energyFlashing) {
            if (energyActive && !energyShifted && !damageActive) {
              energySliding = true;
            }
            damageFlashing = true;
            damageLevel2 = true;
            damageLevel1 = false;
            damageLevel3 = false;
            damageActive = true;
            damageChanged = false;

            // Bit 5 does the same for the level-2 hint.
            if ((1 & dataSource.flags[7] >> 5) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(185, "P1IO");
              dataSource.flags[7] |= 0x20;
              return;
            }
          }
        } else if (raceState.queryState(26, playerIndex) == 3) {
          if (!damageFlashing && !damageLevel3 && !energyFlashing) {
            if (energyActive && !energyShifted && !damageActive) {
              energySliding = true;
            }
            damageFlashing = true;
            damageLevel3 = true;
            damageLevel1 = false;
            damageLevel2 = false;
            damageActive = true;
            damageChanged = false;

            // Bit 6 does the same for the level-3 hint.
            if ((1 & dataSource.flags[7] >> 6) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(186, "P1IR");
              dataSource.flags[7] |= 0x40;
              return;
            }
          }
        } else if (raceState.queryState(26, playerIndex) == 0) {
          damageActive = false;
          damageLevel1 = false;
          damageLevel2 = false;
          damageFlashing = false;
          damageLevel3 = false;
          damageShifted = false;
          damageChanged = false;
        }
        // Recorded even when the new icon was refused. damageChanged stays true in that case, so
        // the refused level is retried on later ticks without needing a fresh difference.
        damageState = raceState.queryState(26, playerIndex);
      }

      // Energy levels 1..3 drive the energy icon in the same way, using bits 1..3 of
      // flags[7] for their hints.
      if (energyChanged) {
        if (raceState.queryState(25, playerIndex) == 1) {
          if (!energyFlashing && !energyLevel1 && !damageFlashing) {
            if (damageActive && !damageShifted && !energyActive) {
              damageSliding = true;
            }
            energyFlashing = true;
            energyActive = true;
            energyLevel1 = true;
            energyLevel2 = false;
            energyLevel3 = false;
            energyChanged = false;

            // Bit 1 of flags[7] marks the level-1 energy hint as shown.
            if ((1 & dataSource.flags[7] >> 1) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(187, "P2IY");
              dataSource.flags[7] |= 0x2;
              return;
            }
          }
        } else if (raceState.queryState(25, playerIndex) == 2) {
          if (!energyFlashing && !energyLevel2 && !damageFlashing) {
            if (damageActive && !damageShifted && !energyActive) {
              damageSliding = true;
            }
            energyFlashing = true;
            energyActive = true;
            energyLevel1 = false;
            energyLevel2 = true;
            energyLevel3 = false;
            energyChanged = false;

            if ((1 & dataSource.flags[7] >> 2) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(188, "P2IO");
              dataSource.flags[7] |= 0x4;
              return;
            }
          }
        } else if (raceState.queryState(25, playerIndex) == 3) {
          if (!energyFlashing && !energyLevel3 && !damageFlashing) {
            if (damageActive && !damageShifted && !energyActive) {
              damageSliding = true;
            }
            energyActive = true;
            energyFlashing = true;
            energyLevel1 = false;
            energyLevel2 = false;
            energyLevel3 = true;
            energyChanged = false;

            if ((1 & dataSource.flags[7] >> 3) == 0 && stateTicks > 0) {
              dataSource.triggerEvent(189, "P2IR");
              dataSource.flags[7] |= 0x8;
              return;
            }
          }
        } else if (raceState.queryState(25, playerIndex) == 0) {
          // Level 0 removes the energy icon at once and frees its left slot.
          energyFlashing = false;
          energyActive = false;
          energyLevel1 = false;
          energyLevel2 = false;
          energyLevel3 = false;
          energyShifted = false;
          energyChanged = false;
        }
        // As with damage, recorded even if the icon was refused, while energyChanged keeps the
        // retry pending.
        energyState = raceState.queryState(25, playerIndex);
      }
    }

    // State 0: updateCamera runs only after 4 ticks, and the transition is set again every tick
    // until OK or Escape starts state 1.
    if (screenState == 0) {
      if (stateTicks > 4) {
        raceState.updateCamera();
      }
      dataSource.setTransition(-1, -1, 28, false);
      if (dataSource.okPressed || dataSource.escPressed) {
        dataSource.stopSound();
        // resumeState follows the state, so a hint opened during the countdown returns to the
        // countdown.
        screenState = 1;
        resumeState = 1;
        stateTicks = 0;
        lightCount = 0;
        dataSource.setTransition(-1, -1, -1, false);
        raceState.setTrackPosition(raceState.playerPosition);
      }
    } else if (screenState == 1) {
      raceState.updateCamera();
      // State 1 lasts 37 ticks; paint lights one lamp every 5 ticks during that time.
      if (stateTicks >= 37) {
        screenState = 2;
        resumeState = 2;
        stateTicks = 0;
        dataSource.setTransition(-1, -1, -1, false);
      }
    } else if (screenState == 2) {
      // In states 2, 3, 4, 5 and 7 the scene is ticked twice per HUD tick.
      raceState.tick();
      raceState.tick();
      boolean impact = raceState.queryState(31, playerIndex) == 1;
      boolean offRoad = raceState.queryState(32, playerIndex) == 1;
      boolean gainedPlace = raceState.queryState(33, playerIndex) == 1;
      int speed = raceState.queryState(3, playerIndex);
      boolean lapChanged = false;
      if (lastLap != raceState.queryState(1, playerIndex)) {
        lastLap = raceState.queryState(1, playerIndex);
        lapChanged = true;
      }
      // The per-lap limits in lapBannerCount reset each time the lap value changes; raceBannerCount
      // keeps counting for the whole race.
      if (lapChanged) {
        for (int i = 0; i < lapBannerCount.length; i++) {
          lapBannerCount[i] = 0;
        }
      }
      // Banner 5 runs while key 36 is 1, at most once per lap and three times per race, and only
      // when no banner is animating.
      if (lapBannerCount[5] < 1 && raceBannerCount[5] < 3 && !bannerActive && raceState.queryState(36, playerIndex) == 1) {
        showBanner(5);
        lapBannerCount[5]++;
        raceBannerCount[5]++;
      }
      boolean passWindowUp = false;
      // Position gains are counted only without an impact or leaving the road. When a 5000 ms
      // window ends, the count picks banner 0..3 (1, 2, 3 or 4+ gains), each at most once per
      // lap and twice per race.
      if (gainedPlace && !impact && !offRoad) {
        if (passWindowStart == -1) {
          passWindowStart = System.currentTimeMillis();
          passCount = 0;
        }
        // A window closes only when a gain arrives 5000 ms or more after it opened. Gains at 0, 1
        // and 2 s count 3; a gain at 6 s closes the window, is not itself counted, and leads to
        // banner 2.
        if (System.currentTimeMillis() - passWindowStart < 5000L) {
          passCount++;
        } else {
          passWindowStart = -1;
          passWindowUp = true;
        }
      }
      // An impact or leaving the road drops the current window, so a mixed sequence never
      // reaches a sample.
      if (impact || offRoad) {
        passWindowStart = -1;
      }
      // If a banner is already running or none fits the count, the count is dropped, because the
      // next gain opens a new window and zeroes passCount.
      if (passWindowUp && !bannerActive) {
        int banner = -1;
        if (passCount == 1 && lapBannerCount[0] < 1 && raceBannerCount[0] < 2) {
          banner = 0;
        } else if (passCount == 2 && lapBannerCount[1] < 1 && raceBannerCount[1] < 2) {
          banner = 1;
        } else if (passCount == 3 && lapBannerCount[2] < 1 && raceBannerCount[2] < 2) {
          banner = 2;
        } else if (passCount >= 4 && lapBannerCount[3] < 1 && raceBannerCount[3] < 2) {
          banner = 3;
        }
        if (banner > -1) {
          passCount = 0;
          showBanner(banner);
          lapBannerCount[banner]++;
          raceBannerCount[banner]++;
        }
      }
      // Banner 4 shows once per race after speed stays above 300 for more than 5000 ms; dropping
      // to 300 or below restarts the timer.
      if (speed > 300 && raceBannerCount[4] < 1) {
        if (fastSince == -1) {
          fastSince = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - fastSince > 5000L && !bannerActive) {
          showBanner(4);
          raceBannerCount[4]++;
        }
      } else {
        fastSince = -1;
      }
      // The stage flags are sampled before any channel moves, so each stage begins the tick after
      // the one before it reaches 64. Channel 0 opens the band by 13 per tick (5 ticks, 65 capped
      // to 64), then channel 1 draws the lines and channel 2 slides the text in. Channel 3 then
      // holds for 16 ticks of 4, after which channel 4 slides the text out.
      if (bannerActive) {
        int textOut = 0;
        int textHeld = 0;
        int textIn = 0;
        int barFull = 0;
        if (bannerAnim[0] == 64) {
          barFull = 1;
        }
        if (bannerAnim[2] == 64) {
          textIn = 1;
        }
        if (bannerAnim[3] == 64) {
          textHeld = 1;
        }
        if (bannerAnim[4] == 64) {
          textOut = 1;
        }
        if (bannerAnim[0] < 64 && textOut == 0) {
          bannerAnim[0] += 13;
          if (bannerAnim[0] > 64) {
            bannerAnim[0] = 64;
          }
        }
        // Closing waits for channel 1 to reach 0 and channel 4 to reach 64; when channel 0 drops
        // below 0 it is clamped and the banner ends.
        if (bannerAnim[0] > 0 && bannerAnim[1] == 0 && textOut != 0) {
          bannerAnim[0] += -13;
          if (bannerAnim[0] < 0) {
            bannerAnim[0] = 0;
            bannerActive = false;
          }
        }
        if (bannerAnim[1] < 64 && barFull != 0 && textOut == 0) {
          bannerAnim[1] += 8;
          if (bannerAnim[1] > 64) {
            bannerAnim[1] = 64;
          }
        }
        if (bannerAnim[1] > 0 && barFull != 0 && textHeld != 0) {
          bannerAnim[1] += -8;
          if (bannerAnim[1] < 0) {
            bannerAnim[1] = 0;
          }
        }
        if (bannerAnim[2] < 64 && barFull != 0) {
          bannerAnim[2] += 10;
          if (bannerAnim[2] > 64) {
            bannerAnim[2] = 64;
          }
        }
        if (bannerAnim[3] < 64 && textIn != 0) {
          bannerAnim[3] += 4;
          if (bannerAnim[3] > 64) {
            bannerAnim[2] = 64;
          }
        }
        if (bannerAnim[4] < 64 && textHeld != 0) {
          bannerAnim[4] += 10;
          if (bannerAnim[4] > 64) {
            bannerAnim[4] = 64;
          }
        }
      }
    } else if (screenState == 3) {
      // State 3 keeps the scene running, cuts any banner and, after 4 ticks, shows the failure
      // result.
      raceState.tick();
      raceState.tick();
      bannerActive = false;
      didNotFinish = true;
      if (stateTicks > 4) {
        showResult(false);
      }
    } else if (screenState == 4) {
      raceState.tick();
      raceState.tick();
      bannerActive = false;
      didNotFinish = false;
      // After 35 ticks, a place value below 4 gets the result message; any higher value goes
      // straight to the next screen.
      if (stateTicks > 35) {
        if (raceState.queryState(2, playerIndex) < 4) {
          showResult(true);
        } else {
          dataSource.setTransition(-1, -1, -1, false);
          // Mode 2, mode 1 and every other mode each lead to their own screen id; state 7 uses the
          // same mapping.
          if (raceMode == 2) {
            dataSource.setNextScreen(11);
          } else if (raceMode == 1) {
            dataSource.setNextScreen(68);
          } else {
            dataSource.setNextScreen(61);
          }
        }
      }
    } else if (screenState == 5) {
      raceState.tick();
      raceState.tick();
      // State 5 counts phase up to phaseLimit, then resets the player's car and returns to racing.
      // phaseLimit must be above 0 while in this state, because paint divides by it.
      phase++;
      if (phase >= phaseLimit) {
        phase = 0;
        raceState.resetCar(playerIndex);
        screenState = 2;
      }
    } else if (screenState == 7) {
      raceState.tick();
      raceState.tick();
      dataSource.textScroller.update();
      // Back, OK or Escape closes the result; the chained assignments clear all three key flags.
      if (dataSource.backPressed || dataSource.okPressed || dataSource.escPressed) {
        dataSource.backPressed = false;
        dataSource.okPressed = dataSource.backPressed;
        dataSource.escPressed = dataSource.okPressed;
        dataSource.exitRequested = false;
        dataSource.resetGame();
        dataSource.setTransition(-1, -1, -1, false);
        if (raceMode == 2) {
          dataSource.setNextScreen(11);
        } else if (raceMode == 1) {
          dataSource.setNextScreen(68);
        } else {
          dataSource.setNextScreen(61);
        }
      }
    } else if (screenState == 8) {
      dataSource.textScroller.update();
      if (dataSource.backPressed || dataSource.okPressed || dataSource.escPressed) {
        dataSource.backPressed = false;
        dataSource.okPressed = dataSource.backPressed;
        dataSource.escPressed = dataSource.okPressed;
        dataSource.exitRequested = false;
        stateTicks = 0;
        // Resuming state 0 makes no transition reset, because state 0 sets its own transition each
        // tick.
        if (resumeState != 0) {
          dataSource.setTransition(-1, -1, -1, false);
        }
        // stateTicks was zeroed above, so resuming state 1 restarts its 37-tick countdown and lamp
        // timing.
        screenState = resumeState;
      }
    }
  }

  /**
   * Fills the top half of the screen plus 5 pixels with the scene's colour for key 22, then draws
   * the scene. On top it draws the HUD for every state except 5, then the state-specific overlay,
   * and the warning banner last.
   */
  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, width, height);
    graphics.setColor(raceState.queryState(22, 0));
    graphics.fillRect(0, 0, width, (height >> 1) + 5);
    raceState.paint(graphics);
    if (screenState != 5) {
      int carIndex = playerIndex;
      if (raceMode == 0 || raceMode == 1) {
        // displayedPlace is refreshed only while key 35 is 0 and otherwise keeps the last place.
        if (raceState.queryState(35, carIndex) == 0) {
          displayedPlace = raceState.queryState(2, carIndex);
        }
        int place = displayedPlace;
        int[] digits = new int[2];
        digits[0] = place / 10;
        digits[1] = place - digits[0] * 10;
        digits[0]--;
        digits[1]--;
        if (digits[0] == -1) {
          digits[0] = 9;
        }
        if (digits[1] == -1) {
          digits[1] = 9;
        }
        int totalDrivers = raceState.queryState(20, carIndex);
        int[] totalDigits = new int[2];
        totalDigits[0] = totalDrivers / 10;
        totalDigits[1] = totalDrivers - totalDigits[0] * 10;
        totalDigits[0]--;
        totalDigits[1]--;
        if (totalDigits[0] == -1) {
          totalDigits[0] = 9;
        }
        if (totalDigits[1] == -1) {
          totalDigits[1] = 9;
        }
        // Shows place over total from keys 2 and 20, for example "3/8".
        String positionLabel = Integer.toString(raceState.queryState(2, carIndex)) + "/" + Integer.toString(raceState.queryState(20, carIndex));
        dataSource.drawText(graphics, "POS", 4, 4, 0, 12, 0, 0);
        dataSource.drawText(graphics, positionLabel, 4, 4 + dataSource.fontHeight + (dataSource.fontHeight >> 1), 0, 4, 0, 0);
      }

      int hudRight = width - 18;
      // Shift precedence gives lapCenter = (width - 8) / 2 + 14. With width 176, hudRight is 158,
      // lapCenter is 98 and lapSpread is (158 - 98) / 3 = 20.
      int lapCenter = ((width - 8 >> 1) + 8 + 4 + 2);
      int lapSpread = (hudRight - lapCenter) / 3;
      if (raceMode == 0 || raceMode == 1) {
        int currentLap = raceState.queryState(1, carIndex);
        int totalLaps = lapCount;
        String lapLabel = Integer.toString(currentLap) + "/" + Integer.toString(totalLaps);
        // The LAP block is centred on the screen and then pushed right by lapSpread.
        int lapX = (width - dataSource.textWidth(lapLabel, 0) >> 1) + lapSpread;
        dataSource.drawText(graphics, "LAP", lapX, 4, 0, 12, 0, 0);
        dataSource.drawText(graphics, lapLabel, lapX, 4 + dataSource.fontHeight + (dataSource.fontHeight >> 1), 0, 4, 0, 0);
      }

      int speedKmh = raceState.queryState(3, carIndex);
      String speedDisplay = Integer.toString(speedKmh);
      if (raceMode == 2) {
        String timeLabel = dataSource.getText(234);
        dataSource.drawText(graphics, timeLabel, 8, 8 + dataSource.fontHeight, -1, 0, 0, 0);
      }

      // KM/H is right-aligned 2 pixels from the edge and the speed value 4 pixels from it.
      dataSource.drawText(graphics, "KM/H", width - dataSource.textWidth("KM/H", 0) - 2, 4, 0, 12, 0, 0);
      dataSource.drawText(graphics, speedDisplay, width - dataSource.textWidth(speedDisplay, -1) - 4, 4 + dataSource.fontHeight + (dataSource.fontHeight >> 1), 0, 4, 0, 0);
      dataSource.drawText(graphics, "}", width - 4 - dataSource.textWidth("}", -1), height - 4 - dataSource.fontHeight, 0, 0, 0, 0);
      // iconY places the status icons below the two text rows; iconX uses the same lapSpread
      // offset as the LAP column.
      int iconY = 12 + dataSource.fontHeight + dataSource.fontAscent;
      int iconX = (width >> 1) + lapSpread;
      graphics.setClip(0, 0, width, height);

      // The blink draws only in the second half of each 8-tick cycle; 8 drawn frames end the flash
      // and leave the weather icon steady.
      if (weatherIconFlashing && (stateTicks & 7) > 3) {
        flashTimer++;
        if (flashTimer >= 8) {
          weatherIconFlashing = false;
          weatherIconShown = true;
          flashTimer = 0;
        }
        graphics.setColor(65535);
        graphics.fillRect(iconX, iconY, 8, 8);
        graphics.setColor(0);
        graphics.drawRect(iconX - 1, iconY - 1, 9, 9);
        graphics.setColor(255);
        graphics.fillRect(iconX + 1, iconY + 2 + 1, 6, 1);
        graphics.fillRect(iconX + 2, iconY + 2, 4, 1);
        graphics.fillRect(iconX + 2 + 1, iconY + 1, 2, 1);
        graphics.setColor(0);
        graphics.drawLine(iconX + 4 - 1, iconY + 4, iconX + 4 - 1, iconY + 4 + 1);
        graphics.drawLine(iconX + 4 + 1, iconY + 4, iconX + 4 + 1, iconY + 4 + 1);
        graphics.drawLine(iconX + 4, iconY + 4 + 1, iconX + 4, iconY + 4 + 2);
        graphics.drawLine(iconX + 8 - 2, iconY + 4 + 1, iconX + 8 - 2, iconY + 4 + 2);
      }

      // Drawn every frame once the blink has finished; in the frame where the blink ends, both
      // branches draw the icon.
      if (weatherIconShown) {
        graphics.setColor(65535);
        graphics.fillRect(iconX, iconY, 8, 8);
        graphics.setColor(0);
        graphics.drawRect(iconX - 1, iconY - 1, 9, 9);
        graphics.setColor(255);
        graphics.fillRect(iconX + 1, iconY + 2 + 1, 6, 1);
        graphics.fillRect(iconX + 2, iconY + 2, 4, 1);
        graphics.fillRect(iconX + 2 + 1, iconY + 1, 2, 1);
        graphics.setColor(0);
        graphics.drawLine(iconX + 4 - 1, iconY + 4, iconX + 4 - 1, iconY + 4 + 1);
        graphics.drawLine(iconX + 4 + 1, iconY + 4, iconX + 4 + 1, iconY + 4 + 1);
        graphics.drawLine(iconX + 4, iconY + 4 + 1, iconX + 4, iconY + 4 + 2);
        graphics.drawLine(iconX + 8 - 2, iconY + 4 + 1, iconX + 8 - 2, iconY + 4 + 2);
      }

      // Damage and energy icons use a right slot at width - 10 and a left slot at width - 22. With
      // width 176, arrowSpacing is 12 / 5 = 2, so a sliding icon is drawn at 164, 162, 160 and 158
      // and then jumps to 154.
      int slideRight = width - 8 - 2;
      int slideLeft = width - 22;
      int arrowSpacing = 0;

      // While the energy icon slides, the damage icon is not drawn, and the reverse holds below.
      if (damageActive && !energySliding) {
        if (damageSliding) {
          arrowSpacing = (slideRight - slideLeft) / 5;
          damageSlideStep++;
          if (damageSlideStep >= 5) {
            damageSliding = false;
            damageSlideStep = 0;
            slideRight = slideLeft;
            damageShifted = true;
          }
        }
        if (damageShifted) {
          slideRight = slideLeft;
        }
        // The three damage icons share flashTimer with the weather flash, so only one blink
        // should run at a time.
        if (damageLevel1) {
          if (!damageFlashing) {
            drawIcon(graphics, 0, slideRight - damageSlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              damageFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 0, slideRight - damageSlideStep * arrowSpacing, iconY);
          }
        } else if (damageLevel2) {
          if (!damageFlashing) {
            drawIcon(graphics, 1, slideRight - damageSlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              damageFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 1, slideRight - damageSlideStep * arrowSpacing, iconY);
          }
        } else if (damageLevel3) {
          if (!damageFlashing) {
            drawIcon(graphics, 2, slideRight - damageSlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              damageFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 2, slideRight - damageSlideStep * arrowSpacing, iconY);
          }
        }
      }

      // Reset because the damage block may have moved slideRight to the left slot.
      slideRight = width - 8 - 2;
      if (energyActive && !damageSliding) {
        if (energySliding) {
          arrowSpacing = (slideRight - slideLeft) / 5;
          energySlideStep++;
          if (energySlideStep >= 5) {
            energySliding = false;
            energySlideStep = 0;
            slideRight = slideLeft;
            energyShifted = true;
          }
        }
        if (energyShifted) {
          slideRight = slideLeft;
        }
        if (energyLevel1) {
          if (!energyFlashing) {
            drawIcon(graphics, 3, slideRight - energySlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              energyFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 3, slideRight - energySlideStep * arrowSpacing, iconY);
          }
        } else if (energyLevel2) {
          if (!energyFlashing) {
            drawIcon(graphics, 4, slideRight - energySlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              energyFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 4, slideRight - energySlideStep * arrowSpacing, iconY);
          }
        } else if (energyLevel3) {
          if (!energyFlashing || damageSliding) {
            drawIcon(graphics, 5, slideRight - energySlideStep * arrowSpacing, iconY);
          } else if ((stateTicks & 7) > 3) {
            flashTimer++;
            if (flashTimer >= 8) {
              energyFlashing = false;
              flashTimer = 0;
            }
            drawIcon(graphics, 5, slideRight - energySlideStep * arrowSpacing, iconY);
          }
        }
      }

      // Builds a place and car-id table, sorts it by place, then reveals one more row at ticks 16,
      // 32 and 48 of the current state and hides the overlay at 112.
      if ((raceMode == 0 || raceMode == 1) && showPlacings) {
        int[][] standings = new int[carOrder.length][2];
        for (int i = standings.length - 1; i >= 0; i--) {
          // Slot i's place minus 1 is stored in the row of its car id, so carOrder must hold
          // distinct ids below carOrder.length.
          standings[carOrder[i]][0] = raceState.queryState(2, i) - 1;
          standings[carOrder[i]][1] = carOrder[i];
        }
        // Bubble sort on place that carries the car id along: n - 1 passes of n - 1 comparisons.
        for (int i = 0; i < standings.length - 1; i++) {
          for (int j = 0; j < standings.length - 1; j++) {
            if (standings[j][0] > standings[j + 1][0]) {
              int swap = standings[j][0];
              standings[j][0] = standings[j + 1][0];
              standings[j + 1][0] = swap;
              swap = standings[j][1];
              standings[j][1] = standings[j + 1][1];
              standings[j + 1][1] = swap;
            }
          }
        }

        int standingsReveal = 0;
        // stateTicks belongs to whatever state is running, so the overlay timing restarts whenever
        // the state changes.
        if (stateTicks >= 112) {
          showPlacings = false;
        } else if (stateTicks >= 48) {
          standingsReveal = 3;
        } else if (stateTicks >= 32) {
          standingsReveal = 2;
        } else if (stateTicks >= 16) {
          standingsReveal = 1;
        }

        graphics.setClip(0, 0, width, height);
        // Each row is a red cell 3 "S" widths wide and a white cell 5 "2" widths wide, under one
        // outline 8 "S" widths wide; rows are 3 + 1.5 fontHeight apart.
        for (int i = 0; i < standingsReveal; i++) {
          graphics.setColor(16711680);
          graphics.fillRect(2, iconY + i * (3 + dataSource.fontHeight + (dataSource.fontHeight >> 1)) - (dataSource.fontHeight >> 2), dataSource.textWidth("S", 0) * 3, dataSource.fontHeight + 4);
          graphics.setColor(16777215);
          graphics.fillRect(2 + dataSource.textWidth("S", 0) * 3, iconY + i * (3 + dataSource.fontHeight + (dataSource.fontHeight >> 1)) - (dataSource.fontHeight >> 2), dataSource.textWidth("2", 0) * 5, dataSource.fontHeight + 4);
          graphics.setColor(0);
          graphics.drawRect(2, iconY + i * (3 + dataSource.fontHeight + (dataSource.fontHeight >> 1)) - (dataSource.fontHeight >> 2), dataSource.textWidth("S", 0) << 3, dataSource.fontHeight + 4);
        }

        for (int i = 0; i < standingsReveal; i++) {
          // Names come from driverNames by car id; in mode 0 the player's row and the car matching
          // flags[8] are given other names.
          String plateName = dataSource.driverNames[standings[i][1]];
          if (raceMode == 0) {
            if (carOrder[playerIndex] == standings[i][1]) {
              plateName = "";
              // With flags[6] equal to 1, the player's name is rebuilt from 10 character codes
              // starting at flags[200 + 10 * flags[8]], skipping -1 entries; flags[8] = 2 reads
              // flags[220..229].
              if (dataSource.flags[6] == 1) {
                for (int j = 0; j < 10; j++) {
                  if (dataSource.flags[200 + 10 * dataSource.flags[8] + j] != -1) {
                    plateName = new StringBuffer().append(plateName).append((char) dataSource.flags[200 + 10 * dataSource.flags[8] + j]).toString();
                  }
                }

                // Strip trailing spaces.
                for (int j = plateName.length() - 1; j >= 0; j--) {
                  if (plateName.charAt(j) == ' ') {
                    continue;
                  }
                  // Copies characters 0..j, where j is the last non-space. "  AB  " becomes "
                  // AB", and the leading pass then gives "AB"; a name of only spaces has no
                  // non-space, so both passes leave it unchanged.
                  String trimmed = "";
                  for (int k = 0; k <= j; k++) {
                    trimmed = new StringBuffer().append(trimmed).append(plateName.charAt(k)).toString();
                  }
                  plateName = trimmed;
                  break;
                }

                // Strip leading spaces.
                for (int j = 0; j < plateName.length(); j++) {
                  if (plateName.charAt(j) == ' ') {
                    continue;
                  }
                  String trimmed = "";
                  for (int k = j; k < plateName.length(); k++) {
                    trimmed = new StringBuffer().append(trimmed).append(plateName.charAt(k)).toString();
                  }
                  plateName = trimmed;
                  break;
                }
              } else {
                // Without the flag, the player's row uses a fixed text.
                plateName = dataSource.getText(32);
              }
            } else if (dataSource.flags[8] == standings[i][1] && dataSource.flags[6] == 1) {
              // The car whose id equals flags[8] takes text 141 + flags[8] instead of its
              // driverNames entry.
              plateName = dataSource.getText(141 + dataSource.flags[8]);
            }
          }

          int fontSize;
          String monogram = "";
          String plateCode = "";
          int monogramLen = 0;
          // The player's row shows the first three non-space characters with fontSize 12; other
          // rows use 8 and an initials rule.
          if (carOrder[playerIndex] == standings[i][1]) {
            fontSize = 12;
            for (int j = 0; j < plateName.length(); j++) {
              if (plateName.charAt(j) != ' ' && monogramLen < 3) {
                monogram = new StringBuffer().append(monogram).append(plateName.charAt(j)).toString();
                monogramLen++;
              }
            }
          } else {
            fontSize = 8;
            int separator = -1;
            for (int j = 0; j < plateName.length(); j++) {
              if (plateName.charAt(j) == '.') {
                separator = plateCode.length();
              }
              if (plateName.charAt(j) != ' ') {
                plateCode = new StringBuffer().append(plateCode).append(plateName.charAt(j)).toString();
              }
            }
            // Prefer up to three letters after the last '.', else the first three letters.
            for (int j = separator + 1; j < plateCode.length(); j++) {
              if (monogramLen < 3) {
                monogram = new StringBuffer().append(monogram).append(plateCode.charAt(j)).toString();
                monogramLen++;
              }
            }
            // "A. Smith" gives plateCode "A.Smith", separator 1 and monogram "Smi". "J. Li" yields
            // only "Li", so the fallback takes "J.L". With no '.', separator -1 makes the first
            // loop take the first three letters.
            if (monogramLen < 3) {
              monogram = "";
              int count = 0;
              for (int j = 0; j < plateCode.length(); j++) {
                if (count < 3) {
                  monogram = new StringBuffer().append(monogram).append(plateCode.charAt(j)).toString();
                  count++;
                }
              }
            }
          }

          String rankText = Integer.toString(i + 1);
          int numberWidth = dataSource.textWidth("2", 0) * 3;
          // Shift precedence gives (numberWidth - rank width) / 2, which centres the rank in its
          // red cell; nameOffset below centres the monogram in the white cell the same way.
          int rankOffset = numberWidth - dataSource.textWidth(rankText, 0) >> 1;
          dataSource.drawText(graphics, rankText, rankOffset + 2, iconY + (dataSource.fontHeight >> 3) + i * (3 + dataSource.fontHeight + (dataSource.fontHeight >> 1)), 0, 8, 0, 0);

          int nameWidth = dataSource.textWidth("2", 0) * 5;
          int nameOffset = nameWidth - dataSource.textWidth(monogram, 0) >> 1;
          dataSource.drawText(graphics, monogram, 2 + dataSource.textWidth("2", 0) * 3 + nameOffset, iconY + (dataSource.fontHeight >> 3) + i * (3 + dataSource.fontHeight + (dataSource.fontHeight >> 1)), 0, fontSize, 0, 0);
        }
      }
    }

    graphics.setClip(0, 0, width, height);
    if (screenState == 2) {
      // The pit box scales with the screen: markerSize = height / 8 + height / 32, so 26 + 6 = 32
      // for height 208. badgeY sits three font heights plus 4 pixels above markerY.
      int markerSize = (height >> 3) + (height >> 5);
      int markerX = width - (width >> 3) - (markerSize >> 1);
      int markerY = height - (height >> 3) - (markerSize >> 1) - (height >> 4);
      int badgeY = markerY - (dataSource.fontHeight << 1) - dataSource.fontHeight - 4;
      graphics.setClip(0, 0, width, height);
      // Blinks in the second half of each 8-tick cycle. When "STOP" plus 2 pixels is wider than
      // markerSize, the box grows by the difference and shifts left by it, keeping its right edge.
      if (showPitIcon && (stateTicks & 7) > 3) {
        int stopTextWidth = dataSource.textWidth("STOP", 0);
        if (stopTextWidth + 2 > markerSize) {
          markerX -= stopTextWidth + 2 - markerSize;
          markerSize += stopTextWidth + 2 - markerSize;
        }
        graphics.setColor(16777215);
        graphics.fillRect(markerX, badgeY, markerSize, (dataSource.fontHeight << 1) + dataSource.fontHeight);
        graphics.setColor(16711680);
        graphics.drawRect(markerX, badgeY, markerSize, (dataSource.fontHeight << 1) + dataSource.fontHeight);
        graphics.fillRect(markerX, badgeY, markerSize, (dataSource.fontHeight << 1) + dataSource.fontHeight);
        dataSource.drawText(graphics, "PIT", markerX + 2, badgeY + (dataSource.fontHeight >> 1), 0, 8, 0, 0);
        dataSource.drawText(graphics, "STOP", markerX + 2, badgeY + (dataSource.fontHeight >> 1) + dataSource.fontHeight, 0, 8, 0, 0);
      }
    } else if (screenState != 0) {
      if (screenState == 1) {
        int totalWidth = 0;
        int rowY = 0;
        // lightCount rises by one every 5 ticks and reaches 6 at tick 30; tick leaves state 1 at
        // 37.
        if (stateTicks >= 30) {
          lightCount = 6;
        } else if (stateTicks >= 25) {
          lightCount = 5;
        } else if (stateTicks >= 20) {
          lightCount = 4;
        } else if (stateTicks >= 15) {
          lightCount = 3;
        } else if (stateTicks >= 10) {
          lightCount = 2;
        } else if (stateTicks >= 5) {
          lightCount = 1;
        }

        // Five lamp columns 9 pixels apart, centred on a 40-pixel span, each with two black cells;
        // grey lamps are built from six overlapping rectangles, one per 15-step angle, whose
        // half-sizes follow sine and its 90-shifted value.
        for (int j = 0; j < 5; j++) {
          graphics.setColor(0);
          graphics.fillRect((width - 40 >> 1) + (j << 3) + j, height >> 2, 8, 8);
          graphics.fillRect((width - 40 >> 1) + (j << 3) + j, (height >> 2) + 8 + 1, 8, 8);
          graphics.setColor(8355711);
          for (int k = 0; k < 90; k += 15) {
            rowY = 4 * DataSource.sine(k + 90) >> 8;
            totalWidth = 4 * DataSource.sine(k) >> 8;
            graphics.fillRect((width - 40 >> 1) + (j << 3) + j - rowY + 4, (height >> 2) - totalWidth + 4, rowY << 1, totalWidth << 1);
          }

          for (int k = 0; k < 90; k += 15) {
            rowY = 4 * DataSource.sine(k + 90) >> 8;
            totalWidth = 4 * DataSource.sine(k) >> 8;
            graphics.fillRect((width - 40 >> 1) + (j << 3) + j - rowY + 4, (height >> 2) + 8 + 1 - totalWidth + 4, rowY << 1, totalWidth << 1);
          }
        }

        // Lit lamps are red and fill the lower row from the left, one per lightCount; at 6 no lamp
        // is lit.
        if (lightCount != 6) {
          for (int j = 0; j < lightCount; j++) {
            graphics.setColor(16711680);
            for (int k = 0; k < 90; k += 15) {
              rowY = 4 * DataSource.sine(k + 90) >> 8;
              totalWidth = 4 * DataSource.sine(k) >> 8;
              graphics.fillRect((width - 40 >> 1) + (j << 3) + j - rowY + 4, (height >> 2) + 8 + 1 - totalWidth + 4, rowY << 1, totalWidth << 1);
            }
          }
        }
      } else if (screenState == 5) {
        // The bar is centred, three quarters of the width wide and height / 32 tall.
        int barHeight = height >> 5;
        int barWidth = width - (width >> 2);
        int barY = height - barHeight >> 1;
        int barX = width - barWidth >> 1;
        String bannerLabel = "";
        // phaseType 0 switches its label halfway: with phaseLimit 40 the first text shows for
        // phase 0..19 and the second from 20.
        if (phaseType == 0) {
          if (phase < phaseLimit >> 1) {
            bannerLabel = dataSource.getText(245);
          } else {
            bannerLabel = dataSource.getText(246);
          }
        } else if (phaseType == 1) {
          bannerLabel = dataSource.getText(246);
        } else if (phaseType == 2) {
          bannerLabel = dataSource.getText(245);
        }

        dataSource.drawText(graphics, bannerLabel, width - dataSource.textWidth(bannerLabel, -1) >> 1, barY - dataSource.fontAscent, -1, 0, 0, 0);
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(16711680);
        // The fill width uses 16.16 fixed point. With barWidth 132, phaseLimit 40 and phase 10:
        // (130 << 16) / 40 * 10 >> 16 = 32.
        graphics.fillRect(barX + 1, barY + 1, (barWidth - 2 << 16) / phaseLimit * phase >> 16, barHeight - 2);
        dataSource.drawText(graphics, "}", width - 4 - dataSource.textWidth("}", -1), height - 4 - dataSource.fontHeight, 0, 0, 0, 0);
      } else if (screenState == 6) {
        dataSource.drawPanel(graphics, 0, messageY - (dataSource.fontHeight >> 1), width, messageHeight + (dataSource.fontHeight >> 1));
        int depthOffset = messageY + (dataSource.fontAscent * 3 >> 2);
        String[] tokens = null;
        for (int i = 0; i < tokens.length; i++) {
          dataSource.drawText(graphics, tokens[i], width - dataSource.textWidth(tokens[i], -1) >> 1, depthOffset + i * dataSource.fontAscent, -1, 0, 0, 0);
        }
        dataSource.textScroller.paint(graphics);
      } else if (screenState == 7 || screenState == 8) {
        // The panel top sits messageHeight plus a quarter font above the bottom margin. The
        // message box art goes just above it, clipped to stay above the panel, and is pinned at
        // baseY when there is no room.
        int panelY = height - dataSource.bottomMargin - messageHeight - (dataSource.fontHeight >> 2);
        if (dataSource.panelImages[0] != null) {
          graphics.setClip(0, 0, width, panelY);
          if (panelY - dataSource.panelImages[0].getHeight() < baseY) {
            // The third argument is true for 2 of every 64 values of tick plus a random offset,
            // the fourth for messageKind below 4, and the fifth for messageKind 1 during 3 of
            // every 99 ticks.
            dataSource.drawMessageBox(graphics, dataSource.sideMargin >> 1, baseY, (dataSource.tick + dataSource.random(5) & 0x3f) < 2, messageKind < 4, messageKind == 1 && dataSource.tick % 99 < 3);
          } else {
            dataSource.drawMessageBox(graphics, dataSource.sideMargin >> 1, panelY - dataSource.panelImages[0].getHeight(), (dataSource.tick + dataSource.random(5) & 0x3f) < 2, messageKind < 4, messageKind == 1 && dataSource.tick % 99 < 3);
          }
        }
        dataSource.drawPanel(graphics, 0, panelY, width, messageHeight + (dataSource.fontHeight >> 1));
        dataSource.textScroller.paint(graphics);
      }
    }

    if (bannerActive) {
      int centerY = height / 3;
      int halfBand = dataSource.fontAscent + (dataSource.fontAscent >> 1) >> 1;
      int lineThickness = dataSource.fontAscent >> 1;
      // Channel levels run 0..64, so ">> 6" scales them to a fraction of the cap; at level 64 the
      // band is halfBand pixels above and below the centre line.
      int bandSize = (bannerAnim[0] * halfBand) >> 6;
      graphics.setColor(dataSource.colors[5]);
      graphics.fillRect(0, centerY - bandSize, width, bandSize << 1);
      // Both lines grow with channel 1, the upper one from the left edge and the lower one from
      // the right edge.
      int lineWidth = (bannerAnim[1] * width) >> 6;
      graphics.setColor(dataSource.colors[22]);
      graphics.fillRect(0, centerY - halfBand - lineThickness, lineWidth, lineThickness);
      graphics.setColor(dataSource.colors[21]);
      graphics.fillRect(width - lineWidth, centerY + halfBand, lineWidth, lineThickness);
      String text = dataSource.getText(265 + bannerId);
      int textX = width - dataSource.textWidth(text, -1) >> 1;
      // The text starts one screen width right of its centred x; channel 2 brings it to centre and
      // channel 4 carries it one width further left. At channel 2 = 32 on a 176-wide screen, it
      // sits (32 * 176) >> 6 = 88 pixels right of centre.
      int textLeft = textX + width - ((bannerAnim[2] * width) >> 6) - ((bannerAnim[4] * width) >> 6);
      // Skipped while the text is still fully past the right edge or channel 2 has not started.
      if (textLeft < width && bannerAnim[2] > 0) {
        dataSource.drawText(graphics, text, textLeft, centerY - (dataSource.fontAscent >> 1), -1, 0, 0, 0);
      }
    }

    // Key 19 asks to leave the race; load clears this at every loading step.
    if (dataSource.lastKey == 19) {
      dataSource.exitRequested = true;
    }
  }

  /**
   * Kinds 0..2 draw a coloured 8x8 icon with a grey shape, and kinds 3..5 a coloured square
   * holding a black disc with a coloured centre. The three RGB colours run from yellow to red for
   * levels 1..3; any other kind draws nothing.
   */
  private void drawIcon(Graphics graphics, int kind, int x, int y) {
    int[] colors = new int[] { 16773120, 16733440, 16711680 };
    if (kind == 0 || kind == 1 || kind == 2) {
      graphics.setColor(colors[kind]);
      graphics.fillRect(x, y, 8, 8);
      graphics.setColor(8355711);
      graphics.fillRect(x + 1, y, 6, 4);
      graphics.fillRect(x + 4 - 1, y + 4, 2, 4);
      graphics.setColor(colors[kind]);
      graphics.fillRect(x + 3, y, 2, 2);
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 9, 9);
    } else if (kind == 3 || kind == 4 || kind == 5) {
      graphics.setColor(colors[kind - 3]);
      graphics.fillRect(x, y, 8, 8);
      graphics.setColor(0);
      graphics.drawRect(x - 1, y - 1, 9, 9);
      x += 4;
      y += 4;
      // Filled circle of radius 4 around the badge center.
      for (int angle = 0; angle < 90; angle += 15) {
        int sin1 = 4 * DataSource.sine(angle + 90) >> 8;
        int sin2 = 4 * DataSource.sine(angle) >> 8;
        graphics.fillRect(x - sin1, y - sin2, sin1 << 1, sin2 << 1);
      }
      graphics.setColor(colors[kind - 3]);
      graphics.fillRect(x - 1, y - 1, 2, 2);
    }
  }

  /** Starts the warning banner animation for the given text index. */
  public final void showBanner(int id) {
    // Restarts all five channels from 0 even if a banner is running; the calls in tick make it
    // only when none is active.
    bannerActive = true;
    bannerAnim[0] = 0;
    bannerAnim[1] = 0;
    bannerAnim[2] = 0;
    bannerAnim[3] = 0;
    bannerAnim[4] = 0;
    // paint shows text 265 + bannerId while the banner runs.
    bannerId = id;
  }
}
