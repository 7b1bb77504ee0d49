/*
 * Runs one race screen on top of a RaceEngine and a StatusPanel: load() builds images and per-race
 * state over seven calls, update() advances a per-frame state machine, and paint() ticks the
 * engine in the racing-related states and then draws the track, HUD and the overlay for the
 * current state. The states are 0 before the start, 1 start lights, 2 racing, 3 failed, 4
 * completed, 5 menu panel, 6 unlock window, 7 result window and 8 message window, and several
 * transitions reset the shared frame timer. update() turns engine queries into icon, banner, stat
 * and unlock state, while paint() advances the icon flash and slide animations from the same
 * flags, so both must run every frame. A race ends through the completed, result or unlock
 * handling, which writes unlock flags and stats into game settings, saves, and changes screen by
 * race mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields fall into three groups: images loaded by load() and dropped by unload(), HUD icon flags
 * that update() sets and paint() animates, and per-race counters that load step 0 resets.
 */
public class RaceScreen
{
    public GameCanvas game; //main parent
    public StatusPanel statusPanel; //pit-stop panel
    /**
     * Copied from the game in load step 0; every layout and clip rectangle in paint() is computed
     * from these two values.
     */
    private int screenWidth;
    private int screenHeight;
    public RaceEngine raceEngine; //race engine

    private int racerCount; //no of racers
    /**
     * Index of the player's car as the race engine counts racers; every queryState call for the
     * HUD passes it, and playerOrder[playerIndex] gives the id used for the portrait and the
     * leader rows.
     */
    private int playerIndex; //current player
    /**
     * The leader frame writes standings[playerOrder[n]], so each entry must lie between 0 and
     * length - 1, and racerCount is taken from its length.
     */
    private int[] playerOrder; //player order

    /**
     * Divides 100 in the pit icon rule, so a lap count of 0 would throw an ArithmeticException
     * once query 34 reports 1; it also decides whether the lap readout draws tens digits.
     */
    private int lapCount; //no of laps

    /**
     * One big digit height plus the font line spacing; both message layout and the message panel
     * in paint() add it to their vertical position.
     */
    private int messageBaseY; //message lines ybase

    /**
     * When null, paint() draws only the gradient behind the race; otherwise the image is tiled
     * horizontally over the gradient.
     */
    private Image background;
    private Image extraImage;
    /**
     * Twelve rows, one per racer, each with four frames; load step 1 fills column 0 and step 2
     * fills columns 1 to 3, and the array goes to the race engine in step 5.
     */
    private SpriteFrames[][] racerSprites; //sprites
    private SpriteFrames[] carSprites; //cars
    private SpriteFrames flagSprite; //flag
    private Image playerPortrait; //player portrait
    private Image baseImage;

    /**
     * While set in race modes 0 and 1, paint() reveals up to three standings rows as the timer
     * grows and clears the flag itself once the timer reaches 112.
     */
    public boolean showLeaderFrame; //draw leader frame

    private Image greyLight; //light grey box
    private Image redLight; //red box
    private Image lapLabel; //txt lap
    private Image speedLabel; //txt kph
    private Image positionLabel; //txt pos
    /**
     * Vertical strip of 13 equal glyphs; a digit value d is drawn at index d - 1 with 0 mapped to
     * index 9, and index 10 is drawn before each total.
     */
    private Image smallDigits; //hud font small
    /**
     * Vertical strip of 10 glyphs in the same order as the small strip, so its glyph height is the
     * image height divided by 10.
     */
    private Image bigDigits; //hud font big
    private Image pauseButton; //ps
    private Image weatherIcon; //weather icon
    private Image pitIcon; //pit advice icon
    private Image damageIconLevel1; //damage icons
    private Image damageIconLevel2;
    private Image damageIconLevel3;
    private Image energyIconLevel1; //energy icons
    private Image energyIconLevel2;
    private Image energyIconLevel3;
    private Image leaderFrame; //leader frame

    /**
     * The weather icon goes from flashing to shown once paint() has counted 8 visible flash
     * frames; a later weather change clears both flags.
     */
    private boolean weatherIconShown; //weather icon shown steadily
    private boolean weatherIconFlashing; //weather icon flashing
    /**
     * For each of the damage and energy icons, active means it is drawn, exactly one level flag
     * names the image, and flashing makes paint() blink it until its flash count reaches 8.
     */
    private boolean damageActive; //damage icon active
    private boolean damageLevel1;
    private boolean damageLevel2;
    private boolean damageLevel3;
    private boolean damageFlashing;
    private boolean energyActive; //energy icon active
    private boolean energyLevel1;
    private boolean energyLevel2;
    private boolean energyLevel3;
    private boolean energyFlashing;

    /**
     * Last levels read from queries 26, 25 and 23; update() compares each new reading against
     * these to raise the matching change flag.
     */
    private int damageState; //last seen icon levels
    private int energyState;
    private int weatherState;
    private int pickupState;

    /**
     * Set when a reading differs from the stored level and cleared only when update() actually
     * applies it, so a change that has to wait is retried on later frames.
     */
    private boolean weatherChanged; //icon change indicators
    private boolean damageChanged;
    private boolean energyChanged;
    private boolean showPitIcon;

    /**
     * Counts visible flash frames and is reset to 0 whenever any icon finishes its flash.
     */
    private int flashTimer; //icon flash animation
    /**
     * Each slide runs five frames, from 1 to 5; it then drops back to 0 and the matching shifted
     * flag keeps the icon in its moved position.
     */
    private int energySlideStep; //energy icon slide animation
    private int damageSlideStep; //damage icon slide animation

    /**
     * A sliding icon hides the other icon until the slide ends, so only one of the two moves at a
     * time.
     */
    private boolean energySliding; //energy icon sliding; gate to damage
    private boolean damageSliding; //damage icon sliding; gate to energy
    private boolean boxExpanded;
    private boolean damageShifted; //damage icon moved aside
    private boolean energyShifted; //energy icon moved aside

    /**
     * Number of red lights lit during state 1, from 0 to 5, with 6 meaning all lights are off for
     * the start.
     */
    private int lightCount; //start lights lit

    private Image[] rainImages; //rain and splash images
    private Image[] effectImages;
    private int introCounter;
    private int introTimer;
    private boolean introFlag;

    private int introStatus; //status
    private int trackPackage; //current package no
    private int raceMode; //race mode
    private int scrollOffset;

    private int scrollDirection;
    /**
     * Values 0 to 8 as handled in update(); paint() chooses its overlay from the same value.
     */
    protected int state; //state handler
    /**
     * State 8 returns here when closed; the start and the light sequence set it to 1 and 2 so that
     * a message opened during them resumes the same phase.
     */
    protected int returnState; //state to return
    public boolean didNotFinish; //race ended without finishing
    /**
     * Incremented at the top of every update(); the flash effects use (timer & 7) > 3, which is
     * true on 4 of every 8 frames.
     */
    protected int timer; //general timer

    /**
     * Selects which step the next load() call performs, from 0 to 6, and goes back to 0 after the
     * last step.
     */
    private int loadStep; //loading method handler

    private Image positionImage;
    /**
     * Wrapped title lines of the current unlock message, filled by layoutUnlockMessage and drawn
     * centred in state 6.
     */
    private String[] messageLines; //message title lines

    /**
     * unlocked marks the achievements earned in this race and not yet shown; unlockIndex is the
     * one on screen, and state 6 clears its entry before moving to the next.
     */
    private boolean unlockPending; //unlock message pending
    private boolean unlockCheckPending; //unlocks still to be checked
    private boolean[] unlocked; //unlock results
    private int unlockIndex; //unlock index keep

    /**
     * Indexes LAP_DISTANCE, which has 20 entries, so it must be 0 to 19; checkUnlocks also uses it
     * for the per-race unlock at raceNo + 2 and for the final race check at 19.
     */
    private int raceNo; //race no

    /**
     * Index 0 latches for the whole race once speed goes above 300; indices 1 and 2 latch impact
     * and off-road events and are cleared at each lap change.
     */
    private boolean[] unlockTriggers = {false, false, false}; //triggers for specific unlock checks

    //added to the distance stat for every finished lap
    private static final byte[] LAP_DISTANCE =
    {
        6,
        5,
        6,
        5,
        5,
        3,
        5,
        4,
        5,
        6,
        5,
        4,
        7,
        6,
        5,
        6,
        6,
        4,
        6,
        5
    };

    /**
     * Starts at 1 and follows query 1 for the player; a difference is what marks a lap change
     * during racing.
     */
    private int currentLap;
    /**
     * Set by the two layout methods; the message panels in paint() use messageHeight, and the
     * unlock panel also uses messageY as its top.
     */
    private int messageY;
    private int messageHeight;

    /**
     * Recreated in load step 0 and set to null by unload(); it is started at most once per race
     * and drawn while confettiStarted is set.
     */
    private ParticleSystem confetti; //confetti
    private boolean confettiStarted;

    /**
     * Refreshed from query 2 only while query 35 reads 0, so the position readout keeps its last
     * value otherwise.
     */
    private int shownPosition; //position to display

    private boolean lyricsEnabled;

    private boolean bannerActive; //banner shown

    /**
     * Selects string 264 + id; ids 0 to 3 are the pass banners, 4 is the top speed banner and 5 is
     * the banner raised by query 36.
     */
    private int bannerId; //banner text id
    /**
     * Five phases counted from 0 to 64: [0] band height, [1] edge line length, [2] text slide in,
     * [3] hold time and [4] text slide out.
     */
    private int[] bannerAnim =
    {
        0,
        0,
        0,
        0,
        0
    };

    /**
     * -1 means no pass window is open; otherwise it holds the wall-clock start of the window and
     * passCount the gain ticks inside it.
     */
    private long passWindowStart; //position-gain banner timing
    private int passCount;
    /**
     * -1 while speed is 300 or lower; otherwise the wall-clock time when the current spell above
     * 300 began.
     */
    private long fastSince; //speed banner timing

    /**
     * Indexed by banner id; cleared at every lap change so each banner can repeat once per lap.
     */
    private int[] lapBannerCount =
    {
        0,
        0,
        0,
        0,
        0,
        0
    }; //per lap usage counter

    /**
     * Indexed by banner id and cleared only in load step 0; it caps banners at 2 per race for pass
     * banners, 1 for the top speed banner and 3 for banner 5.
     */
    private int[] raceBannerCount =
    {
        0,
        0,
        0,
        0,
        0,
        0
    }; //per race usage counter

    /**
     * The panel and engine are created once per screen object and reused across loads; loadStep
     * starts at 0 so the first load() call runs the reset step.
     */
    public RaceScreen(GameCanvas game)
    {
        this.game = game;
        statusPanel = new StatusPanel(this.game, this);
        raceEngine = new RaceEngine(this.game);
        loadStep = 0;
    }

    /**
     * Called repeatedly, doing one step per call. Returns true after the seventh call (steps 0-6),
     * and loadStep then resets to 0. The settings layout is AI level, laps, player, package,
     * weather pattern, variant, mode.
     */
    public boolean load(boolean resourcesLoaded, int raceNo, boolean restart, int[] order, int[] settings)
    {
        //presets
        int aiLevel = settings[0];
        // All seven settings are read on every call even though each step uses only some of them,
        // so the array must always hold at least seven entries.
        int laps = settings[1];
        int player = settings[2];
        int packageNo = settings[3];
        int weatherPattern = settings[4];
        int engineVariant = settings[5];
        int mode = settings[6];

        // Cleared on every call; paint() sets it again while the game is in state 19.
        game.skipRacePaint = false;

        // Step 0 resets all per-race counters and flags; when resourcesLoaded is true, images from
        // an earlier load stay in their fields and only state is rebuilt.
        if(loadStep == 0) //system variables
        {
            unlockPending = false;
            unlockCheckPending = true;
            unlockIndex = -1;
            // 28 entries, one for each unlockedFlags index that checkUnlocks tests, from 0 to 27.
            unlocked = new boolean[28];

            for(int i = 0; i < 28; i++)
                unlocked[i] = false;

            this.raceNo = raceNo;
            currentLap = 1;
            unlockTriggers = new boolean[3];

            for(int i = 0; i < unlockTriggers.length; i++)
                unlockTriggers[i] = false;

            bannerActive = false;
            int index = 0;

            for(int i = 0; i < bannerAnim.length; i++)
                bannerAnim[i] = 0;

            // -1 sentinels mean no pass window and no top speed spell are running at the start.
            passWindowStart = -1;
            passCount = 0;
            fastSince = -1;

            for(int i = 0; i < lapBannerCount.length; i++)
                lapBannerCount[i] = 0;

            for(int i = 0; i < raceBannerCount.length; i++)
                raceBannerCount[i] = 0;

            didNotFinish = false;
            confetti = new ParticleSystem(game);
            confettiStarted = false;
            lyricsEnabled = true;
            state = 0;
            returnState = 0;
            raceMode = mode;
            timer = 0;
            scrollOffset = 0;
            // A result of 0 makes update() increase scrollOffset, 1 decreases it, and any other
            // value leaves it unchanged.
            scrollDirection = game.nextRandom(17 + raceNo) % 3;
            screenWidth = game.width;
            screenHeight = game.height;
            playerIndex = player;
            playerOrder = order;
            trackPackage = packageNo;
            racerCount = playerOrder.length;
            lapCount = laps;

            // Passing true is only valid while the images from an earlier load are still held,
            // because paint() dereferences most of them without null checks and unload() sets them
            // to null.
            if(resourcesLoaded == false)
            {
                greyLight = game.loadImage("LGREY");
                redLight = game.loadImage("LRED");
                lapLabel = game.loadImage("TLAP");
                speedLabel = game.loadImage("TKPH");
                positionLabel = game.loadImage("TPOS");
                smallDigits = game.loadImage("HFS");
                bigDigits = game.loadImage("HFB");
                pauseButton = game.loadImage("PS");

                // Has to run after the big digit strip is loaded; for example, a strip 200 pixels
                // tall with line spacing 12 gives 20 + 12 = 32.
                messageBaseY = (bigDigits.getHeight() / 10) + game.lineSpacing;

                weatherIcon = game.loadImage("WI");

                pitIcon = game.loadImage("PTI");

                damageIconLevel1 = game.loadImage("P1IY");
                damageIconLevel2 = game.loadImage("P1IO");
                damageIconLevel3 = game.loadImage("P1IR");
                energyIconLevel1 = game.loadImage("P2IY");
                energyIconLevel2 = game.loadImage("P2IO");
                energyIconLevel3 = game.loadImage("P2IR");
                leaderFrame = game.loadImage("FR");

                // The status panel loads its own images in numbered parts, 0 to 8, spread over
                // steps 0 to 4 so that no single call does all the work.
                statusPanel.loadImage(0);
            }
        }

        // Runs only when resources are being loaded; with reused resources the sprite rows from
        // the earlier load are passed to the engine unchanged.
        if(loadStep == 1 && resourcesLoaded == false) //rain images and first sprite frames
        {
            rainImages = new Image[3];
            for(int i = 0; i < rainImages.length; i++)
                rainImages[i] = game.loadImage("RA" + i);

            // Always allocates twelve racer rows, whatever the length of playerOrder; the image
            // name for each row is built from the racer number, 1 to 12.
            racerSprites = new SpriteFrames[12][4];
            for(int i = 0; i < 12; i++)
            {
                int racer = i;
                if(racer < 24)
                {
                    racerSprites[i][0] = new SpriteFrames(game);
                    racerSprites[i][0].load("P1_1", game.loadImage("P1_1", "P" + (racer + 1) + "_1"));
                }
            }

            statusPanel.loadImage(1);
        }

        // Completes each racer row with frames 2 to 4 in columns 1 to 3, so step 1 must already
        // have created the array in the same load sequence.
        if(loadStep == 2 && resourcesLoaded == false) //effect images and remaining sprite frames
        {
            effectImages = new Image[11];
            for(int i = 0; i < 11; i++)
                effectImages[i] = game.loadEntryImage("LEF" + i);

            for(int i = 0; i < 12; i++)
            {
                int lastFrame = 4;
                int racer = i;
                for(int frame = 2; frame <= lastFrame; frame++)
                {
                    racerSprites[i][frame - 1] = new SpriteFrames(game);
                    racerSprites[i][frame - 1].load("P1_" + frame, game.loadImage("P1_" + frame, "P" + (racer + 1) + "_" + frame));
                }
            }

            statusPanel.loadImage(2);
        }

        // The portrait is chosen by the player's id plus one; the HUD flags below are reset even
        // when images are reused, so a restart begins with no icons and no slide in progress.
        if(loadStep == 3) //portrait and hud state
        {
            if(resourcesLoaded == false)
            {
                playerPortrait = game.loadImage("PI0" + Integer.toString(playerOrder[playerIndex] + 1));
                statusPanel.loadImage(3);
            }

            lightCount = 0;
            showLeaderFrame = false;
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
            boxExpanded = false;
            damageShifted = false;
            energyShifted = false;
            damageState = 0;
            energyState = 0;
            weatherState = 0;
            pickupState = 0;
            weatherChanged = false;
            showPitIcon = false;
            damageChanged = false;
            energyChanged = false;
            flashTimer = 0;
            energySlideStep = 0;
            damageSlideStep = 0;
        }

        // Loads the position image that step 5 hands to the engine, together with the last status
        // panel parts.
        if(loadStep == 4) //shared resources
        {
            if(resourcesLoaded == false)
            {
                positionImage = game.loadImage("PPOS");
                statusPanel.loadImage(4);
                statusPanel.loadImage(5);
                statusPanel.loadImage(6);
                statusPanel.loadImage(7);
                statusPanel.loadImage(8);
            }
        }

        // initRace reads the settings by position, so this order has to match it; the package
        // number is masked with 0xff to keep it in 0 to 255.
        if(loadStep == 5) //race engine setup
        {
            int engineSettings[] =
            {
                mode,
                0xff & trackPackage,
                raceNo,
                screenWidth,
                screenHeight,
                aiLevel,
                playerIndex,
                lapCount,
                weatherPattern,
                engineVariant
            };

            raceEngine.initRace
            (
                resourcesLoaded,
                restart,
                playerOrder,
                racerSprites,
                carSprites,
                flagSprite,
                positionImage,
                rainImages,
                engineSettings
            );
        }

        // Runs after initRace so that weatherPattern comes from the engine as it set it up in step
        // 5.
        if(loadStep == 6) //start variables
        {
            // Weather pattern 4 overrides the random scroll with -1, which matches neither scroll
            // branch and keeps the background still.
            if(raceEngine.weatherPattern == 4)
                scrollDirection = -1;

            if(resourcesLoaded == false)
            {
                // The background name is built from the masked package number, the same value
                // given to the engine.
                background = game.loadImage("B" + Integer.toString(0xff & trackPackage) + "_1");
            }

            // These intro fields are set here for every race, whether resources were loaded or
            // reused.
            introCounter = 0;
            introTimer = 100;
            introStatus = 1;
        }

        // Steps that do nothing for reused resources still count, so a full load always takes
        // seven calls.
        loadStep++;
        if(loadStep >= 7)
        {
            loadStep = 0;
            return true;
        }

        return false;
    }

    /**
     * After this call the image fields are null, so the next load() has to be called with
     * resourcesLoaded false before paint() runs again.
     */
    public void unload()
    {
        raceEngine.releaseResources();
        statusPanel.releaseImages();
        confettiStarted = false;
        confetti = null;
        background = null;
        extraImage = null;
        racerSprites = null;
        playerPortrait = null;
        positionImage = null;
        playerOrder = null;
        greyLight = null;
        redLight = null;
        lapLabel = null;
        speedLabel = null;
        positionLabel = null;
        smallDigits = null;
        bigDigits = null;
        pauseButton = null;
        weatherIcon = null;
        pitIcon = null;
        damageIconLevel1 = null;
        damageIconLevel2 = null;
        damageIconLevel3 = null;
        energyIconLevel1 = null;
        energyIconLevel2 = null;
        energyIconLevel3 = null;
        leaderFrame = null;
        baseImage = null;
    }

    /**
     * Runs at most once per race because the pending flag is cleared first; each test records a
     * new achievement in both the local list and the persistent flags, and only flags still false
     * can be set. It then shows the lowest-numbered new unlock and leaves any others for state 6.
     */
    private void checkUnlocks()
    {
        unlockCheckPending = false;
        // Key 2 is not the special key 21, so getValue forwards it to the engine's finishing
        // position query.
        int position = getValue(2, playerIndex);

        // Trigger 0 is set once speed went above 300 at any point in the race.
        if(unlockTriggers[0] && game.unlockedFlags[0] == false)
        {
            unlocked[0] = true;
            game.unlockedFlags[0] = true;
        }

        // In mode 2, a finished race with findPlayerRank() at 0 unlocks flag 1.
        if(raceMode == 2 && game.findPlayerRank() == 0 && !didNotFinish && game.unlockedFlags[1] == false)
        {
            unlocked[1] = true;
            game.unlockedFlags[1] = true;
        }

        // A win in mode 1 unlocks the entry for this race at raceNo + 2; with 28 flags, races 0 to
        // 19 map to indices 2 to 21, which the message text below treats as per-race unlocks.
        if(raceMode == 1 && position == 1 && raceNo + 2 < game.unlockedFlags.length && game.unlockedFlags[raceNo + 2] == false)
        {
            unlocked[raceNo + 2] = true;
            game.unlockedFlags[raceNo + 2] = true;
        }

        // Stat thresholds: 100 position gains, 100 laps, 50 clean laps and a distance of 40000.
        if(game.unlockedFlags[23] == false && raceMode != 2 && game.stats[0] >= 100)
        {
            unlocked[23] = true;
            game.unlockedFlags[23] = true;
        }

        if(game.unlockedFlags[24] == false && game.stats[1] >= 100)
        {
            unlocked[24] = true;
            game.unlockedFlags[24] = true;
        }

        if(game.unlockedFlags[25] == false && game.stats[2] >= 50)
        {
            unlocked[25] = true;
            game.unlockedFlags[25] = true;
        }

        if(game.unlockedFlags[26] == false && game.stats[3] >= 40000)
        {
            unlocked[26] = true;
            game.unlockedFlags[26] = true;
        }

        // Ranks stay -1 outside mode 1, so flag 27 can only unlock in mode 1 at race 19 when both
        // rank queries return 0.
        int driverRank = -1;
        int teamRank = -1;
        if(raceMode == 1)
        {
            game.rankEntries(68, false, true);
            driverRank = game.rankEntries(83, false, true);
            teamRank = game.rankEntries(69, false, true);
        }

        if(game.unlockedFlags[27] == false && driverRank == 0 && teamRank == 0 && raceNo == 19)
        {
            unlocked[27] = true;
            game.unlockedFlags[27] = true;
        }

        // Scans from index 0, so the lowest new unlock is shown first and the loop stops after
        // one.
        for(int j = 0; j < unlocked.length; j++)
        {
            if(unlocked[j])
            {
                unlockPending = true;
                unlockIndex = j;

                String title = game.getString(122) + "\\N\\N";
                String text = "";

                // Indices 2 to 21 get a title from string 53 + index followed by string 81 and a
                // text from string 53 + index followed by string 123; for example, index 5 uses
                // strings 58 and 81, then 58 and 123. Indices 0 and 1 use text strings 124 and
                // 125, and 22 to 27 use 126 to 131.
                if(unlockIndex <= 21 && unlockIndex > 1)
                    title += game.getString(53 + unlockIndex) + " " + game.getString(81);
                else
                    title += game.getString(53 + unlockIndex);

                if(unlockIndex <= 21 && unlockIndex > 1)
                    text += game.getString(55 + unlockIndex - 2) + ". " + game.getString(123);
                else if(unlockIndex < 2)
                    text += game.getString(124 + unlockIndex);
                else
                    text += game.getString(124 + unlockIndex - 20);

                // The dialog image has to be set before the layout call, because
                // layoutUnlockMessage adds its height to the header.
                game.dialogImage = game.loadImage("GD");
                layoutUnlockMessage(title, text);
                game.setStatusText(-1, -1, 179, false);
                break;
            }
        }
    }

    /**
     * Sets state 7 before calling showMessage so that showMessage keeps the result window state
     * instead of switching to 8.
     */
    private void showResult(boolean finished)
    {
        state = 7;
        String text = "";
        game.setStatusText(-1, -1, 179, false);

        if(finished == true)
        {
            // In time trial, queries 28, 29 and 30 give the three time fields; the first gets a
            // leading 0, the others are padded to two digits and a 0 is appended. For example, 1,
            // 5 and 42 become " 01:05.420".
            if(raceMode == 2)
            {
                text += game.getString(213);
                if(didNotFinish)
                    text += " --:--.---";
                else
                {
                    text += " 0" + raceEngine.queryState(28, playerIndex);
                    text += (raceEngine.queryState(29, playerIndex) < 10) ? ":0" : ":";
                    text += raceEngine.queryState(29, playerIndex);
                    text += (raceEngine.queryState(30, playerIndex) < 10) ? ".0" : ".";
                    text += raceEngine.queryState(30, playerIndex);
                    text += "0";
                }
            }
            else
            {
                // Outside time trial the text starts with the track name string 55 + trackId, with
                // string 258 added in mode 1; places 1 to 3 then add strings 271 to 273, and other
                // places add nothing.
                int position = raceEngine.queryState(2, playerIndex);

                if(raceMode == 1)
                    text = game.getString(55 + raceEngine.trackId) + " " + game.getString(258) + "\\N";
                else
                    text = game.getString(55 + raceEngine.trackId) + "\\N";

                if(position == 1)
                    text += game.getString(271);
                else if(position == 2)
                    text += game.getString(272);
                else if(position == 3)
                    text += game.getString(273);
            }
        }
        else
        {
            // A race that did not finish shows string 211 instead.
            text = game.getString(211);
        }

        showMessage(text);
    }

    /**
     * Keeps state 7 when it is already set and otherwise opens state 8; returnState is left as it
     * is, so closing state 8 goes back to whatever phase set it last.
     */
    private void showMessage(String text)
    {
        if(state != 7)
            state = 8;

        game.setStatusText(-1, -1, 179, false);
        layoutMessage(text);
    }

    /**
     * The text is wrapped only to count its lines; mainText performs its own wrapping in setup.
     */
    private void layoutMessage(String text)
    {
        int lines = game.wrapText(text, screenWidth - (game.margin << 1), 8, 0, 0, ' ').length;
        // Each line takes lineSpacing + 6 plus one extra font line of padding. For example, 3 lines
        // at lineSpacing 12 give 3×18 + 12 = 66.
        int textHeight = (lines * (game.lineSpacing + 6)) + game.lineSpacing;

        boolean clipped = false;
        // Text taller than half the usable height is limited to that half; mainText gets the
        // reduced box height.
        if(textHeight > (screenHeight - (game.margin << 1)) >> 1)
        {
            clipped = true;
            messageHeight = (screenHeight - (game.margin << 1)) >> 1;
            messageY = screenHeight - game.margin - textHeight;
        }
        else
        {
            messageY = screenHeight - game.margin - textHeight;
            messageHeight = textHeight + game.lineSpacing;
        }

        // The shift binds more loosely than the subtraction, so the top is (screenHeight -
        // messageHeight) / 2 - margin + messageBaseY; for example, 320, 80, margin 8 and base 32
        // give 120 - 8 + 32 = 144.
        game.mainText.setup(text, game.margin >> 1, (screenHeight - messageHeight >> 1) - game.margin + messageBaseY, screenWidth - game.margin, messageHeight, 8, 0, 1, 0, true);
    }

    /**
     * The header is the wrapped title, 5 pixels, one spare bold line and the dialog image plus 5
     * pixels; the body text area starts directly below the header.
     */
    private void layoutUnlockMessage(String title, String text)
    {
        int headerHeight = 0;

        messageLines = game.wrapText(title, screenWidth - game.margin, 0, 0, 3, ' ');
        headerHeight += 5 + (game.boldClipHeight * messageLines.length) + game.boldClipHeight;

        if(game.dialogImage != null)
            headerHeight += game.dialogImage.getHeight() + 5;

        int lines = game.wrapText(text, screenWidth - (game.margin << 1), 8, 0, 0, ' ').length;
        int textHeight = (lines * (game.lineSpacing + 6)) + game.lineSpacing;

        // If header plus text will not fit, the text area shrinks to the remaining space and the
        // panel is pinned near the top margin; otherwise the block is centred, for example (320 -
        // (100 + 66)) / 2 = 77.
        if(headerHeight + textHeight > screenHeight - (game.margin << 1))
        {
            textHeight = screenHeight - (game.margin << 1) - headerHeight;
            messageY = game.margin - 2;
            messageHeight = (screenHeight - (game.margin << 1)) + game.lineSpacing;
        }
        else
        {
            messageY = screenHeight - (headerHeight + textHeight) >> 1;
            messageHeight = headerHeight + textHeight + game.lineSpacing;
        }

        game.mainText.setup(text, game.margin >> 1, messageY + headerHeight, screenWidth - game.margin, textHeight, 8, 0, 1, 0);
    }

    /**
     * Key 21 reports a display phase instead of an engine value: state 4 reads as 2 until the
     * timer passes 112 and then 4, state 3 reads as 2 until it passes 28 and then 3, and any other
     * state is returned as it is. All other keys are forwarded to queryState.
     */
    public int getValue(int key, int racer)
    {
        if(key == 21)
        {
            if(state == 4)
            {
                if(timer > 112)
                    return 4;
                else
                    return 2;
            } else
            if(state == 3)
            {
                if(timer > 28)
                    return 3;
                else
                    return 2;
            } else
            {
                return state;
            }
        } else
        {
            return raceEngine.queryState(key, racer);
        }
    }

    /**
     * The increment comes first so that every handler sees the new frame count; a one-time hint
     * ends the frame early, and the rest of the logic then runs on later frames.
     */
    public void update()
    {
        timer++;

        //background scroller
        if(scrollDirection == 0)
            scrollOffset++;
        else if(scrollDirection == 1)
            scrollOffset--;

        //one-time hint, remembered in setting 7
        if(timer > 3 && (game.getValue(7) & 1) == 0 && timer > 0) {
            // The hint appears once the timer passes 3 and bit 0 of setting 7 is clear; it goes
            // through showMessage, which opens state 8 unless state 7 is already active.
            showMessage(game.getString(183));
            // The bit is set before returning so the hint will not appear again on later frames.
            game.setValue(7, game.getValue(7) | 1);
            return;
        }

        // After three frames, queries 25, 26 and 23 give the player's energy level, damage level
        // and weather value; a non-negative reading that differs from the stored one raises the
        // matching change flag.
        if(timer > 3)
        {
            //activate box detect
            if(raceEngine.queryState(25, playerIndex) >= 0 && energyState != raceEngine.queryState(25, playerIndex)) energyChanged = true;
            if(raceEngine.queryState(26, playerIndex) >= 0 && damageState != raceEngine.queryState(26, playerIndex)) damageChanged = true;
            if(raceEngine.queryState(23, playerIndex) >= 0 && weatherState != raceEngine.queryState(23, playerIndex)) weatherChanged = true;

            // Query 34 equal to 1 allows the pit icon rule; any other value clears the icon at
            // once.
            if(raceEngine.queryState(34, playerIndex) == 1)
            {
                // Pit icon rule: the player is in the first half of the final lap share, holds a
                // damage or energy icon or the weather icon, and has not yet reached the last lap. For example, 4
                // laps give lapShare 25, so progress must be at most 88.
                int lapShare = 100 / lapCount;
                if(raceEngine.carEnergy[playerIndex] <= 100 - (lapShare >> 1) && (raceEngine.queryState(25, playerIndex) >= 1 || raceEngine.queryState(26, playerIndex) >= 1 || weatherIconShown) && raceEngine.queryState(1, playerIndex) < lapCount)
                    showPitIcon = true;
            }
            else
                showPitIcon = false;

            // A weather change is ignored while a message window is open (state 8). It is retried on
            // a later frame because weatherChanged stays set.
            if(weatherChanged && !weatherIconFlashing && !weatherIconShown && state != 8) //weather change start
            {
                // Starts the weather flash and stores the new value so that detection stays quiet
                // until the value changes again; paint() turns the flash into a steady icon after
                // 8 visible flash frames.
                game.playSound();
                weatherIconFlashing = true;
                weatherChanged = false;
                weatherState = raceEngine.queryState(23, playerIndex);

                //one-time hint
                if(((game.getValue(7) >> 7) & 1) == 0 && timer > 0) {
                    // Bit 7 of setting 7 records the weather hint, in the same way as the other
                    // hint bits below.
                    showMessage(game.getString(191));
                    game.setValue(7, game.getValue(7) | 0x80);
                    return;
                }
            }
            else if(weatherChanged && weatherIconShown) //weather change end
            {
                // This branch needs the icon to be shown steadily, so a change that arrives while
                // the icon is still flashing matches neither branch and waits until the flash
                // ends.
                game.playSound();
                weatherIconShown = false;
                weatherIconFlashing = false;
                weatherState = raceEngine.queryState(23, playerIndex);
                weatherChanged = false;
            }
            else if(damageChanged) //damage icon
            {
                // Damage is handled only on frames where neither weather branch ran, because it is
                // part of the same else-if chain.
                if(raceEngine.queryState(26, playerIndex) == 1)
                {
                    // A new damage level is taken only when neither icon is flashing. Otherwise
                    // damageChanged stays set and the change is retried on the next frame.
                    if(!damageFlashing && !damageLevel1 && !energyFlashing)
                    {
                        // If the energy icon already occupies the right slot unshifted, it slides aside to make
                        // room for the damage icon.
                        if(energyActive && !energyShifted && !damageActive)
                            energySliding = true;

                        // The damage levels record their hints in bits 0x10, 0x20 and 0x40 of
                        // setting 7, and the energy levels use 0x02, 0x04 and 0x08.
                        damageFlashing = true;
                        damageActive = true;
                        damageLevel2 = false;
                        damageLevel3 = false;
                        damageLevel1 = true;
                        damageChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x10) >> 4 == 0 && timer > 0) {
                            game.showDialog(185, "P1IY");
                            game.setValue(7, game.getValue(7) | 0x10);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(26, playerIndex) == 2)
                {
                    // Level 2 takes the same path as level 1, with its own icon flag and hint bit.
                    if(!damageFlashing && !damageLevel2 && !energyFlashing)
                    {
                        if(energyActive && !energyShifted && !damageActive)
                            energySliding = true;

                        damageFlashing = true;
                        damageLevel1 = false;
                        damageActive = true;
                        damageLevel2 = true;
                        damageLevel3 = false;
                        damageChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x20) >> 5 == 0 && timer > 0) {
                            game.showDialog(186, "P1IO");
                            game.setValue(7, game.getValue(7) | 0x20);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(26, playerIndex) == 3)
                {
                    // Level 3 follows the same pattern; a level already shown is not applied
                    // again, so damageChanged stays set until the level differs.
                    if(!damageFlashing && !damageLevel3 && !energyFlashing)
                    {
                        if(energyActive && !energyShifted && !damageActive)
                            energySliding = true;

                        damageFlashing = true;
                        damageLevel1 = false;
                        damageLevel2 = false;
                        damageActive = true;
                        damageLevel3 = true;
                        damageChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x40) >> 6 == 0 && timer > 0) {
                            game.showDialog(187, "P1IR");
                            game.setValue(7, game.getValue(7) | 0x40);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(26, playerIndex) == 0)
                {
                    // Level 0 also clears damageShifted, so the next damage icon starts again in
                    // its home slot.
                    damageChanged = false;
                    damageFlashing = false;
                    damageActive = false;
                    damageLevel1 = false;
                    damageLevel2 = false;
                    damageLevel3 = false;
                    damageShifted = false;
                }

                // Stored whether or not the new level was applied; a deferred level stays pending
                // only through damageChanged.
                damageState = raceEngine.queryState(26, playerIndex);
            }


            // Energy is checked on the same frame as any weather or damage handling, because it is
            // not part of that else-if chain.
            if(energyChanged) //energy icon
            {
                if(raceEngine.queryState(25, playerIndex) == 1)
                {
                    if(!energyFlashing && !energyLevel1 && !damageFlashing)
                    {
                        // Mirrors the damage case: a damage icon sitting unshifted in its home
                        // slot slides aside when the first energy icon appears.
                        if(damageActive && !damageShifted && !energyActive)
                            damageSliding = true;

                        energyFlashing = true;
                        energyActive = true;
                        energyLevel1 = true;
                        energyLevel2 = false;
                        energyLevel3 = false;
                        energyChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x02) >> 1 == 0 && timer > 0) {
                            game.showDialog(188, "P2IY");
                            game.setValue(7, game.getValue(7) | 0x02);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(25, playerIndex) == 2)
                {
                    if(!energyFlashing && !energyLevel2 && !damageFlashing)
                    {
                        if(damageActive && !damageShifted && !energyActive)
                            damageSliding = true;

                        energyFlashing = true;
                        energyActive = true;
                        energyLevel1 = false;
                        energyLevel2 = true;
                        energyLevel3 = false;
                        energyChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x04) >> 2 == 0 && timer > 0) {
                            game.showDialog(189, "P2IO");
                            game.setValue(7, game.getValue(7) | 0x04);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(25, playerIndex) == 3)
                {
                    if(!energyFlashing && !energyLevel3 && !damageFlashing)
                    {
                        if(damageActive && !damageShifted && !energyActive)
                            damageSliding = true;

                        energyActive = true;
                        energyFlashing = true;
                        energyLevel1 = false;
                        energyLevel2 = false;
                        energyLevel3 = true;
                        energyChanged = false;

                        //one-time hint
                        if((game.getValue(7) & 0x08) >> 3 == 0 && timer > 0) {
                            game.showDialog(190, "P2IR");
                            game.setValue(7, game.getValue(7) | 0x08);
                            return;
                        }
                    }
                }
                else if(raceEngine.queryState(25, playerIndex) == 0)
                {
                    // Level 0 clears energyShifted, so the next energy icon starts again in its
                    // home slot.
                    energyChanged = false;
                    energyFlashing = false;
                    energyActive = false;
                    energyLevel1 = false;
                    energyLevel2 = false;
                    energyLevel3 = false;
                    energyShifted = false;
                }

                energyState = raceEngine.queryState(25, playerIndex);
            }
        }

        //main state selector
        if(state == 0)
        {
            //demo actions before start
            if(timer > 4)
                raceEngine.updateView();

            game.setStatusText(-1, -1, 179, false);

            // Any key counts as fire before the start; fire or the left soft key then starts the
            // light sequence.
            if(game.anyKeyPressed)
                game.firePressed = true;

            if(game.firePressed || game.leftSoftPressed)
            {
                // Entering state 1 resets the timer and light count, so the lights always run from
                // the beginning, and returnState 1 sends a message window back to the lights.
                game.playSound();
                state = 1;
                returnState = 1;
                timer = 0;
                lightCount = 0;
                game.setStatusText(-1, -1, -1, false);
                raceEngine.updateCamera(raceEngine.cameraPos);
            }
        }
        else if(state == 1)
        {
            //start lights
            raceEngine.updateView();

            // The lights reach all-off at frame 30 in paint(); racing begins at frame 37.
            if(timer >= 37)
            {
                state = 2;
                returnState = 2;
                timer = 0;
                game.setStatusText(-1, -1, -1, false);
            }

        }
        else if(state == 2) //main game logic
        {
            game.raceStarted = true;

            // Queries 31 to 33 are read as per-frame flags that are true when equal to 1; query 3
            // is the raw speed that is compared with 300.
            boolean impact = raceEngine.queryState(31, playerIndex) == 1;
            boolean offRoad = raceEngine.queryState(32, playerIndex) == 1;
            boolean gainedPlace = raceEngine.queryState(33, playerIndex) == 1;
            int speed = raceEngine.queryState(3, playerIndex);
            boolean lapChanged = false;

            // currentLap starts at 1, so the first lap change is the move to lap 2.
            if(currentLap != raceEngine.queryState(1, playerIndex))
            {
                currentLap = raceEngine.queryState(1, playerIndex);
                lapChanged = true;
            }


            // Trigger 0 latches for the rest of the race and is read only by checkUnlocks.
            if(unlockTriggers[0] == false && speed > 300)
                unlockTriggers[0] = true;

            // Triggers 1 and 2 latch impact and off-road events until the next lap change.
            if(unlockTriggers[1] == false)
                unlockTriggers[1] = impact;

            if(unlockTriggers[2] == false)
                unlockTriggers[2] = offRoad;

            if(lapChanged)
            {
                // Achievement 22 needs a lap with neither an impact nor an off-road event.
                if(game.unlockedFlags[22] == false && unlockTriggers[1] == false && unlockTriggers[2] == false)
                {
                    // Earns flag 22 the first time a lap ends with neither latch set.
                    unlocked[22] = true;
                    game.unlockedFlags[22] = true;
                }

                // stats[2] counts laps completed without an impact.
                if(unlockTriggers[1] == false)
                    game.stats[2] = game.stats[2] + 1;

                // The latches are cleared only after the lap has been judged, so the next lap
                // starts clean.
                unlockTriggers[1] = false;
                unlockTriggers[2] = false;
            }

            // stats[0] grows once per position-gain tick outside time trial.
            if(raceMode != 2 && gainedPlace)
                game.stats[0] = game.stats[0] + 1;

            // stats[1] counts lap changes, and the next step adds LAP_DISTANCE[raceNo] to
            // stats[3]; at 6 per lap, reaching the 40000 threshold takes 6667 laps.
            if(lapChanged)
                game.stats[1] = game.stats[1] + 1;

            //distance driven
            if(lapChanged)
                game.stats[3] = game.stats[3] + LAP_DISTANCE[raceNo];

            //reset per lap counters
            if(lapChanged)
                for(int i = 0; i < lapBannerCount.length; i++)
                    lapBannerCount[i] = 0;

            // Banner 5 is raised by query 36, at most once per lap and three times per race, and
            // only when no banner is running.
            if(lapBannerCount[5] < 1 && raceBannerCount[5] < 3 && bannerActive == false && raceEngine.queryState(36, playerIndex) == 1)
            {
                showBanner(5);
                lapBannerCount[5]++;
                raceBannerCount[5]++;
            }

            //position-gain logic
            boolean passWindowUp = false;
            // A pass window starts on the first position-gain tick and lasts 5 seconds of wall-clock
            // time. passCount counts position-gain ticks inside the window.
            if(gainedPlace && !impact && !offRoad)
            {
                // The window closes only on a gain tick that arrives 5 seconds or more after it
                // opened, and that tick is not counted; for example, gains at 0, 2 and 6 seconds
                // give passCount 2 and banner 1.
                if(passWindowStart == -1)
                {
                    passWindowStart = System.currentTimeMillis();
                    passCount = 0;
                }

                if(System.currentTimeMillis() - passWindowStart < 5000)
                {
                    passCount++;
                }
                else
                {
                    passWindowStart = -1;
                    passWindowUp = true;
                }
            }

            // An impact or leaving the road cancels the current pass window, so only clean passes
            // lead to a banner.
            if(impact || offRoad)
                passWindowStart = -1;

            // passWindowUp is true only on the tick that closes a window, so a banner that cannot
            // be chosen then is skipped for that window.
            if(passWindowUp)
            {
                if(bannerActive == false)
                {
                    int banner = -1;

                    // The pass banner is chosen by the count at the end of the window. Each pass
                    // banner is limited to once per lap and twice per race.
                    if(passCount == 1 && lapBannerCount[0] < 1 && raceBannerCount[0] < 2)
                        banner = 0;
                    else if(passCount == 2 && lapBannerCount[1] < 1 && raceBannerCount[1] < 2)
                        banner = 1;
                    else if(passCount == 3 && lapBannerCount[2] < 1 && raceBannerCount[2] < 2)
                        banner = 2;
                    else if(passCount >= 4 && lapBannerCount[3] < 1 && raceBannerCount[3] < 2)
                        banner = 3;

                    if(banner > -1)
                    {
                        passCount = 0;
                        showBanner(banner);
                        lapBannerCount[banner]++;
                        raceBannerCount[banner]++;
                    }
                }
            }

            //top speed logic
            if(speed > 300 && raceBannerCount[4] < 1)
            {
                // Speed must stay above 300 for more than 5 seconds; a drop to 300 or below resets
                // the clock, and while a banner is running the check repeats every frame.
                if(fastSince == -1)
                    fastSince = System.currentTimeMillis();

                if(System.currentTimeMillis() - fastSince > 5000)
                {
                    if(bannerActive == false)
                    {
                        showBanner(4);
                        raceBannerCount[4]++;
                    }
                }
            }
            else
            {
                fastSince = -1;
            }

            //banner animation
            if(bannerActive)
            {
                int steps = 30;
                boolean barFull = false;
                boolean linesFull = false;
                boolean textIn = false;
                boolean textHeld = false;
                boolean textOut = false;

                // Phase flags are read before any phase moves, so each phase starts one frame
                // after the one it waits for reaches 64.
                if(bannerAnim[0] == 64)
                    barFull = true;
                if(bannerAnim[1] == 64)
                    linesFull = true;
                if(bannerAnim[2] == 64)
                    textIn = true;
                if(bannerAnim[3] == 64)
                    textHeld = true;
                if(bannerAnim[4] == 64)
                    textOut = true;

                // The band grows by 13 per frame, 13, 26, 39, 52 and then 65, which is capped to
                // 64, and it stops growing once the text has slid out.
                if(bannerAnim[0] < 64 && textOut == false)
                {
                    bannerAnim[0] += 13;
                    if(bannerAnim[0] > 64)
                        bannerAnim[0] = 64;
                }

                // The band shrinks only after the edge lines are back to 0; from 64, five steps of
                // 13 reach -1, which ends the banner.
                if(bannerAnim[0] > 0 && bannerAnim[1] == 0 && textOut)
                {
                    bannerAnim[0] -= 13;
                    if(bannerAnim[0] < 0)
                    {
                        bannerAnim[0] = 0;
                        bannerActive = false;
                    }
                }

                // Once the band is full, the edge lines grow by 8 per frame and reach 64 after 8
                // frames.
                if(bannerAnim[1] < 64 && barFull && textOut == false)
                {
                    bannerAnim[1] += 8;
                    if(bannerAnim[1] > 64)
                        bannerAnim[1] = 64;
                }

                // After the hold phase the lines retract by 8 per frame while the text slides out.
                if(bannerAnim[1] > 0 && barFull && textHeld)
                {
                    bannerAnim[1] -= 8;
                    if(bannerAnim[1] < 0)
                        bannerAnim[1] = 0;
                }

                // The text slides in by 10 per frame and reaches 64 on the seventh frame.
                if(bannerAnim[2] < 64 && barFull)
                {
                    bannerAnim[2] += 10;
                    if(bannerAnim[2] > 64)
                        bannerAnim[2] = 64;
                }

                // The hold phase counts up by 4 per frame, 16 frames to reach exactly 64.
                if(bannerAnim[3] < 64 && textIn)
                {
                    bannerAnim[3] += 4;
                    if(bannerAnim[3] > 64)
                        bannerAnim[2] = 64;
                }

                // The text slides out by 10 per frame once the hold has finished.
                if(bannerAnim[4] < 64 && textHeld)
                {
                    bannerAnim[4] += 10;
                    if(bannerAnim[4] > 64)
                        bannerAnim[4] = 64;
                }
            }
        }
        else if(state == 3) //failed
        {
            // A failed race hides any banner and shows the failure result after 4 frames;
            // showResult then moves to state 7.
            bannerActive = false;

            didNotFinish = true;
            if(timer > 4)
                showResult(false);
        }
        else if(state == 4) //completed
        {
            bannerActive = false;

            didNotFinish = false;
            // Outside time trial, a finish in the top three starts the confetti effect once.
            if(raceMode != 2 && !confettiStarted && raceEngine.queryState(2, playerIndex) < 4)
            {
                confetti.createParticles();
                confettiStarted = true;
            }

            // After 35 frames a top-three finish opens the result window; any other finish checks
            // unlocks and leaves directly, or goes to state 6 if there are unlocks to show.
            if(timer > 35)
            {
                if(raceEngine.queryState(2, playerIndex) < 4)
                    showResult(true);
                else
                {
                    if(unlockCheckPending)
                        checkUnlocks();

                    if(unlockPending)
                        state = 6;
                    else
                    {
                        // Stats are copied into settings 100 and up before saving, so the save
                        // includes them.
                        for(int i = 0; i < game.stats.length; i++)
                            game.setValue(100 + i, game.stats[i]);

                        game.saveState();
                        game.setStatusText(-1, -1, -1, false);
                        // The next screen depends on the mode: 11 for mode 2, 68 for mode 1 and 61
                        // for any other mode.
                        if(raceMode == 2)
                            game.changeScreen(11);
                        else
                        if(raceMode == 1)
                        {
                            game.changeScreen(68);
                        }
                        else
                            game.changeScreen(61);
                    }
                }
            }
        } else
        if(state == 5) //menu
        {

        } else
        if(state == 7) //result window
        {
            // Any released key acts as fire, so any key closes the result window.
            if(game.keyReleased)
                game.firePressed = true;

            game.mainText.update();

            if(game.rightSoftPressed || game.firePressed || game.leftSoftPressed)
            {
                // The key flags are cleared so the press that closed the window does not carry
                // into the next state.
                game.skipRacePaint = false;
                game.leftSoftPressed = false;
                game.firePressed = game.rightSoftPressed = false;

                if(unlockCheckPending)
                    checkUnlocks();

                if(unlockPending)
                    state = 6;
                else
                {
                    // Clearing confettiStarted stops paint() from drawing the particles after the
                    // window closes.
                    if(!confettiStarted)
                    {
                    }
                    else
                        confettiStarted = false;

                    for(int i = 0; i < game.stats.length; i++)
                        game.setValue(100 + i, game.stats[i]);

                    game.saveState();
                    game.setStatusText(-1, -1, -1, false);

                    if(raceMode == 2) //time trial
                        game.changeScreen(11);
                    else if(raceMode == 1)
                    {
                        game.changeScreen(68);
                    }
                    else
                        //quick race
                        game.changeScreen(61);
                }
            }
        }
        else if(state == 8) //message window
        {
            // Closing a message resets the timer, so the phase it returns to restarts its timing;
            // for example, state 1 runs its 37-frame light sequence again.
            if(game.keyReleased)
                game.firePressed = true;
            game.mainText.update();

            if(game.rightSoftPressed || game.firePressed || game.leftSoftPressed)
            {
                game.skipRacePaint = false;
                game.leftSoftPressed = false;
                game.firePressed = game.rightSoftPressed = false;

                timer = 0;
                if(returnState != 0)
                    game.setStatusText(-1, -1, -1, false);
                state = returnState;
            }
        } else
        if(state == 6) //unlock window
        {
            // Any key press counts as fire in the unlock window.
            if(game.anyKeyPressed)
                game.firePressed = true;
            game.mainText.update();

            if(game.rightSoftPressed || game.firePressed || game.leftSoftPressed)
            {
                game.skipRacePaint = false;
                game.leftSoftPressed = false;
                game.firePressed = game.rightSoftPressed = false;

                game.playSound();
                // The unlock just shown is cleared before the search, so the next lowest remaining
                // unlock becomes current.
                unlocked[unlockIndex] = false;
                unlockPending = false;

                for(int i = 0; i < unlocked.length; i++)
                {
                    if(unlocked[i])
                    {
                        unlockPending = true;
                        unlockIndex = i;
                        break;
                    }
                }

                // Further unlocks reuse the dialog image loaded by checkUnlocks, and the window
                // stays in state 6.
                if(unlockPending)
                {
                    String title = game.getString(122) + "\\N\\N";
                    String text = "";

                    if(unlockIndex <= 21 && unlockIndex > 1)
                        title += game.getString(53 + unlockIndex) + " " + game.getString(81);
                    else
                        title += game.getString(53 + unlockIndex);

                    if(unlockIndex <= 21 && unlockIndex > 1)
                        text += game.getString(55 + unlockIndex - 2) + ". " + game.getString(123);
                    else if(unlockIndex < 2)
                        text += game.getString(124 + unlockIndex);
                    else
                        text += game.getString(124 + unlockIndex - 20);

                    layoutUnlockMessage(title, text);
                    return;
                }

                // Every one of the 28 flags is written as setting 70 + index, 1 when unlocked and
                // -1 otherwise, before the stats and the save.
                for(int j = 0; j < 28; j++)
                {
                    if(game.unlockedFlags[j])
                        game.setValue(70 + j, 1);
                    else
                        game.setValue(70 + j, -1);
                }

                for(int i = 0; i < game.stats.length; i++)
                    game.setValue(100 + i, game.stats[i]);

                game.saveState();

                if(!confettiStarted)
                {
                }
                else
                    confettiStarted = false;

                // The dialog image is released here, after the last unlock has been shown.
                game.dialogImage = null;
                if(raceMode == 2) //time trial
                    game.changeScreen(11);
                else if(raceMode == 1)
                {
                    game.changeScreen(68);
                }
                else
                    //quick race
                    game.changeScreen(61);
            }
        }
    }

    public void paint(Graphics g)
    {
        int offsetX = 0;
        int offsetY = 0;

        //race engine update
        if((state == 2 || state == 3 || state == 4 || state == 5 || state == 7 || state == 6) && game.state == 60)
        {
            // The engine advances only in states 2 to 7 and while the game is in state 60; states
            // 0, 1 and 8 use updateView or freeze, so an open message window pauses the race.
            raceEngine.tick();

            if(state == 5)
            {
                // A true return from the panel puts the player's car back through resetCar and
                // resumes racing.
                if(statusPanel.update())
                {
                    raceEngine.resetCar(playerIndex);
                    state = 2;
                }
            }
        }

        //background
        g.setClip(0, 0, screenWidth, screenHeight);

        // The gradient covers the top half plus 5 pixels, with its first colour taken from query
        // 22; a background image, if present, is tiled over it.
        if(background == null)
            SpriteFrames.fillGradientBar(g, 0, 0, screenWidth, (screenHeight >> 1) + 5, raceEngine.queryState(22, 0), 0xffffff, true);
        else
        {
            SpriteFrames.fillGradientBar(g, 0, 0, screenWidth, (screenHeight >> 1) + 5, raceEngine.queryState(22, 0), 0xffffff, true);

            int left = 0;
            int top = 0;

            // The wrapped heading is scaled in 16.16 fixed point by bgWidth / trackTotalDrift, so
            // one full drift spans one image width; for example, 900 × 4369 >> 16 gives 59 with a
            // width of 240 and a drift of 3600.
            int bgWidth = background.getWidth();
            int heading = game.wrapAngle(raceEngine.trackOffsetX);
            int scrollPx = (heading * ((bgWidth << 16) / raceEngine.trackTotalDrift)) >> 16;
            int drawX = scrollPx % bgWidth;

            // Steps back by whole widths until the first tile starts at or left of the screen
            // edge, for example 59 - 240 = -181.
            for(; drawX > 0; drawX -= background.getWidth());

            // The image bottom sits 5 pixels below the middle of the screen and moves up by
            // trackOffsetY.
            int drawY = (screenHeight >> 1) + (top - background.getHeight()) + 5 - raceEngine.trackOffsetY;

            for(top = drawY; drawX < screenWidth; drawX += background.getWidth())
                g.drawImage(background, drawX, top, game.ANCHOR);
        }

        //race
        raceEngine.render(g);

        int unusedOffset = 0;
        int margin = 5;

        // The menu state skips the whole HUD; its panel and pause button are drawn further down
        // instead.
        if(state == 5); //menu draws below
        else
        {
            //position
            int digitHeight = smallDigits.getHeight() / 13;
            int bigDigitHeight = bigDigits.getHeight() / 10;
            int player = playerIndex;

            if(raceMode == 0 || raceMode == 1) //quick race or championship
            {
                // Any non-zero value of query 35 keeps the position shown before.
                if(raceEngine.queryState(35, player) == 0) //take position from race engine
                {
                    shownPosition = raceEngine.queryState(2, player);
                }
                // Each digit is turned into a strip index by subtracting one, and a 0 digit
                // becomes index 9; for example, 12 gives indices 0 and 1, and 5 gives tens index
                // 9, which is not drawn.
                int value = shownPosition;
                int positionDigits[] = new int[2];
                positionDigits[0] = value / 10;
                positionDigits[1] = value - (positionDigits[0] * 10);
                positionDigits[0]--;
                positionDigits[1]--;

                if(positionDigits[0] == -1)
                    positionDigits[0] = 9;

                if(positionDigits[1] == -1)
                    positionDigits[1] = 9;

                //racer total
                value = raceEngine.queryState(20, player);
                int totalDigits[] = new int[2];
                totalDigits[0] = value / 10;
                totalDigits[1] = value - (totalDigits[0] * 10);
                totalDigits[0]--;
                totalDigits[1]--;

                if(totalDigits[0] == -1)
                    totalDigits[0] = 9;

                if(totalDigits[1] == -1)
                    totalDigits[1] = 9;

                // The position label sits after two big digit widths and two margins.
                int xpos = (bigDigits.getWidth() << 1) + (margin << 1);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(positionLabel, xpos, margin + 2, game.ANCHOR);

                // The clip is one big glyph high and its bottom lines up with the small digit row;
                // each strip is drawn shifted up by index × height so only one glyph shows
                // through.
                g.setClip(margin, (margin << 1) + positionLabel.getHeight() - (bigDigitHeight - digitHeight), screenWidth, bigDigitHeight);
                if(positionDigits[0] != 9)
                    g.drawImage(bigDigits, margin, (margin << 1) + positionLabel.getHeight() - (positionDigits[0] * bigDigitHeight) - (bigDigitHeight - digitHeight), game.ANCHOR);
                g.drawImage(bigDigits, margin + bigDigits.getWidth(), (margin << 1) + positionLabel.getHeight() - (positionDigits[1] * bigDigitHeight) - (bigDigitHeight - digitHeight), game.ANCHOR);
                g.setClip(0, (margin << 1) + positionLabel.getHeight(), screenWidth, digitHeight);
                // Small glyph index 10 is drawn first, then both total digits, including a tens
                // glyph of index 9 when the total is below 10.
                g.drawImage(smallDigits, margin + (bigDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight() - (digitHeight * 10), game.ANCHOR);
                g.drawImage(smallDigits, margin + (bigDigits.getWidth() << 1) + smallDigits.getWidth(), (margin << 1) + positionLabel.getHeight() - (digitHeight * totalDigits[0]), game.ANCHOR);
                g.drawImage(smallDigits, margin + (bigDigits.getWidth() << 1) + (smallDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight() - (digitHeight * totalDigits[1]), game.ANCHOR);
            }

            //lap
            int iconsLeft = (screenWidth - weatherIcon.getWidth() >> 1) + weatherIcon.getWidth() + margin + 2;
            // Moves the lap readout to the right by a third of the free space between the weather icon
            // and the damage and energy icons.
            int lapShift = (screenWidth - ((damageIconLevel1.getWidth() << 1) + 2) - iconsLeft) / 3;

            // The lap readout uses the same digit mapping as the position readout and is shown
            // only in modes 0 and 1.
            if(raceMode == 0 || raceMode == 1) //quick race or championship
            {
                int lap = raceEngine.queryState(1, player); //current lap
                int laps = lapCount; //total laps
                int lapDigits[] = new int[2];

                int totalLapDigits[] = new int[2];
                lapDigits[0] = lap / 10;
                lapDigits[1] = lap - (lapDigits[0] * 10);
                lapDigits[0]--;
                lapDigits[1]--;

                if(lapDigits[0] == -1)
                    lapDigits[0] = 9;

                if(lapDigits[1] == -1)
                    lapDigits[1] = 9;

                totalLapDigits[0] = laps / 10;
                totalLapDigits[1] = laps - (totalLapDigits[0] * 10);
                totalLapDigits[0]--;
                totalLapDigits[1]--;

                if(totalLapDigits[0] == -1)
                    totalLapDigits[0] = 9;

                if(totalLapDigits[1] == -1)
                    totalLapDigits[1] = 9;

                // The shift binds after the subtraction, so the readout is centred on (screenWidth
                // - width) / 2 and then moved right by lapShift.
                int xpos = (screenWidth - ((smallDigits.getWidth() << 1) + bigDigits.getWidth() + smallDigits.getWidth()) >> 1) + lapShift;

                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(lapLabel, xpos + (bigDigits.getWidth() << 1) + margin, margin + 2, game.ANCHOR);

                g.setClip(0, (margin << 1) + lapLabel.getHeight() - (bigDigitHeight - digitHeight), screenWidth, bigDigitHeight);
                int digitOffset = bigDigitHeight * lapDigits[0];
                // A tens glyph for the current lap is drawn whenever the total lap count is 10 or
                // more; lap 3 of 12 uses tens index 9 and units index 2.
                if(laps >= 10)
                    g.drawImage(bigDigits, xpos, (margin << 1) + positionLabel.getHeight() - digitOffset - (bigDigitHeight - digitHeight), game.ANCHOR);
                digitOffset = bigDigitHeight * lapDigits[1];
                g.drawImage(bigDigits, xpos + bigDigits.getWidth(), (margin << 1) + positionLabel.getHeight() - digitOffset - (bigDigitHeight - digitHeight), game.ANCHOR);

                g.setClip(0, (margin << 1) + positionLabel.getHeight(), screenWidth, digitHeight);
                g.drawImage(smallDigits, xpos + (bigDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight() - (digitHeight * 10), game.ANCHOR);
                if(laps >= 10)
                {
                    digitOffset = digitHeight * totalLapDigits[0];
                    g.drawImage(smallDigits, xpos + (bigDigits.getWidth() << 1) + smallDigits.getWidth(), (margin << 1) + positionLabel.getHeight() - digitOffset, game.ANCHOR);
                }

                // With fewer than 10 laps the total has no tens glyph, so the units glyph moves
                // left by one small width to close the gap.
                if(laps < 10)
                    xpos -= smallDigits.getWidth();

                digitOffset = digitHeight * totalLapDigits[1];
                g.drawImage(smallDigits, xpos + (bigDigits.getWidth() << 1) + (smallDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight() - digitOffset, game.ANCHOR);
            }

            //speed
            int speed = (raceEngine.queryState(3, player) * 320) / RaceEngine.computeSpeed(false, 0);
            // The speed is scaled so that a raw value equal to computeSpeed(false, 0) shows as
            // 320; the hundreds, tens and units use the same index mapping, so leading zeros are
            // drawn too.
            int speedDigits[] = new int[3];
            speedDigits[0] = speed / 100;
            speedDigits[1] = (speed - (speedDigits[0] * 100)) / 10;
            speedDigits[2] = speed - (speedDigits[0] * 100) - (speedDigits[1] * 10);
            speedDigits[0]--;
            speedDigits[1]--;
            speedDigits[2]--;

            if(speedDigits[0] == -1)
                speedDigits[0] = 9;

            if(speedDigits[1] == -1)
                speedDigits[1] = 9;

            if(speedDigits[2] == -1)
                speedDigits[2] = 9;

            // Three small glyphs are right-aligned, 2 pixels from the right edge.
            int xpos = screenWidth - (smallDigits.getWidth() * 3) - 2;

            // Time trial draws string 235 where the position readout would be.
            if(raceMode == 2)
            {
                String label = game.getString(235);
                game.drawText(g, label, margin << 1, (margin << 1) + positionLabel.getHeight(), 0, 0, 0, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(speedLabel, screenWidth - speedLabel.getWidth() - 3, margin + 2, game.ANCHOR);

            // Each speed glyph gets its own narrow clip, so the strip cannot spill into the next
            // cell.
            g.setClip(xpos, (margin << 1) + speedLabel.getHeight(), smallDigits.getWidth(), digitHeight);
            g.drawImage(smallDigits, xpos, (margin << 1) + positionLabel.getHeight() - (digitHeight * speedDigits[0]), game.ANCHOR);

            g.setClip(xpos + smallDigits.getWidth(), (margin << 1) + positionLabel.getHeight(), smallDigits.getWidth(), digitHeight);
            g.drawImage(smallDigits, xpos + smallDigits.getWidth(), (margin << 1) + positionLabel.getHeight() - (digitHeight * speedDigits[1]), game.ANCHOR);

            g.setClip(xpos + (smallDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight(), smallDigits.getWidth(), digitHeight);
            g.drawImage(smallDigits, xpos + (smallDigits.getWidth() << 1), (margin << 1) + positionLabel.getHeight() - (digitHeight * speedDigits[2]), game.ANCHOR);

            //ps
            g.setClip(screenWidth - margin - pauseButton.getWidth(), screenHeight - (pauseButton.getHeight() >> 1) - (margin >> 1), pauseButton.getWidth(), pauseButton.getHeight() >> 1);

            // The pause image holds two halves stacked vertically and the clip shows a half-height
            // window; in game state 19 the image is drawn half its height higher, which shows the
            // lower half.
            if(game.state == 19)
                g.drawImage(pauseButton, screenWidth - margin - pauseButton.getWidth(), screenHeight - pauseButton.getHeight() - (margin >> 1), game.ANCHOR);
            else
                g.drawImage(pauseButton, screenWidth - margin - pauseButton.getWidth(), screenHeight - (pauseButton.getHeight() >> 1) - (margin >> 1), game.ANCHOR);

            //power up indicators
            int iconY = (margin << 1) + positionLabel.getHeight() + digitHeight + game.boldClipHeight;
            // The weather icon sits one icon width right of the screen centre, on the row below
            // the readouts.
            xpos = (screenWidth >> 1) + weatherIcon.getWidth();
            g.setClip(0, 0, screenWidth, screenHeight);
            // A flashing icon is drawn only on frames where (timer & 7) > 3, and those visible
            // frames are counted toward the limit of 8.
            if(weatherIconFlashing)
            {
                if((timer & 7) > 3) //display for short sequence
                {
                    // flashTimer is shared by the weather icon and the damage and energy icons. Overlapping
                    // flashes therefore shorten each other.
                    flashTimer++;
                    if(flashTimer >= 8)
                    {
                        weatherIconFlashing = false;
                        weatherIconShown = true;
                        flashTimer = 0;
                    }
                    g.drawImage(weatherIcon, xpos, iconY, game.ANCHOR);
                }
            }
            if(weatherIconShown)
            {
                g.drawImage(weatherIcon, xpos, iconY, game.ANCHOR);
            }
            // Home slot of the damage icon: one icon width plus 2 pixels from the right edge.
            xpos = screenWidth - damageIconLevel1.getWidth() - 2;
            // Position a damage or energy icon moves to when the other holder's icon takes the rightmost
            // slot: one icon width plus 4 pixels further left.
            int shiftedX = screenWidth - ((damageIconLevel1.getWidth() << 1) + 4);

            int slideDistance = 0;
            // The damage icon is hidden while the energy icon is sliding, and the reverse is also true, so that
            // only one icon animates at a time.
            if(damageActive && energySliding == false)
            {
                // A slide covers the gap in five steps of one fifth each; with a screen 240 wide
                // and icons 20 wide it is drawn at 214, 210, 206 and 202, then jumps to 196 on the
                // fifth step.
                if(damageSliding)
                {
                    slideDistance = (xpos - shiftedX) / 5;
                    damageSlideStep++;
                    if(damageSlideStep >= 5)
                    {
                        damageSliding = false;
                        damageShifted = true;
                        damageSlideStep = 0;

                        xpos = shiftedX;
                    }
                }
                // Once shifted, the icon stays in the left slot until its level goes back to 0.
                if(damageShifted)
                    xpos = shiftedX;

                // All three damage levels use the same flash and slide handling and differ only in
                // the image index passed to drawIcon.
                if(damageLevel1)
                {
                    if(damageFlashing)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                damageFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 0, xpos - (damageSlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 0, xpos - (damageSlideStep * slideDistance), iconY);
                    }
                }
                else if(damageLevel2)
                {
                    if(damageFlashing)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                damageFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 1, xpos - (damageSlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 1, xpos - (damageSlideStep * slideDistance), iconY);
                    }
                }
                else if(damageLevel3)
                {
                    if(damageFlashing)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                damageFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 2, xpos - (damageSlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 2, xpos - (damageSlideStep * slideDistance), iconY);
                    }
                }

            }

            // The energy icon's home slot is flush with the right edge, 2 pixels to the right of
            // the damage icon's home slot.
            xpos = screenWidth - energyIconLevel1.getWidth();
            // The energy icon is hidden while the damage icon slides; its gap is one icon width
            // plus 4, for example 24 pixels, which gives 4 per step after integer division.
            if(energyActive && damageSliding == false)
            {
                if(energySliding)
                {
                    slideDistance = (xpos - shiftedX) / 5;
                    energySlideStep++;
                    if(energySlideStep >= 5)
                    {
                        energySliding = false;
                        energyShifted = true;
                        energySlideStep = 0;

                        xpos = shiftedX;
                    }
                }
                if(energyShifted)
                    xpos = shiftedX;

                // Energy levels 1 to 3 use drawIcon images 3 to 5, with the same flash rule as the
                // damage icon.
                if(energyLevel1)
                {
                    if(energyFlashing)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                energyFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 3, xpos - (energySlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 3, xpos - (energySlideStep * slideDistance), iconY);
                    }
                } else if(energyLevel2)
                {
                    if(energyFlashing)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                energyFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 4, xpos - (energySlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 4, xpos - (energySlideStep * slideDistance), iconY);
                    }
                } else if(energyLevel3)
                {
                    if(energyFlashing && damageSliding == false)
                    {
                        if((timer & 7) > 3)
                        {
                            flashTimer++;
                            if(flashTimer >= 8)
                            {
                                energyFlashing = false;
                                flashTimer = 0;
                            }
                            drawIcon(g, 5, xpos - (energySlideStep * slideDistance), iconY);
                        }
                    }
                    else
                    {
                        drawIcon(g, 5, xpos - (energySlideStep * slideDistance), iconY);
                    }
                }
            }

            //leader frame
            if((raceMode == 0 || raceMode == 1) && showLeaderFrame)
            {
                int entry = 0;
                int standings[][] = new int[playerOrder.length][2];

                // Row playerOrder[n] receives engine racer n's position minus one and its id, so
                // the rows are keyed by id before sorting.
                for(int n = standings.length - 1; n >= 0; n--)
                {
                    standings[playerOrder[n]][0] = raceEngine.queryState(2, n) - 1;
                    standings[playerOrder[n]][1] = playerOrder[n];
                }

                //sort by position
                int pass;
                int k;
                int swap;
                // A bubble sort with length - 1 passes orders the rows by position; the strict
                // comparison keeps equal positions in their existing order.
                for(pass = 0; pass < standings.length - 1; pass++)
                    for(k = 0; k < standings.length - 1; k++)
                        if(standings[k][0] > standings[k + 1][0])
                        {
                            swap = standings[k][0];
                            standings[k][0] = standings[k + 1][0];
                            standings[k + 1][0] = swap;
                            swap = standings[k][1];
                            standings[k][1] = standings[k + 1][1];
                            standings[k + 1][1] = swap;
                        }

                // No rows are shown for the first 16 frames, then 1, 2 and 3 rows from frames 16,
                // 32 and 48, until the flag is cleared at frame 112.
                int rows = 0;
                int step = 16;
                if(timer >= step * 7)
                    showLeaderFrame = false;
                else if(timer >= step * 3)
                    rows = 3;
                else if(timer >= step * 2)
                    rows = 2;
                else if(timer >= step * 1)
                    rows = 1;

                g.setClip(0, 0, screenWidth, screenHeight);

                for(int row = 0; row < rows; row++)
                    g.drawImage(leaderFrame, margin, iconY + (row * leaderFrame.getHeight()), game.ANCHOR);

                for(int row = 0; row < rows; row++)
                {
                    // The row's id indexes the shared names table; in quick race mode the player's
                    // row can be replaced below.
                    String name = game.names[standings[row][1]];

                    if(raceMode == 0)
                    {
                        // In a quick race the player's own row shows the stored profile name
                        // from settings 200+10×slot when setting 6 is 1, and a fixed text
                        // otherwise.
                        if(playerOrder[playerIndex] == standings[row][1])
                        {
                            // Builds the name from up to 10 characters stored in settings 200 + 10
                            // × slot, where the slot is setting 8 and -1 marks an unused
                            // character.
                            name = "";
                            if(game.getValue(6) == 1)
                            {
                                for(int c = 0; c < 10; c++)
                                    if(game.getValue(200 + (10 * game.getValue(8)) + c) != -1)
                                        name += (char)game.getValue(200 + (10 * game.getValue(8)) + c);

                                //trim trailing spaces
                                boolean trimming = true;
                                // Trailing spaces are dropped by copying up to the last non-space
                                // character; a name made only of spaces is left as it is. For
                                // example, "  Ann  " becomes "  Ann".
                                for(int c = name.length() - 1; c >= 0; c--)
                                {
                                    if(name.charAt(c) == ' ' && trimming)
                                        continue;

                                    String temp = "";
                                    for(int n = 0; n <= c; n++)
                                        temp = temp + name.charAt(n);
                                    name = temp;
                                    trimming = false;
                                    break;
                                }

                                //trim leading spaces
                                trimming = true;
                                // Leading spaces are dropped by copying from the first non-space
                                // character, so "  Ann" becomes "Ann".
                                for(int c = 0; c < name.length(); c++)
                                {
                                    if(name.charAt(c) == ' ' && trimming)
                                        continue;

                                    String temp = "";
                                    for(int n = c; n < name.length(); n++)
                                        temp = temp + name.charAt(n);
                                    name = temp;
                                    trimming = false;
                                    break;
                                }
                            }
                            else
                                name = game.getString(32);
                        }
                        else if(game.getValue(8) == standings[row][1] && game.getValue(6) == 1)
                        {
                            // Another row whose id equals the stored slot shows string 141 + slot
                            // while setting 6 is 1.
                            name = game.getString(141 + game.getValue(8));
                        }
                    }

                    //three letter short name
                    String shortName = "";
                    String packed = "";
                    int pos = 0;
                    int count = 0;
                    int textStyle;
                    // The player's row takes the first three non-space characters in style 12; for
                    // example, "Ann Lee" gives "Ann".
                    if(playerOrder[playerIndex] == standings[row][1])
                    {
                        textStyle = 12;
                        int length = name.length();
                        while(pos < length)
                        {
                            if(name.charAt(pos) != ' ' && count < 3)
                            {
                                shortName = shortName + name.charAt(pos);
                                count++;
                            }
                            pos++;
                        }
                    }
                    else
                    {
                        // Other rows remove spaces and take up to three characters after the last
                        // '.'; fewer than three falls back to the first three of the whole string.
                        // For example, "J. Smith" gives "Smi", and "Ab.C" gives "Ab.".
                        textStyle = 8;
                        int dot = -1;

                        for(int length = name.length(); pos < length; pos++)
                        {
                            if(name.charAt(pos) == '.')
                                dot = packed.length();
                            if(name.charAt(pos) != ' ')
                                packed = packed + name.charAt(pos);
                        }

                        for(pos = dot + 1; pos < packed.length(); pos++)
                        {
                            if(count < 3)
                            {
                                shortName += packed.charAt(pos);
                                count++;
                            }
                        }

                        if(count < 3)
                        {
                            shortName = "";
                            count = 0;
                            for(pos = 0; pos < packed.length(); pos++)
                                if(count < 3)
                                {
                                    shortName += packed.charAt(pos);
                                    count++;
                                }
                        }
                    }

                    // The rank is centred in the left third of the frame, and the short name is
                    // centred in the span from one quarter to the right edge; both are vertically
                    // centred on the row.
                    String rank = Integer.toString(row + 1);
                    int textX = (leaderFrame.getWidth() / 3 - game.measureText(rank, 0, false) >> 1) + margin;
                    game.drawText(g, rank, textX, iconY + (row * leaderFrame.getHeight()) + (leaderFrame.getHeight() - game.lineSpacing >> 1) - 1, 0, 8, 0, 0);
                    textX = (leaderFrame.getWidth() >> 2) + (((leaderFrame.getWidth() >> 1) + (leaderFrame.getWidth() >> 2) - game.measureText(shortName, 0, false)) >> 1) + margin;

                    game.drawText(g, shortName, textX, iconY + (row * leaderFrame.getHeight()) + (leaderFrame.getHeight() - game.lineSpacing >> 1) - 1, 0, textStyle, 0, 0);
                }
            }
        }
        // The confetti is drawn over the HUD and keeps animating until a closing window clears
        // confettiStarted.
        g.setClip(0, 0, screenWidth, screenHeight);
        //finish particle system
        if(confettiStarted)
            confetti.updateAndDraw(g, true);

        //pit icon
        if(state == 2)
        {
            // Pit icon box size is 1/8 + 1/32 of the screen height. For example, a height of 320
            // gives 40 + 10 = 50.
            int sz = (screenHeight >> 3) + (screenHeight >> 5);

            // The pit box is placed one eighth of the screen in from the right and from the
            // bottom, minus half its size, and is raised a further sixteenth of the height.
            int xpos = screenWidth - (screenWidth >> 3) - (sz >> 1);
            int pitBottom = screenHeight - (screenHeight >> 3) - (sz >> 1) - (screenHeight >> 4);

            int pitX;
            int pitY;
            if(pitIcon != null)
            {
                // The icon sits just above the box and is centred in it when the box is wider; it
                // blinks on the shared 4-of-8 frame rhythm.
                pitY = (pitBottom - pitIcon.getHeight() - margin);
                if(sz > pitIcon.getWidth())
                    pitX = xpos + (sz - pitIcon.getWidth() >> 1);
                else
                    pitX = xpos;

                g.setClip(0, 0, screenWidth, screenHeight);

                if(showPitIcon)
                {
                    if((timer & 7) > 3)
                        g.drawImage(pitIcon, pitX, pitY, game.ANCHOR);
                }
            }
        }
        else if(state == 0) //help text
        {
        }
        else if(state == 1) //start lights
        {
            // A light comes on every 5 frames, up to 5 at frame 25; at frame 30 the count becomes
            // 6 and no red light is drawn.
            int previousCount = lightCount;
            int step = 5;

            if(timer >= step * 6)
                lightCount = 6;
            else if(timer >= step * 5)
                lightCount = 5;
            else if(timer >= step * 4)
                lightCount = 4;
            else if(timer >= step * 3)
                lightCount = 3;
            else if(timer >= step * 2)
                lightCount = 2;
            else if(timer >= step * 1)
                lightCount = 1;

            if(previousCount != lightCount)
            {
            }

            for(int n = 0; n < 5; n++)
            {
                // Two rows of five grey lights are centred horizontally at a quarter of the screen
                // height; lit lights are drawn red over the lower row only.
                g.drawImage(greyLight, ((screenWidth - 5 * greyLight.getWidth()) >> 1) + n * greyLight.getWidth(), (screenHeight >> 2), game.ANCHOR);
                g.drawImage(greyLight, ((screenWidth - 5 * greyLight.getWidth()) >> 1) + n * greyLight.getWidth(), (screenHeight >> 2) + greyLight.getHeight(), game.ANCHOR);
            }

            if(lightCount != 6)
            {
                for(int n = 0; n < lightCount; n++)
                {
                    g.drawImage(redLight, ((screenWidth - 5 * redLight.getWidth()) >> 1) + n * redLight.getWidth(), (screenHeight >> 2) + redLight.getHeight(), game.ANCHOR);
                }
            }
        } else if(state == 5) //menu
        {
            // In the menu state the status panel replaces the HUD, and the pause button is drawn
            // with the same half-image clip.
            statusPanel.paint(g);

            g.setClip(screenWidth - margin - pauseButton.getWidth(), screenHeight - (pauseButton.getHeight() >> 1) - (margin >> 1), pauseButton.getWidth(), pauseButton.getHeight() >> 1);

            if(game.state == 19)
                g.drawImage(pauseButton, screenWidth - margin - pauseButton.getWidth(), screenHeight - pauseButton.getHeight() - (margin >> 1), game.ANCHOR);
            else
                g.drawImage(pauseButton, screenWidth - margin - pauseButton.getWidth(), screenHeight - (pauseButton.getHeight() >> 1) - (margin >> 1), game.ANCHOR);
        } else if(state == 6) //unlock window
        {
            // The unlock panel starts at messageY; the title lines begin three quarters of a bold
            // line below its top and are centred with the bold measure.
            game.drawPanel(g, 0, messageY, screenWidth, messageHeight);

            //draw text
            int pos = messageY + (game.boldClipHeight * 3 >> 2);
            for(int line = 0; line < messageLines.length; line++)
                game.drawText(g, messageLines[line], (screenWidth - game.measureText(messageLines[line], 0, true) >> 1), pos + (line * game.boldClipHeight), 0, 0, 0, 0);

            //draw bitmap
            pos += (messageLines.length * game.boldClipHeight) + 5 + (game.boldClipHeight >> 2);

            if(game.dialogImage != null)
            {
                // Inside this branch state is 6, so the width is half the image width and the
                // centred clip shows only the left half of the dialog image.
                int width = state != 6 ? game.dialogImage.getWidth() : game.dialogImage.getWidth() >> 1;
                g.setClip((screenWidth - width) >> 1, pos, width, game.dialogImage.getHeight());

                g.drawImage(game.dialogImage, (screenWidth - width) >> 1, pos, game.ANCHOR);
            }

            game.mainText.paint(g);
        } else if(state == 7 || state == 8) //message window
        {
            // The panel top matches the text top from layoutMessage, raised by a quarter line and
            // made half a line taller.
            int pos = ((screenHeight - messageHeight) >> 1) - game.margin + messageBaseY - (game.lineSpacing >> 2);
            game.drawPanel(g, 0, pos, screenWidth, messageHeight + (game.lineSpacing >> 1));

            game.mainText.paint(g);
        }

        //banner
        if(bannerActive)
            drawBanner(g, screenHeight / 3);

        // skipRacePaint stays set until load() or a closing window clears it.
        if(game.state == 19)
            game.skipRacePaint = true;
    }

    /**
     * Indices 0 to 2 are the damage levels and 3 to 5 the energy levels; any other index draws
     * nothing.
     */
    public void drawIcon(Graphics g, int icon, int posx, int posy)
    {
        if(icon == 0)
            g.drawImage(damageIconLevel1, posx, posy, game.ANCHOR);
        else if(icon == 1)
            g.drawImage(damageIconLevel2, posx, posy, game.ANCHOR);
        else if(icon == 2)
            g.drawImage(damageIconLevel3, posx, posy, game.ANCHOR);
        else if(icon == 3)
            g.drawImage(energyIconLevel1, posx, posy, game.ANCHOR);
        else if(icon == 4)
            g.drawImage(energyIconLevel2, posx, posy, game.ANCHOR);
        else if(icon == 5)
            g.drawImage(energyIconLevel3, posx, posy, game.ANCHOR);
    }

    /**
     * Returns -1 before load step 0 has run, or after unload() has cleared the images.
     */
    public int getIconHeight()
    {
        if(damageIconLevel1 != null)
            return damageIconLevel1.getHeight();
        return -1;
    }

    /**
     * Uses the same strip mapping as the HUD: 0 goes to index 9 and d to d - 1; with clip set,
     * drawing is limited to one glyph height across the full width.
     */
    public void drawDigit(Graphics g, int digit, boolean big, boolean clip, int posx, int posy)
    {
        getDigitSize(big, true);
        int height = getDigitSize(big, false);
        if(digit == 0)
            digit = 9;
        else
            digit--;

        if(clip)
            g.setClip(0, posy, screenWidth, height);

        g.drawImage(big ? bigDigits : smallDigits, posx, posy - (digit * height), game.ANCHOR);
    }

    /**
     * Heights are one glyph of the strip: a tenth of the big image or a thirteenth of the small
     * one.
     */
    public int getDigitSize(boolean big, boolean width)
    {
        if(width)
        {
            if(big)
                return bigDigits.getWidth();
            else
                return smallDigits.getWidth();
        }
        else
        {
            if(big)
                return bigDigits.getHeight() / 10;
            else
                return smallDigits.getHeight() / 13;
        }
    }

    /**
     * Restarts all five phases from 0 and replaces any banner already running; update() checks
     * bannerActive first to avoid cutting one short.
     */
    public void showBanner(int id)
    {
        bannerActive = true;
        bannerAnim[0] = 0;
        bannerAnim[1] = 0;
        bannerAnim[2] = 0;
        bannerAnim[3] = 0;
        bannerAnim[4] = 0;
        bannerId = id;
    }

    public void drawBanner(Graphics g, int centerY)
    {
        // The band's half height is three quarters of a bold line and the edge lines are half a
        // bold line thick; for example, a bold height of 16 gives 12 and 8.
        int halfBand = (game.boldClipHeight + (game.boldClipHeight >> 1)) >> 1;
        int lineThickness = game.boldClipHeight >> 1;
        // The band height follows phase 0 out of 64; for example, 32 × 12 >> 6 gives 6, a band 12
        // pixels tall.
        int size = (bannerAnim[0] * halfBand) >> 6;
        g.setColor(game.palette[5]);
        g.fillRect(0, centerY - size, screenWidth, (size << 1));

        // The top line grows from the left edge and the bottom line from the right edge, each
        // [1]/64 of the screen width long.
        size = (bannerAnim[1] * screenWidth) >> 6;
        g.setColor(game.palette[22]);
        g.fillRect(0, centerY - halfBand - lineThickness, size, lineThickness);

        g.setColor(game.palette[21]);
        g.fillRect(screenWidth - size, centerY + halfBand, size, lineThickness);

        String text = game.getString(264 + bannerId);
        // The text starts one screen width right of its centred x, slides to the centre as [2]
        // reaches 64 and then off to the left as [4] grows; for example, width 240 and text 100
        // give 70 + 240 - 120 = 190 at [2] = 32.
        size = ((screenWidth - game.measureText(text, 0, true)) >> 1) + screenWidth - ((bannerAnim[2] * screenWidth) >> 6) - ((bannerAnim[4] * screenWidth) >> 6);

        if(size < screenWidth && bannerAnim[2] > 0)
            game.drawText(g, text, size, centerY - (game.boldClipHeight >> 1), 0, 0, 0, 0);
    }
}
