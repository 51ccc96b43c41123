/*
 * Runs the battle scene of a scrolling shooter whose world is an 880-pixel ring made of ten
 * 88-pixel background tiles. The crosshair's world x in playerStats[5] moves together with the
 * view's left edge, scrollX. initLevel loads the route and obstacle file, builds the background
 * tiles and sizes the static soldiers table; prepareRound or prepareBonusRound then resets the
 * player, and placeEntities deals weapon kinds and positions to nine soldiers in six groups. Each
 * frame, updateStep first recomputes which soldiers are exposed behind cover or walls and then
 * advances their action state machines, which can hurt the player through attackPlayer. Input
 * drives the scroll and crosshair methods and handleFire, which runs selectTarget and tryShoot to
 * fill fireQueue. paint draws everything in depth order from the shared soldier, obstacle and
 * effect state, while buyItem, switchWeapon, drawMenu and drawHudPanel serve the shop and HUD, and
 * wrapDelta supplies ring-aware distances throughout.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas {
    /**
     * Owning game canvas. This class sets flag and level pairs in its soundQueue rows (150 for
     * enemy shots, 200 for blasts, 255 for player shots), bumps its kills and deaths counters,
     * counts down its timer, sets its state and selection, reads keyDown and elapsedMs, and asks
     * it to repaint while a level is built.
     */
    QcsGameCanvas game;

    /**
     * Ten mutable 88x208 images created in loadSprites and painted with scenery by
     * buildBackground. Laid side by side they cover the whole 880-pixel ring, so world x falls on
     * tile x / 88.
     */
    Image[]         tileImages; // 10 x 88 x 208
    /**
     * Filled from entries 10..33 of /data.isi and indexed by a soldier's slot 6, which is its base
     * frame plus the pose offsets chosen in updateEntities.
     */
    Image[]         spriteFrames; // soldier
    /**
     * Six images taken from entry 41 onward of /data.isi; column 0 of targets and cover picks one,
     * and the same index selects its row in spriteInfo.
     */
    public Image[]  obstacleImages; // obstacle
    public Image[]  weaponIcons; // weaponIcons
    /**
     * Entries 0..9 of /data.isi. paint uses entry 0 for the effect marker and entries 1 to 3 for
     * the blast and hit-marker frames. Entry 4 is a strip of HUD icons cut out by clip windows,
     * entries 5, 6, 8 and 9 are weapon overlays, and entry 7 is their flash. drawFailScreen uses
     * entry 1.
     */
    Image[]         hudImages; // hud images
    /**
     * A single vertical strip of digits, 8 pixels wide and 5 tall each; drawNumber shows digit d
     * by drawing the strip d * 5 pixels higher inside a 5-pixel clip.
     */
    Image           digitFont; // digit font
    /**
     * Two muzzle-flash frames; paint draws flashImages[muzzleStage - 1] when muzzleStage is 1 or
     * 2.
     */
    Image[]         flashImages; // fire flash
    /**
     * Fetched from the current Graphics on each paint call and used only for mirrored soldier
     * sprites.
     */
    DirectGraphics  directGraphics;
    /**
     * Downward shift of the world layer: 104 - y while the crosshair y is at or above 104,
     * otherwise 0. For example, y 60 gives 44, so the scene follows the crosshair upward; the HUD
     * is drawn after the shift is undone.
     */
    int cameraOffset;
    private static Random random = new Random();
    /**
     * Three flags. Flag [0] fixes money at 16000 each round and makes purchases free. Flag [1]
     * keeps enemy hits from lowering health, and from lowering armour in attackPlayer. Flag [2]
     * keeps player shots from using ammo.
     */
    byte[] cheatFlags;
    /**
     * Set to 1 by attackPlayer and selectTarget and reset to 0 at the end of every updateStep.
     */
    private int actionState;
    /**
     * Per-soldier state, 25 ints each. Slot 0 is the behaviour row (0..2) and 1 the active flag.
     * Slot 2 is the weapon kind (1, 2, 3, 5 or 6; kind - 1 is the enemyDamageTable column). Slot 3 is
     * the x the soldier aimed or threw at. Slot 4 is the group type 0..5. Slot 5 is visibility (0
     * off screen, 1 partly clipped, 2 exposed; the death blink also toggles it). Slot 6 is the
     * sprite frame, 7 the world x on the ring, 8 the foot y and 9 health. Slots 10 and 11 are the
     * action and its timer. Slot 12 is the half width and 13 the frameData row. Slot 14 is the
     * base frame and 15 the cover or wall index. Slot 16 flags the crosshair inside the visible
     * span, 17 and 18 are that span's edges, and 19 mirrors the sprite when 1.
     */
    static int[][] soldiers;
    /**
     * Number of soldier rows: groupStart[0] + groupSize[0], which is 9 after initLevel.
     */
    int soldierCount;
    /**
     * First soldier index of each group type. Types are laid out in falling order, so type 5
     * starts at index 0 and type 0 sits last.
     */
    int[] groupStart;
    int[] groupSize;
    /**
     * 0 or 1, drawn in initLevel; with 1, placeEntities gives the middle groups weapon kind 5
     * instead of kind 3.
     */
    int mapVariant;
    /**
     * Live enemies shown in the HUD. placeEntities sets it to the soldier count, and each kill in
     * tryShoot or the melee attack lowers it by one.
     */
    int remaining;
    /**
     * Drives the marker drawn at effectX; 0 means off. paint counts values 1..19 up one per frame
     * while blinking a top-right icon, then toggles between 20 and 21. Any value above 0 also
     * allows handleFire to start a charge.
     */
    int effectTimer;
    /**
     * World x of the effect marker. handleFire and drawFailScreen measure the player's position
     * against it.
     */
    int effectX;
    /**
     * Screen y of the effect marker on the world layer.
     */
    private final int baseY = 170; 
    /**
     * Charge progress. handleFire starts it at 1 and adds 1 per call, and paint draws a bar 1 + 2
     * * chargeTime pixels wide while it is above 0.
     */
    public int chargeTime;
    private int destX;
    private int lastTick;
    /**
     * Speed ramp for held keys. Scrolling raises it up to 4 and crosshair moves up to 3;
     * updateStep lowers it by one per frame only while no key is down. The step is 1 + 3 *
     * acceleration, capped by scrollSpeed: acceleration 2 gives 7 px, or 6 px when scrollSpeed is
     * 6.
     */
    private int acceleration;
    /**
     * Lowered by one on each scrollRight call, down to -6.
     */
    int recoil;
    int lift;
    /**
     * Cap on the horizontal scroll step, set per weapon: 10 for weapon 3, 8 for weapon 1, 6 for
     * weapon 2 and 12 for weapon 6.
     */
    int scrollSpeed;
    /**
     * Wrap-aware distance from the last route segment's x to the first, computed in loadRoute. It
     * stands in for margin when route tracking steps between the last and first segments.
     */
    private int loopLength;

    /**
     * Rows by level 0..2, columns by weapon kind - 1, so kinds 1, 2, 3, 5 and 6 read columns 0, 1,
     * 2, 4 and 5. Column 4 is also the blast base and column 5 the melee base.
     */
    private int[][] enemyDamageTable = 
        {{20,25,15,20,25,20},
         {80,100,60,80,60,80},
         {120,160,80,100,80,100}};

    /**
     * Player damage indexed by playerStats[2] - 1 for weapons 1..4. Index 5 is the weapon 6 close
     * attack. tryShoot divides these by 8, 4 or 2 according to where the soldier is hit.
     */
    private int[] damageTable = 
        {120, 400, 100, 200, 80, 320};

    /**
     * Indexed by randomInt(10): index 0 halves the damage, indexes 1..6 quarter it, and indexes
     * 7..9 divide it by eight, so the odds are 1, 6 and 3 in ten.
     */
    private byte[] shiftTable = // 1/2, 1/4, 1/8
        {1,2,2,2,2,2,2,3,3,3};
    
    /**
     * Indexed by behaviour row and a 0..9 roll after a firing action ends. A 1 aims again, a 3
     * fires again and a 9 walks; row 1 walks eight times in ten.
     */
    private byte[][] behaviorA =
        {{1,1,1,3,3,3,3,3,3,9},
         {1,9,9,9,9,9,9,9,9,3},
         {1,1,1,9,9,9,9,1,3,3}};
    /**
     * Same encoding, consulted after a walk (actions 13, 14, 20 and 21); a 3 fires at once through
     * chooseAction.
     */
    private byte[][] behaviorB =
        {{1,1,1,1,3,3,3,3,3,9},
         {3,3,3,1,1,1,1,1,1,9},
         {1,1,1,1,9,9,3,3,3,1}};
    
    /**
     * Row of enemyDamageTable, so it must lie in 0..2.
     */
    int level;
    // money:0  bought weapon:1  current weapon:2  armor:3  fire cooldown:4  posX:5  posY:6
    // health:7 ammo:8  bought weapon ammo:9  max hits per shot:13
    int[] playerStats;
    
    /**
     * Set by selectTarget when a shot leaves. paint then draws the firing crosshair and weapon
     * overlay and clears the flag: after one frame for weapons 1 and 3, and at cooldown 11 or 9
     * for weapon 2.
     */
    boolean	firing;
    /**
     * Three slots of {world x, frames left}. A blast writes 3 frames into the first free slot, and
     * paint plays hudImages[4 - left] while counting down.
     */
    private int[][] hitMarkers;
    /**
     * Values 1 and 2 show flash image muzzleStage - 1 for one frame. Values 3 to 5 show
     * hudImages[3], [2] and [1] on three successive frames and then return to 0. selectTarget sets
     * it to 1 per shot and tryShoot raises it to 2 on a hit.
     */
    private int muzzleStage;
    /**
     * fireQueue[0] counts the entries that follow. Entries 1..3 record what the shot met: 10 + i
     * for soldier i, 100 for an obstacle or the background behind cover, 200 for a wall.
     * handleFire clears it after every call, and the number of soldier hits is capped by
     * playerStats[13], at most 3.
     */
    int[] fireQueue;
    /**
     * Pairs whose column 0 becomes a soldier's half width (slot 12) and whose column 1 is the
     * height unit for tryShoot's hit zones. Row slot 13 is the standing pose and row slot 13 + 1
     * the walking pose.
     */
    private byte[][] frameData =
        {{12,19},{22,20},{19,29},{32,31},{14,19},{22,20},{17,28},{28,30},{18,29},
         {27,29},{49,43},{32,43}};

    // obstacle sprite info: width, height, hit box x, y, width, height
    public byte[][] spriteInfo =
        {{44,42,0,0,44,42},{46,36,1,0,44,42},{32,36,2,0,28,36},{23,26,1,0,21,26},
         {28,27,0,0,28,27},{28,22,1,0,26,22}};
    
    /**
     * Number of coverRanges and wallRanges rows searched by computeCoverState and selectTarget.
     */
    public int coverCount = 2;
    public int wallCount = 3;
    
    /**
     * Low and high world x of each cover zone. Group 3 and 4 soldiers overlapping one are clipped
     * to it, and a shot reaches those groups only when the crosshair x lies strictly inside one.
     */
    public int[][] coverRanges = {{82, 397}, {620, 796}};
    /**
     * Wall zones, used the same way for group 5 soldiers.
     */
    public int[][] wallRanges = {{120, 200}, {249, 332}, {620, 745}};
    /**
     * Walk limits for group 1, one row per soldier, indexed by soldier index minus groupStart[1];
     * patrolY holds that soldier's foot y.
     */
    public int     [][] patrolRanges = {{420, 587}};
    public int     [] patrolY = {87};
    
    /**
     * Both counts are overwritten by loadRoute and bound the obstacle loops in paint and
     * selectTarget.
     */
    public int     targetCount = 5;
    public int     cover2Count = 1;
    /**
     * Rows of {obstacle image, world x, screen y} read by loadRoute. Targets are drawn in front of
     * cover soldiers and cover obstacles behind them. Either kind ends a weapon 3 shot whose
     * crosshair falls inside the spriteInfo hit box.
     */
    public int     [][] targets;
    public int     [][] cover;
    
    /**
     * Scratch buffer for drawNumber, most significant digit first.
     */
    int     [] digits = new int[5];
    /**
     * Screen distance used by findStartRoute to choose secondaryIndex.
     */
    int     cutoff;
    int     midPoint;

    /**
     * 16-pixel slack for deciding when a route segment's x has passed the view's left edge;
     * drawFailScreen uses it for its on-screen test.
     */
    final int       margin;
    Image           pauseImage;
    Image[]         menuImages;
    /**
     * Route data from loadRoute, one entry per segment. routeX is the segment's world x,
     * routeCounts its point count, and routeTypes and routeDistances its per-point bytes.
     */
    int[]           routeX;
    int[][]         routeTypes;
    int[][]         routeDistances;
    int[]           routeCounts;
    /**
     * World x of the view's left edge, kept in 0..879 by the scroll methods.
     */
    int             scrollX;
    int sceneTick;
    /**
     * Route segment tracked at the view's left edge. findStartRoute seeds it, or leaves it at -1
     * when nothing matches, and the scroll methods step it as segment x values cross margin.
     */
    int     pathIndex;
    /**
     * Route segment tracked toward the view's right side. scrollRight advances it when the next
     * segment's x comes within 176 pixels of scrollX.
     */
    int     secondaryIndex;
    /**
     * startIndex and spawnIndex keep findStartRoute's results, so each round restarts both
     * trackers from them.
     */
    int     startIndex;
    int     spawnIndex;
    int routeSegments;

    int[][] spareTable; 

    /**
     * Cycles through 0, 1 and 2 on each drawMenu call; the shop prompt shows only on 1.
     */
    byte    blinkPhase;

    /**
     * Only stores the game and fixed thresholds. Images come from initImageArrays, loadSprites and
     * loadSpriteSheet, and level data from initLevel.
     */
    public BattleCanvas(QcsGameCanvas game)
    {
        cutoff = 128;
        midPoint = 128;
        margin = 16;
        this.game = game;   
    }
    
    
    /**
     * Per-frame tick. computeCoverState must run first because updateEntities reads the visibility
     * it writes into slot 5. Then the fire cooldown counts toward 0, and acceleration decays only
     * while no key is held, so a held key keeps the full step.
     */
    public void updateStep() {
        computeCoverState();
        updateEntities();
        if (playerStats[4] > 0) {
            playerStats[4]--;
        }
        if (acceleration > 0 && !game.keyDown) {
            acceleration--;
        }
        this.actionState = 0;
    }

    
    /**
     * Allocates the arrays that loadSpriteSheet fills, so it must run first; all cheat flags start
     * at 0.
     */
    public void initImageArrays()
    {
        weaponIcons = new Image[4];
        hudImages = new Image[10];
        spriteFrames =  new Image[24];
        flashImages =   new Image[2];
        obstacleImages =new Image[6];
        cheatFlags =    new byte[3];
    }


    /**
     * Creates the ten blank tiles that buildBackground later draws into, then reads the sprite
     * sheet.
     */
    void loadSprites()
    {
        tileImages = new Image[10];
        for (int i=0; i<10; i++) {
            tileImages[i] = Image.createImage(88,208);
        }
        loadSpriteSheet();
    }
    
    /**
     * Starts a normal round from the positions findStartRoute saved; placeEntities at the end
     * re-deals every soldier.
     */
    public void prepareRound()
    {	
        scrollX = 0;
        pathIndex = startIndex;
        secondaryIndex = spawnIndex;

        // Round reward of 1000, clamped to 16000; for example, 15500 + 1000 = 16500 becomes 16000.
        // With cheatFlags[0] set, money is fixed at 16000.
        playerStats[0] += 1000;
        
        if (this.cheatFlags[0] == 1) { playerStats[0] = 16000; }
        if (playerStats[0] > 16000) {
            playerStats[0] = 16000;
        }
        
        // Each normal round restarts with weapon 3, nothing bought, 20 rounds for it, and no
        // armour or bought ammo.
        playerStats[2] = 3;
        playerStats[1] = 0;
        
        scrollSpeed = 10;
        playerStats[3] = 0;
        playerStats[4] = 0;
        // Crosshair at world (88, 104). With scrollX 0 this is the centre of the 176x208 screen,
        // and it gives a camera offset of 0.
        playerStats[5] = 88;
        playerStats[6] = 104;
        playerStats[7] = 100;
        playerStats[8] = 20;
        playerStats[9] = 0;
        this.effectTimer = 0;
        this.chargeTime = 0;
        placeEntities();
    }

    
    /**
     * Like prepareRound but with a 2500 reward. Weapon, ammo and armour are kept; only the
     * cooldown, crosshair position and health are restored.
     */
    public void prepareBonusRound()
    {	
        scrollX = 0;
        pathIndex = startIndex;
        secondaryIndex = spawnIndex;

        playerStats[0] += 2500;
        if (this.cheatFlags[0] == 1) { playerStats[0] = 16000; }
        if (playerStats[0] > 16000) {
            playerStats[0] = 16000; 
        }

        playerStats[4] = 0;
        playerStats[5] = 88;
        playerStats[6] = 104;
        playerStats[7] = 100;

        this.effectTimer = 0;
        this.chargeTime = 0;
        placeEntities();
    }

    /**
     * Absolute value, applied here to wrapDelta results, which lie within -440..440.
     */
    private static final int abs(int i) { return i > 0 ? i : -i; }
    
    /**
     * One enemy shot at the player. If the x stored in slot 3 when the soldier aimed is within 10
     * px of the player's x, it hits half the time (randomInt(2) is 0 or 1). Otherwise it still
     * hits one time in ten. Damage is enemyDamageTable[level][kind - 1] >> shiftTable[r]; example: level
     * 1, kind 2, shift 2 gives 100 >> 2 = 25.
     */
    private void attackPlayer(int i)
    {
	actionState = 1;
        int damage = 100;
        int k = 0;
	// Slot 3 holds the player x taken when this soldier began aiming, so a player who has scrolled
	// 10 px or more since then is usually missed.
	if (abs(wrapDelta(playerStats[5], soldiers[i][3])) < 10) {
            k = randomInt(10);
            damage = (enemyDamageTable[level][(soldiers[i][2] - 1)] >> shiftTable[k]) * randomInt(2);

            // Armour quarters the damage and loses that quartered amount as well; for example, 25
            // becomes 6, taken from both armour and health.
            if (playerStats[3] > 0) {
                damage >>= 2;
                if (cheatFlags[1] == 0) { playerStats[3] -= damage; }
            }
            if (playerStats[3] < 0) {
                playerStats[3] = 0;
            }
            if (cheatFlags[1] == 0) { playerStats[7] -= damage; }
	} 
        else if (randomInt(10) == 1) {
            k = randomInt(10);
            damage = enemyDamageTable[level][(soldiers[i][2] - 1)] >> shiftTable[k];

            if (playerStats[3] > 0) {
                damage >>= 2;
                if (cheatFlags[1] == 0) { playerStats[3] -= damage; }
            }
            if (playerStats[3] < 0) {
                playerStats[3] = 0;
            }
            if (cheatFlags[1] == 0) {
                playerStats[7] -= damage;
            }
	}
	// Health floors at 0, and armour is cleared with it.
	if (playerStats[7] < 0) {
            playerStats[7] = 0;
            playerStats[3] = 0;
	}
    }
    
    
    /**
     * Advances each active soldier one frame, using slot 10 as the action and slot 11 as frames
     * left. Dead soldiers blink and then deactivate. A soldier whose timer has reached 0 picks its
     * next action; otherwise the current action runs for one frame. Visible soldiers animate,
     * shoot and move, hidden ones only move, and x is wrapped onto the ring at the end.
     */
    private void updateEntities() {
        int j = 0, k = 0, dx = 0;
        for (int i = 0; i < soldierCount; i++) {
            if (soldiers[i][1] <= 0) {
                continue;
            }
            if (soldiers[i][9] <= 0) {
                // dead: blink for the remaining frames, then remove
                if (soldiers[i][11] > 0) {
                    // Kills set the timer to 6, so slot 5 runs 0, 1, 0, 1, 0, 1 over six frames
                    // before the soldier is deactivated; paint skips a slot 5 of 0.
                    if ((soldiers[i][11] % 2) == 1) {
                        soldiers[i][5] = 1;
                    }
                    else {
                        soldiers[i][5] = 0;
                    }
                    soldiers[i][11]--;
                } else {
                    soldiers[i][1] = 0;
                }
            } else {
                if (soldiers[i][11] == 0) {
                    // current action finished: choose the next one
                    soldiers[i][19] = 0;
                    if (soldiers[i][5] > 0) {
                        // Visible soldiers return to the base frame and choose according to the
                        // action that just ended.
                        soldiers[i][6] = soldiers[i][14];
                        switch (soldiers[i][10]) {
                            // Action 0 is the one initEntity leaves, so this is the first choice.
                            // Kinds other than 6 walk left or right (13 or 14) for an even 2..12
                            // frames; kind 6 starts a 28-frame chase.
                            case 0:
                                if (soldiers[i][2] != 6) {
                                    soldiers[i][10] = 13 + randomInt(2); // 13-14
                                    soldiers[i][11] = 2 + randomInt(6) * 2;
                                } else {
                                    soldiers[i][10] = 28;
                                    soldiers[i][11] = 28;
                                }
                                break;
                            case 1:
                            case 2:
                            case 18:
                                // After aiming, a fully exposed soldier fires through
                                // chooseAction; a partly clipped one walks for 12..19 frames
                                // instead.
                                if (soldiers[i][5] == 2) {
                                    chooseAction(i);
                                } else {
                                    soldiers[i][10] = 13 + randomInt(2);
                                    soldiers[i][11] = 12 + randomInt(8);
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                // After a firing action, the soldier's behaviorA row and a roll
                                // pick the next step: 1 aims, 3 fires again with a per-kind timer,
                                // anything else walks.
                                j = randomInt(10);
                                k = behaviorA[soldiers[i][0]][j];
                                if (k == 1) {
                                    soldiers[i][10] = 18;
                                    // Parsed as (8 + r) << 1, so the aim lasts 16, 18, 20 or 22
                                    // frames. Slot 3 records the player x that attackPlayer and
                                    // the blast later test against.
                                    soldiers[i][11] = 8 + randomInt(4) << 1;
                                    soldiers[i][3] = playerStats[5];
                                } else if (k == 3) {
                                    switch (soldiers[i][2]) {
                                    case 1:
                                        soldiers[i][10] = 3;
                                        // Kind 1 fires on odd timer values, so a timer of 2r gives
                                        // r shots; 0 gives none and a new choice next frame.
                                        soldiers[i][11] = randomInt(5) << 1;
                                        break;
                                    case 2:
                                        soldiers[i][10] = 4;
                                        // Kinds 2 and 5 get 20 frames; their cases act on timer
                                        // values 1 and 2 modulo 20, so the shot or blast comes at
                                        // the end.
                                        soldiers[i][11] = 20;
                                        break;
                                    case 3:
                                        soldiers[i][10] = 5;
                                        // Kind 3 fires when timer % 3 is 1, so 3r frames give r
                                        // shots; for example, 9 fires at 7, 4 and 1.
                                        soldiers[i][11] = randomInt(5) * 3;
                                        break;
                                    case 5:
                                        soldiers[i][10] = 6;
                                        soldiers[i][11] = 20;
                                        break;
                                    case 6:
                                        soldiers[i][10] = 28;
                                        soldiers[i][11] = 28;
                                        break;
                                    default:
                                        break;
                                    }
                                } else {
                                    // The group 1 soldier uses the bounded walks 20 and 21; others
                                    // walk freely.
                                    if (i >= groupStart[1] && i < groupStart[1] + groupSize[1]) {
                                        soldiers[i][10] = 20 + randomInt(2);
                                        soldiers[i][11] = 6 + randomInt(8) * 2;
                                    } else {
                                        soldiers[i][10] = 13 + randomInt(2);
                                        soldiers[i][11] = 6 + randomInt(8) * 2;
                                    }
                                }
                                break;
                            case 8:
                                soldiers[i][10] = 28;
                                soldiers[i][11] = 28;
                                break;
                            case 13:
                            case 14:
                            case 20:
                            case 21:
                                // After a walk, behaviorB decides: 1 aims for 8 frames, 3 fires at
                                // once, and other values keep walking for a short while.
                                j = randomInt(10);
                                k = behaviorB[soldiers[i][0]][j];
                                if (k == 1) {
                                    soldiers[i][10] = 18;
                                    soldiers[i][11] = 8;
                                    soldiers[i][3] = playerStats[5];
                                } else if (k == 3) {
                                    chooseAction(i);
                                } else {
                                    if (i >= groupStart[1] && i < groupStart[1] + groupSize[1]) {
                                        soldiers[i][10] = 20 + randomInt(2);
                                        soldiers[i][11] = 6 + randomInt(3);
                                    } else {
                                        soldiers[i][10] = 13 + randomInt(2);
                                        soldiers[i][11] = 12 + randomInt(3);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (soldiers[i][2] != 6) {
                        // Hidden living soldiers other than kind 6 roll 0..2. On 0 a soldier
                        // outside group 1 walks toward the player, and on 1 it aims. Otherwise the
                        // group 1 soldier patrols and the rest walk in a random direction.
                        j = randomInt(3);
                        if (j == 0 && (i < groupStart[1] || i >= groupStart[0])) {
                            // A positive wrapDelta(player x, soldier x) means the soldier is to
                            // the player's right, so action 13 moves it left, toward the player.
                            if (wrapDelta(playerStats[5], soldiers[i][7]) > 0) {
                                soldiers[i][10] = 13;
                            } else {
                                soldiers[i][10] = 14;
                            }
                            soldiers[i][11] = 4 + randomInt(4);
                        } else if (j == 1) {
                            soldiers[i][10] = 18;
                            soldiers[i][11] = 16 + randomInt(4);
                            soldiers[i][3] = playerStats[5];
                        } else if (i >= groupStart[1] && i < groupStart[1] + groupSize[1]) {
                            soldiers[i][10] = 20 + randomInt(2);
                            soldiers[i][11] = 6 + randomInt(5) * 2;
                        } else {
                            soldiers[i][10] = 13 + randomInt(2);
                            soldiers[i][11] = 6 + randomInt(5) * 2;
                        }
                    } else if (soldiers[i][10] == 0) {
                        soldiers[i][10] = 28;
                        soldiers[i][11] = 28;
                    }
                } else {
                    if (soldiers[i][5] != 0) {
                        switch (soldiers[i][10]) {
                            case 3:
                                soldiers[i][19] = 0;
                                // Odd timer values are firing frames. The pose steps to base + 1,
                                // x jitters by -1, 0 or 1 because nextInt() % 2 keeps the sign, a
                                // sound is queued and attackPlayer rolls the hit.
                                j = soldiers[i][11] % 2;
                                soldiers[i][12] = frameData[soldiers[i][13]][0];
                                if (j == 1) {
                                    soldiers[i][6] = soldiers[i][14] + 1;
                                    soldiers[i][7] += random.nextInt() % 2;
                                    game.soundQueue[1][0] = 1;
                                    game.soundQueue[1][1] = 150;
                                    attackPlayer(i);
                                } else {
                                    soldiers[i][6] = soldiers[i][14];
                                }
                                break;
                            case 4:
                                soldiers[i][19] = 0;
                                // Timer 1 modulo 20 fires and timer 2 shows the shot pose a frame
                                // earlier; chooseAction's timer of 21 fires at 21 and again at 1.
                                j = soldiers[i][11] % 20;
                                soldiers[i][12] = frameData[soldiers[i][13]][0];
                                if (j == 1) {
                                    soldiers[i][6] = soldiers[i][14] + 1;
                                    attackPlayer(i);
                                    game.soundQueue[2][0] = 1;
                                    game.soundQueue[2][1] = 150;
                                } else if (j == 2) {
                                    soldiers[i][6] = soldiers[i][14] + 1;
                                } else {
                                    soldiers[i][6] = soldiers[i][14];
                                }
                                break;
                            case 5:
                                soldiers[i][19] = 0;
                                j = soldiers[i][11] % 3;
                                soldiers[i][12] = frameData[soldiers[i][13]][0];
                                if (j == 1) {
                                    game.soundQueue[4][0] = 1;
                                    game.soundQueue[4][1] = 150;
                                    soldiers[i][6] = soldiers[i][14] + 1;
                                    attackPlayer(i);
                                } else {
                                    soldiers[i][6] = soldiers[i][14];
                                }
                                break;
                            case 6:
                                soldiers[i][19] = 0;
                                j = soldiers[i][11] % 20;
                                soldiers[i][12] = frameData[soldiers[i][13]][0];
                                // Timer values 4 and 3 modulo 20 show wind-up pose base + 1, and 2
                                // and 1 show pose base + 4, with the blast applied on 2. Other
                                // values hold the base pose.
                                if (j != 4 && j != 3) {
                                    if (j != 1 && j != 2) {
                                        soldiers[i][6] = soldiers[i][14];
                                        break;
                                    }
                                    soldiers[i][6] = soldiers[i][14] + 4;
                                    if (j == 2) {
                                        // explosion: damage falls off with distance
                                        dx = abs(wrapDelta(playerStats[5], soldiers[i][3]));
                                        // Claims the first hit marker with 3 frames left at the
                                        // blast x; setting l1 to 4 ends the search. With all three
                                        // slots busy no marker or sound is added, but the damage
                                        // below still applies.
                                        for (int l1 = 0; l1 < 3; l1++) {
                                            if (hitMarkers[l1][1] == 0) {
                                                hitMarkers[l1][1] = 3;
                                                hitMarkers[l1][0] = soldiers[i][3];
                                                l1 = 4;
                                                game.soundQueue[3][0] = 1;
                                                game.soundQueue[3][1] = 200;
                                            }
                                        }
                                        if (dx < 60) {
                                            // Parsed as a shift by (dx / 10 + 1). Level 2 (80) at
                                            // 25 px gives 80 >> 3 = 10; at 60 px or more nothing
                                            // happens.
                                            k = enemyDamageTable[level][4] >> dx / 10 + 1;
                                            // Armour quarters the blast damage and loses the
                                            // quartered amount.
                                            if (playerStats[3] > 0) {
                                                k >>= 2;
                                                playerStats[3] -= k;
                                            }
                                            if (playerStats[3] < 0) {
                                                playerStats[3] = 0;
                                            }
                                            if (cheatFlags[1] == 0) {
                                                playerStats[7] -= k;
                                            }
                                        }
                                        if (playerStats[7] < 0) {
                                            playerStats[7] = 0;
                                            playerStats[3] = 0;
                                        }
                                    }
                                    break;
                                }
                                soldiers[i][6] = soldiers[i][14] + 1;
                                break;
                            case 8:
                                soldiers[i][19] = 0;
                                soldiers[i][12] = frameData[soldiers[i][13]][0];
                                // Melee hits when the timer is 1 modulo 6, for
                                // enemyDamageTable[level][5] shifted by shiftTable; armour takes no part
                                // here.
                                if (soldiers[i][11] % 6 == 1) {
                                    soldiers[i][6] = soldiers[i][14] + 1;
                                    j = randomInt(10);
                                    if (cheatFlags[1] == 0) {
                                        playerStats[7] -= enemyDamageTable[level][5] >> shiftTable[j];
                                    }
                                    if (playerStats[7] < 0) {
                                        playerStats[7] = 0;
                                        playerStats[3] = 0;
                                    }
                                } else {
                                    soldiers[i][6] = soldiers[i][14];
                                }
                                break;

                            // left
                            case 13:
                                // Walking left alternates poses base + 2 and base + 3 on timer
                                // parity, takes its half width from the walking row and mirrors
                                // the sprite. Groups 4 and 5 move 3 px a frame, others 4.
                                soldiers[i][6] = soldiers[i][14] + 2 + soldiers[i][11] % 2;
                                soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                soldiers[i][19] = 1;
                                if (soldiers[i][4] > 3) {
                                    soldiers[i][7] -= 3;
                                } else {
                                    soldiers[i][7] -= 4;
                                }
                                break;

                            // right
                            case 14:
                                // Mirror of action 13: unmirrored sprite, and x increases.
                                soldiers[i][6] = soldiers[i][14] + 2 + soldiers[i][11] % 2;
                                soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                soldiers[i][19] = 0;
                                if (soldiers[i][4] > 3) {
                                    soldiers[i][7] += 3;
                                } else {
                                    soldiers[i][7] += 4;
                                }
                                break;

                            case 18:
                                soldiers[i][6] = soldiers[i][14];
                                break;

                            // left limited
                            case 20:
                                // Bounded walk for group 1. Once x drops below the low end of its
                                // patrolRanges row the action flips to 21, which turns back at the
                                // high end.
                                soldiers[i][6] = soldiers[i][14] + 2 + soldiers[i][11] % 2;
                                soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                soldiers[i][19] = 1;

                                soldiers[i][7] -= 4;

                                if (soldiers[i][7] < 
                                    patrolRanges[i - groupStart[1]][0])
                                {
                                    soldiers[i][10] = 21;
                                }
                                break;

                            // right limited
                            case 21:
                                soldiers[i][6] = soldiers[i][14] + 2 + soldiers[i][11] % 2;
                                soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                soldiers[i][19] = 0;

                                soldiers[i][7] += 4;

                                if (soldiers[i][7] > 
                                    patrolRanges[i - groupStart[1]][1])
                                {
                                    soldiers[i][10] = 20;
                                }
                                break;

                            case 28:
                                // Chase. Within 10 px either way the soldier switches to melee
                                // (action 8) for 2 or 6 frames. Otherwise it steps 4 px toward the
                                // player and adds 1 to the timer so the decrement below leaves it
                                // unchanged, keeping the chase going until it is in range.
                                dx = wrapDelta(playerStats[5], soldiers[i][7]);
                                soldiers[i][19] = 0;
                                if (dx > -10 && dx < 10) {
                                    soldiers[i][6] = soldiers[i][14];
                                    soldiers[i][12] = frameData[soldiers[i][13]][0];
                                    soldiers[i][10] = 8;
                                    soldiers[i][11] = 2 + (randomInt(2) << 2);
                                } else if (dx < 0) {
                                    soldiers[i][7] += 4;
                                    soldiers[i][11]++;

                                    soldiers[i][6] = soldiers[i][14] + 2;
                                    soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                } else {
                                    soldiers[i][19] = 1;
                                    soldiers[i][7] -= 4;
                                    soldiers[i][11]++;
                                    soldiers[i][6] = soldiers[i][14] + 2;
                                    soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                                }
                                break;
                            default:
                                break;
                        } 
                        // Each running action on a visible soldier spends one frame here.
                        soldiers[i][11]--;
                    } else {
                        // not visible: only move
                        soldiers[i][12] = frameData[soldiers[i][13] + 1][0];
                        
                        if (soldiers[i][9] > 0) {
                        switch (soldiers[i][10]) {
                            case 13:
                                if (soldiers[i][4] > 3) {
                                    soldiers[i][7] -= 3;
                                } else {
                                    soldiers[i][7] -= 4;
                                }
                                break;
                            case 14:
                                if (soldiers[i][4] > 3) {
                                    soldiers[i][7] += 3;
                                } else {
                                    soldiers[i][7] += 4;
                                }
                                break;
                            case 20:
                                soldiers[i][7] -= 4;
                                if (soldiers[i][7] < 
                                    patrolRanges[i - groupStart[1]][0])
                                {
                                    soldiers[i][10] = 21;
                                }
                                break;
                            case 21:
                                soldiers[i][7] += 4;
                                if (soldiers[i][7] > 
                                    patrolRanges[i - groupStart[1]][1])
                                {
                                    soldiers[i][10] = 20;
                                }
                                break;

                            case 28:
                                dx = wrapDelta(playerStats[5], soldiers[i][7]);
                                if (dx > -10 && dx < 10) {
                                    soldiers[i][10] = 8;
                                    soldiers[i][11] = 5 + (randomInt(2) >> 2);
                                } else if (dx < 0) {
                                    soldiers[i][7] += 4;
                                    soldiers[i][11]++;
                                } else {
                                    soldiers[i][7] -= 4;
                                    soldiers[i][11]++;
                                }
                                break;
                            default:
                                break;
                        }
                        
                        soldiers[i][11]--;
                        
                        }
                    }
                    // Keeps world x on the ring; for example, x 882 becomes 2 and x -3 becomes
                    // 877.
                    if (soldiers[i][7] > 880) { soldiers[i][7] -= 880; }
                    if (soldiers[i][7] < 0)   { soldiers[i][7] += 880; }
                }
            }
        }
    }

    /**
     * Starts each kind's firing action with a timer that yields at least one shot. Kind 1 gets (1
     * + r) << 1 = 2..10, giving one to five shots. Kind 2 gets 1, or 21 when randomInt(4) is 3.
     * Kind 3 gets 1, 4, 7, 10 or 13. Kind 5 gets 4 or 24, so the wind-up at 4 and 3 comes before
     * the blast at 2. Kind 6 chases.
     */
    private final void chooseAction(int i) {
        switch (soldiers[i][2]) {
            case 1:
                soldiers[i][10] = 3;
                soldiers[i][11] = 1 + randomInt(5) << 1;
                break;
            case 2:
                soldiers[i][10] = 4;
                soldiers[i][11] = 1 + ((randomInt(4) / 3) * 20);
                break;
            case 3:
                soldiers[i][10] = 5;
                soldiers[i][11] = 1 + randomInt(5) * 3;
                break;
            case 5:
                soldiers[i][10] = 6;
                soldiers[i][11] = 4 + ((randomInt(4) / 3) * 20);
                break;
            case 6:
                soldiers[i][10] = 28;
                soldiers[i][11] = 28;
                break;
            default:
                break;
        }
    }

    /**
     * Each frame, works out for every living soldier near the crosshair the visible x span (slots
     * 17 and 18), its visibility (slot 5), the cover or wall used (slot 15) and whether the
     * crosshair lies inside the span (slot 16). Groups 0 to 2 are never covered; groups 3 and 4
     * are clipped by coverRanges and group 5 by wallRanges.
     */
    private void computeCoverState()
    {
        int dx;
        int left = 0, right = 0;
        for (int i1 = 0; i1 < soldierCount; i1++)
        {
            // Cleared every frame so that dead and distant soldiers count as hidden for
            // updateEntities, paint and selectTarget.
            soldiers[i1][5] = 0;
            soldiers[i1][16] = 0;
           
            if (soldiers[i1][9] > 0) {
            dx = wrapDelta(playerStats[5], soldiers[i1][7]);
            // Only soldiers within 88 px plus their half width of the crosshair x are processed.
            // For example, with half width 12 and crosshair x 400, soldiers at x 300..499 qualify.
            if (dx >= -(88 + soldiers[i1][12]) && dx < 88 + soldiers[i1][12])
            {
                left = soldiers[i1][7] - soldiers[i1][12];
                // left is the left edge wrapped onto the ring. The right edge may pass 880, which
                // wrapDelta absorbs.
                if (left < 0) { left += 8 * 110; }
                
                right = soldiers[i1][7] + soldiers[i1][12];
                if (left > 8 * 110) { left -= 8 * 110; }

                // Groups 0 and 1 are always drawn whole and exposed.
                switch (soldiers[i1][4])
                {
                case 0:
                case 1:
                    soldiers[i1][17] = left; // draw from
                    soldiers[i1][18] = right; // draw to
                    soldiers[i1][5] = 2;  // draw whole
                    break;
                    
                case 2:
                    soldiers[i1][17] = left;
                    soldiers[i1][18] = right;
                    soldiers[i1][5] = 2;
                    // Group 2 sets slot 16 when the crosshair x lies strictly within its half
                    // width of the centre.
                    if (dx > -soldiers[i1][12] && dx < soldiers[i1][12]) { soldiers[i1][16] = 1; }
                    break;

                case 3:
                case 4:
                    
                    for (int l1 = 0; l1 < coverCount; l1++)
                    {

                        // Uses the first cover range the soldier's span overlaps; setting l1 to
                        // 100 ends the search. With no overlap slot 5 stays 0, so the soldier is
                        // neither drawn nor tried by selectTarget.
                        if (soldiers[i1][7] + soldiers[i1][12] >= coverRanges[l1][0] && 
                            soldiers[i1][7] - soldiers[i1][12] <  coverRanges[l1][1])
                        {
                            soldiers[i1][17] = left;
                            soldiers[i1][18] = right;
                            // Only one edge is clipped for cover: the cover's left edge if it
                            // falls inside the span, otherwise its right edge.
                            if (wrapDelta(coverRanges[l1][0], left) < 0 && 
                                wrapDelta(coverRanges[l1][0], right) > 0)
                            {
                                soldiers[i1][17] = coverRanges[l1][0];
                            } else
                            if (wrapDelta(coverRanges[l1][1], left) < 0 && 
                                wrapDelta(coverRanges[l1][1], right) > 0) 
                            { 
                                soldiers[i1][18] = coverRanges[l1][1]; 
                            }
                            
                            soldiers[i1][5] = 1;
                            
                            // Visibility rises to 2 when the span's left end lies more than half
                            // the half width left of the centre and its right end lies right of
                            // centre minus that amount. For example, with half width 22 at x 300,
                            // a span starting at 290 is only 10 px left of centre, not over 11, so
                            // the soldier stays at 1.
                            if (wrapDelta(soldiers[i1][17], soldiers[i1][7]) > 
                                (soldiers[i1][12] >> 1) && 
                                wrapDelta(soldiers[i1][18], soldiers[i1][7]) < 
                                (soldiers[i1][12] >> 1)) { soldiers[i1][5] = 2; }
                            // Slot 16 flags the crosshair x strictly inside the clipped span.
                            if (wrapDelta(soldiers[i1][17], playerStats[5]) > 0 &&
                                wrapDelta(soldiers[i1][18], playerStats[5]) < 0)
                            {
                                soldiers[i1][16] = 1;
                            } else
                            {
                                soldiers[i1][16] = 0;
                            }
                            // Slot 15 remembers the range used, so paint clips the sprite to the
                            // same cover.
                            soldiers[i1][15] = l1;
                            l1 = 100;
                        }
                    }
                    break;

                case 5:

                    for (int l1 = 0; l1 < wallCount; l1++)
                    {
                        if (soldiers[i1][7] + soldiers[i1][12] >= wallRanges[l1][0] && 
                            soldiers[i1][7] - soldiers[i1][12] <  wallRanges[l1][1])
                        {
                            soldiers[i1][17] = left;
                            soldiers[i1][18] = right;

                            // Walls clip both edges independently, unlike cover.
                            if (wrapDelta(wallRanges[l1][0], left) < 0 && 
                                wrapDelta(wallRanges[l1][0], right) > 0)
                            {
                                soldiers[i1][17] = wallRanges[l1][0];
                            }
                            if (wrapDelta(wallRanges[l1][1], left) < 0 && 
                                wrapDelta(wallRanges[l1][1], right) > 0) 
                            { 
                                soldiers[i1][18] = wallRanges[l1][1]; 
                            }
                            soldiers[i1][5] = 1;
                            if (wrapDelta(soldiers[i1][17], soldiers[i1][7]) >
                                (soldiers[i1][12] >> 1) && 
                                wrapDelta(soldiers[i1][18], soldiers[i1][7]) <
                                (soldiers[i1][12] >> 1)) { soldiers[i1][5] = 2; }
                            soldiers[i1][15] = l1;

                            if (wrapDelta(soldiers[i1][17], playerStats[5]) > 0 &&
                                wrapDelta(soldiers[i1][18], playerStats[5]) < 0)
                            {
                                soldiers[i1][16] = 1;
                            } else
                            {
                                soldiers[i1][16] = 0;
                            }
                            l1 = 100;
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        }
        }
    }

    
    /**
     * Builds a level; level selects the enemyDamageTable row, so it must be 0..2. groupStart and
     * groupSize come before soldiers is sized from them. loadRoute comes before findStartRoute
     * reads the route. tileImages (loadSprites) must exist before buildBackground draws into them.
     * playerStats is recreated here, so prepareRound must follow.
     */
    public void initLevel(int level)
    {
        this.level = level;
        collectGarbage();
        playerStats = new int[14];
        hitMarkers = new int[3][3];
        fireQueue = new int[4];
        groupSize = new int[6];
        groupStart = new int[6];
        // game.frameCounter is stepped through 35, 55, 85 (inside buildBackground) and 95, with a
        // repaint after each, while the level is built.
        game.frameCounter= 35;
        collectGarbage();

        game.repaintNow();

        // Group layout by index: type 5 at 0-1, type 4 at 2-3, type 3 at 4-5, type 2 at 6, type 1
        // at 7 and type 0 at 8. paint and selectTarget rely on this order for depth, and
        // patrolRanges needs groupSize[1] rows.
        groupStart[5] = 0; groupSize[5] = 2;
        groupStart[4] = 2; groupSize[4] = 2;
        groupStart[3] = 4; groupSize[3] = 2;
        groupStart[2] = 6; groupSize[2] = 1;
        groupStart[1] = 7; groupSize[1] = 1;
        groupStart[0] = 8; groupSize[0] = 1;
        soldierCount = groupStart[0] + groupSize[0];
        // soldiers is static, so this table is shared by every instance.
        soldiers = new int[soldierCount][25];
        collectGarbage();
        mapVariant = randomInt(2); // 0 or 1
        loadRoute("/6.png");
        collectGarbage();
        game.frameCounter= 55;
        game.repaintNow();

        buildBackground(14);
        collectGarbage();
        
        // Route tracking starts from world x 0, matching the scrollX of 0 set at each round start.
        findStartRoute(0);
        game.frameCounter= 95;
        game.repaintNow();
    }


    /**
     * Deals weapon kinds by drawing without replacement from small pools, then initialises each
     * soldier for its group and resets remaining to the soldier count.
     */
    public void placeEntities()
    {
        int p = 0, i = 0;
        int pool[] = new int[5];
        
                    pool[0] = 2;
                    pool[1] = 1;
                    pool[2] = 2;
                    pool[3] = 1;

                    // Groups 5 and 4 (indices 0..3) receive a shuffle of kinds 2, 1, 2, 1. Each
                    // pick takes pool[r] and shifts the later entries down; for example, r = 1 on
                    // {2, 1, 2, 1} gives kind 1 and leaves {2, 2, 1}.
                    p = groupSize[5] + groupSize[4];
                    for (i = 0; i < p; i++)
                    {
                        int r = randomInt(p - i);
                        soldiers[i][2] = pool[r];
                        for (int i2 = r; i2 < p - i - 1; i2++) { pool[i2] = pool[i2 + 1]; }
                    }

                    // Groups 3, 2 and 1 (four soldiers from groupStart[3]) shuffle kinds 1, x, x,
                    // 1, where x is 5 on map variant 1 and 3 otherwise.
                    pool[0] = 1;
                    pool[1] = mapVariant == 1 ? 5 : 3;
                    pool[2] = mapVariant == 1 ? 5 : 3;
                    pool[3] = 1;

                    p = groupSize[3] + groupSize[2] + groupSize[1];
                    for (i = 0; i < p; i++)
                    {
                        int r = randomInt(p - i);
                        soldiers[i + groupStart[3]][2] = pool[r];
                        for (int i2 = r; i2 < p - i - 1; i2++) { pool[i2] = pool[i2 + 1]; }
                    }
                    // Group 0 is always kind 6, the chaser with a melee attack.
                    soldiers[groupStart[0]][2] = 6;

                    remaining = 0;
                    // Indices rise through the groups in the order initLevel laid out, so one
                    // running i covers them all and ends at soldierCount.
                    for (i = 0; i < groupSize[5]; i++)
                    {
                            initEntity(i, 5);
                    }
                    for (; i < groupStart[4] + groupSize[4]; i++)
                    {
                            initEntity(i, 4);
                    }
                    for (; i < groupStart[3] + groupSize[3]; i++)
                    {
                            initEntity(i, 3);
                    }
                    for (; i < groupStart[2] + groupSize[2]; i++)
                    {
                            initEntity(i, 2);
                    }
                    for (; i < groupStart[1] + groupSize[1]; i++)
                    {
                            initEntity(i, 1);
                    }
                    for (; i < groupStart[0] + groupSize[0]; i++)
                    {
                            initEntity(i, 0);
                    }
                    remaining = i;
                    
    }

    
    /**
     * Resets one soldier for a new round: active flag, behaviour row, group type, health, base
     * frame and frameData row by group and kind, start position, and an idle action that makes
     * updateEntities choose a real one next frame.
     */
    private void initEntity(int index, int type)
    {
        soldiers[index][1] = 1;
        // Behaviour row 0..2 for behaviorA and behaviorB; kind 5 always uses row 1.
        soldiers[index][0] = randomInt(3);
        if (soldiers[index][2] == 5) {
            soldiers[index][0] = 1;
        }
        soldiers[index][3] = 0;
        soldiers[index][4] = type;
        soldiers[index][5] = 0;
        // Health 100, raised to 150 for group 0 below.
        soldiers[index][9] = 100;
        switch (type) 
        {
        case 0:
            soldiers[index][9] = 150;
            soldiers[index][6] = 21;
            soldiers[index][13] = 10; // frame data index
            break;
        case 1:
            if (soldiers[index][2] == 5) {
                soldiers[index][6] = 16;
                soldiers[index][13] = 8;
            }
            else
            if (soldiers[index][2] == 1) {
                soldiers[index][6] = 4;
                soldiers[index][13] = 2;
            }
            else
            if (soldiers[index][2] == 3) {
                soldiers[index][6] = 12;
                soldiers[index][13] = 6;
            }
            break;
        case 2:
        case 3:
            if (soldiers[index][2] == 5) {
                soldiers[index][6] = 16;
                soldiers[index][13] = 8; 
            }
            else
            if (soldiers[index][2] == 1) {
                soldiers[index][6] = 4;
                soldiers[index][13] = 2; 
            }
            else
            if (soldiers[index][2] == 3) {
                soldiers[index][6] = 12;
                soldiers[index][13] = 6; 
            }
            break;
        case 4:
        case 5:
            // Groups 4 and 5 use the lower frame sets for kinds 2 and 1; the other groups use
            // higher frame sets, so the same kind can look different by group.
            if (soldiers[index][2] == 2) {
                soldiers[index][6] = 8;
                soldiers[index][13] = 4; // frame data index
            }
            else
            if (soldiers[index][2] == 1) {
                soldiers[index][6] = 0;
                soldiers[index][13] = 0; // frame data index
            }		
            break;
        default:
            break;
        }
        // Standing half width from the chosen row; updateEntities switches to the next row while
        // the soldier walks.
        soldiers[index][12] = frameData[soldiers[index][13]][0];
        switch (type)
        {
        case 0:
            // Group 0 starts at x 440..615, and groups 2 to 5 at 352..527, each with its own foot
            // y.
            soldiers[index][7] = 440 + randomInt(176);
            soldiers[index][8] = 210;
            break;
        case 1:
            // Group 1 starts strictly inside its patrol range at low + 1 + r, with r in 0..high -
            // low - 2: 421..586 for the range 420..587.
            soldiers[index][7] = patrolRanges[index - groupStart[1]][0] + 
                                 1 + randomInt(patrolRanges[index - groupStart[1]][1] - 
                                   patrolRanges[index - groupStart[1]][0] - 1);
            soldiers[index][8] = patrolY[index - groupStart[1]];
            break;
        case 2:
            soldiers[index][7] = 352 + randomInt(176);
            soldiers[index][8] = 177;
            break;
        case 3:
            soldiers[index][7] = 352 + randomInt(176);
            soldiers[index][8] = 167;
            break;
        case 4:
            soldiers[index][7] = 352 + randomInt(176);
            soldiers[index][8] = 151;
            break;
        case 5:
            soldiers[index][7] = 352 + randomInt(176);
            soldiers[index][8] = 143;
            break;
        default:
            break;
        }
        // Action 0 with timer 0 makes updateEntities choose a first action on the next frame.
        soldiers[index][10] = 0;
        soldiers[index][11] = 0;
        soldiers[index][14] = soldiers[index][6]; // start base frame
        // cover index, in cover, cover draw min/max
        soldiers[index][15] = 0; soldiers[index][16] = 0; soldiers[index][17] = 0; soldiers[index][18] = 0;
    }
    
    /**
     * Reads /data.isi: a count byte plus 100, then for each entry a 16-bit big-endian length and
     * that many bytes of encoded image. Entries are routed by position into hudImages (0..9),
     * spriteFrames (10..33), flashImages (34..35), weaponIcons (36..39), digitFont (40) and
     * obstacleImages (41 on). initImageArrays must have run. Any exception is printed and stops
     * loading, keeping the images read so far.
     */
    public void loadSpriteSheet() {
        int i = 0;
        int readTest = 0;
        
        try {
            InputStream is = getClass().getResourceAsStream("/data.isi");
            readTest = is.read();
            i = (readTest & 255);
            byte sz = (byte)(i + 100);
            byte[] buff;
            for (int i1=0; i1<sz; i1++)
            {
                // big endian length of the next image
                readTest = is.read();
                i = (readTest & 255) << 8;
                readTest = is.read();
                i |= readTest & 255;

                buff = new byte[(short)(i)];
                for (int j=0; j < buff.length;) {
                    buff[j++] = (byte)(is.read());
                }
                if (i1 < 10) {
                    hudImages[i1] = Image.createImage(buff,0,buff.length);
                } else
                if (i1 < 34) {
                    spriteFrames[i1-10] = Image.createImage(buff,0,buff.length);
                } else
                if (i1 < 36) {
                    flashImages[i1-34] = Image.createImage(buff,0,buff.length);
                } else
                if (i1 < 40) {
                    weaponIcons[i1-36] = Image.createImage(buff,0,buff.length);
                } else
                if (i1 < 41) {
                    digitFont = Image.createImage(buff,0,buff.length);
                } else {
                    obstacleImages[i1-41] = Image.createImage(buff,0,buff.length);
                }
                buff = null;
            }
            is.close();
        } catch (Exception e) { e.printStackTrace(); }
    }
    

    /**
     * Signed shortest distance from i to j on the 880-px ring, in -440..440. For example, i 860
     * and j 20 give 20 - 860 + 880 = 40, while i 20 and j 860 give -40. Positions on screen are
     * wrapDelta(scrollX, worldX).
     */
    private int wrapDelta(int i, int j)
    {
        if (i - j > 4 * 110) { return j - i + 8 * 110; }
        if (i - j < -(4 * 110)) { return j - i - 8 * 110; }
        return j - i;
    }

    /**
     * Draw order is the layering: sky, tiles, group 1, group 5 clipped to its wall, cover
     * obstacles, groups 4 and 3 clipped to their cover, target obstacles, group 2, muzzle and
     * blast effects, group 0, crosshair, then the weapon and HUD without the camera offset.
     * Sprites anchor bottom-centre at screen x and foot y, and slot 19 mirrors them through
     * DirectGraphics (0x2000).
     */
    public void paint(Graphics g)
    {
        // Sky colour over the whole 176x208 screen before the tiles.
        g.setColor(129,171,219);
        g.fillRect(0,   0, 176, 208);

        
        if (this.playerStats[6] <= 104) { cameraOffset = -playerStats[6] + 104; }
        else { cameraOffset = 0; }
        // While firing with any weapon except 3, the world shifts one extra pixel down for that
        // frame.
        if (this.firing && this.playerStats[2] != 3) { g.translate(0, cameraOffset + 1); }
        else { g.translate(0, cameraOffset); }
        
        // For example, scrollX 130 gives tile 1 at x -42, then tiles 2 and 3 at 46 and 134; tile 9
        // is followed by tile 0.
        int tile = scrollX / 88;
        
        int tileX = -(scrollX % 88);
        while (tileX < 176) {
            g.drawImage(tileImages[tile],tileX, 0, Graphics.LEFT | Graphics.TOP);
            tileX += 88;
            tile++;
            if (tile == 10) { tile = 0; }
        }

        // A clip larger than the screen for the group 1 pass; later passes set their own.
        g.setClip(0,0,240,255);
        directGraphics = DirectUtils.getDirectGraphics(g);
        int i;
        // Group 1 is drawn first, so everything else covers it.
        for (int i1 = groupStart[1]; i1 < groupStart[1] + groupSize[1]; i1++)
        {
            int screenX;
            if (soldiers[i1][5] > 0)
            {
                                screenX = wrapDelta(scrollX, soldiers[i1][7]);
                                if (soldiers[i1][19] == 0) {
                                    g.drawImage(spriteFrames[soldiers[i1][6]],
                                                    screenX, 
                                                    soldiers[i1][8], 
                                                    Graphics.HCENTER | Graphics.BOTTOM);
                                } else {
                directGraphics.drawImage(spriteFrames[soldiers[i1][6]], screenX, 
                        soldiers[i1][8], Graphics.BOTTOM | Graphics.HCENTER, 
                        0x2000);
                                }
            }
        }

        
        for (i = groupStart[5]; i < groupStart[5] + groupSize[5]; i++)
        {
            if (soldiers[i][5] > 0)
            {
                                // Clips to the wall range chosen in computeCoverState, in screen
                                // x, so the parts of the sprite outside the wall span are hidden.
                                g.setClip(wrapDelta(scrollX, wallRanges[soldiers[i][15]][0]), 
                                                              0, 
                                   wallRanges[soldiers[i][15]][1]-wallRanges[soldiers[i][15]][0], 
                                              208
                                             );
                                int screenX = wrapDelta(scrollX, soldiers[i][7]);
                                if (soldiers[i][19] == 0) {
                                    g.drawImage(spriteFrames[soldiers[i][6]],
                                                    screenX, 
                                                    soldiers[i][8], 
                                                    Graphics.HCENTER | Graphics.BOTTOM);
                                } else {
                directGraphics.drawImage(spriteFrames[soldiers[i][6]], screenX, 
                        soldiers[i][8], Graphics.BOTTOM | Graphics.HCENTER, 
                        0x2000);
                                }
            }
        }

        // Cover obstacles are drawn only when part of them lies on screen, clipped to their width
        // and 60 px of height.
        for (int k = 0; k < cover2Count; k++)
        {
            int width = spriteInfo[cover[k][0]][0];
            int screenX = wrapDelta(scrollX, cover[k][1]);

            if (screenX >= -width && screenX < 176)
            {
                g.setClip(screenX, cover[k][2], width, 60);
                g.drawImage(obstacleImages[cover[k][0]], screenX, cover[k][2], Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // i continues from the end of group 5 through groups 4 and 3 (type above 2) and stops at
        // group 2.
        for (; i < soldierCount && soldiers[i][4] > 2; i++)
        {
            if (soldiers[i][5] > 0)
            {
                                g.setClip(wrapDelta(scrollX, coverRanges[soldiers[i][15]][0]), 
                                                              0, 
                                   coverRanges[soldiers[i][15]][1]-coverRanges[soldiers[i][15]][0], 
                                              208
                                             );
                                int screenX = wrapDelta(scrollX, soldiers[i][7]);
                                if (soldiers[i][19] == 0) {
                                    g.drawImage(spriteFrames[soldiers[i][6]],
                                                    screenX, 
                                                    soldiers[i][8], 
                                                    Graphics.HCENTER | Graphics.BOTTOM);
                                } else {
                directGraphics.drawImage(spriteFrames[soldiers[i][6]], screenX, 
                        soldiers[i][8], Graphics.BOTTOM | Graphics.HCENTER, 
                        0x2000);
                                }
            }
        }

        // Target obstacles go in front of the cover soldiers.
        for (int k = 0; k < targetCount; k++)
        {
            int width = spriteInfo[targets[k][0]][0];
            int screenX = wrapDelta(scrollX, targets[k][1]);
           
            if (screenX >= -width && screenX < 176)
            {
                g.setClip(screenX, targets[k][2], width, 60);
                g.drawImage(obstacleImages[targets[k][0]], screenX, targets[k][2], Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0,0,176,208);
        
        // Group 2 is drawn unclipped, in front of the obstacles.
        for (; i < groupStart[2] + groupSize[2]; i++)
        {
            
            int screenX;
            if (soldiers[i][5] > 0)
            {

                                screenX = wrapDelta(scrollX, soldiers[i][7]);
                                if (soldiers[i][19] == 0) {
                                    g.drawImage(spriteFrames[soldiers[i][6]],
                                                    screenX, 
                                                    soldiers[i][8], 
                                                    Graphics.HCENTER | Graphics.BOTTOM);
                                } else {
                directGraphics.drawImage(spriteFrames[soldiers[i][6]], screenX, 
                        soldiers[i][8], Graphics.BOTTOM | Graphics.HCENTER, 
                        0x2000);
                                }
            }
        }

        // Stages 3..5 draw the blast frames at screen x 64; stages 1 and 2 draw one flash frame at
        // x 88 and reset.
        if (this.muzzleStage > 2) {
            g.drawImage(hudImages[6 - this.muzzleStage],64,playerStats[6],Graphics.HCENTER | Graphics.VCENTER);
            muzzleStage++;
            if (muzzleStage == 6) { muzzleStage = 0; }
        } else 
        if (this.muzzleStage > 0) {
            g.drawImage(flashImages[-1+muzzleStage],88,playerStats[6],Graphics.HCENTER | Graphics.VCENTER);
            muzzleStage = 0;
        }
        // The marker is drawn at world effectX. Between 20 and 21 the timer toggles each frame,
        // adding two 3x3 blue dots on the frames at 21.
        if (effectTimer > 0) {
            i = wrapDelta(scrollX, effectX);
            if (i > -20 && i < 176)
            {
                g.drawImage(hudImages[0],i,baseY,Graphics.LEFT | Graphics.TOP);

                if (effectTimer == 20) {
                    effectTimer++;
                } else
                if (effectTimer == 21) {
                    g.setColor(0, 0, 255);
                    g.fillRect(i + 6, 177, 3, 3);
                    g.fillRect(i + 12, 177, 3, 3);
                    effectTimer--;
                }
            }
            
        }
                
        // Each active hit marker draws hudImages[4 - left] at y 185, so frames 1, 2 and 3 play as
        // left counts 3, 2, 1; the count drops even while the marker is off screen.
        for (i = 0; i < 3; i++)
        {
            int screenX = wrapDelta(scrollX, hitMarkers[i][0]);
            if (hitMarkers[i][1] > 0) {
                if (screenX > -5 && screenX < 176)
                {
                    g.drawImage(hudImages[4-hitMarkers[i][1]],
                                    screenX, 185,
                                    Graphics.TOP | Graphics.HCENTER);
                }
                hitMarkers[i][1]--;
            }
        }

        // Group 0 is drawn last among the soldiers, in front of everything but the crosshair and
        // HUD.
        for (i = groupStart[0]; i < soldierCount; i++)
        {
            if (soldiers[i][5] > 0)
            {
                                int screenX = wrapDelta(scrollX, soldiers[i][7]);
                                if (soldiers[i][19] == 0) {
                                    g.drawImage(spriteFrames[soldiers[i][6]],
                                                    screenX, 
                                                    soldiers[i][8], 
                                                    Graphics.HCENTER | Graphics.BOTTOM);
                                } else {
                directGraphics.drawImage(spriteFrames[soldiers[i][6]], screenX, 
                        soldiers[i][8], Graphics.BOTTOM | Graphics.HCENTER, 
                        0x2000);
                                }
            }
        }
        
        // crosshair
        if (firing)
        {
            // The firing crosshair sits 2 px higher with its four arms 3..6 px from the centre;
            // the idle one has arms 2..5 px out.
            g.setColor(0xFF0000);
            g.drawLine(88,playerStats[6] - 2 - 6,88,playerStats[6] - 2 - 3);
            g.drawLine(88,playerStats[6] - 2 + 3,88,playerStats[6] - 2 + 6);
            
            g.drawLine(82,playerStats[6] - 2,85,playerStats[6] - 2);
            g.drawLine(91,playerStats[6] - 2,94,playerStats[6] - 2);
            
        } else
        {
            g.setColor(0xFF0000);
            g.drawLine(88,playerStats[6] - 5,88,playerStats[6] - 2);
            g.drawLine(88,playerStats[6] + 2,88,playerStats[6] + 5);
            
            g.drawLine(83,playerStats[6],86,playerStats[6]);
            g.drawLine(90,playerStats[6],93,playerStats[6]);
        }
        // Undoes the world shift; everything below is HUD in screen coordinates.
        g.translate(0, -cameraOffset);
        g.setClip(0,0,176,208);

        // Counts 1..19 up one per frame, showing the top-right icon on odd values, then hands over
        // to the 20/21 toggle above.
        if (effectTimer> 0 && effectTimer < 20) {
            if (effectTimer % 2 == 1) {
                g.drawImage(hudImages[0], 110, 25, Graphics.LEFT | Graphics.TOP);
            }
            effectTimer++;
        }

        // A crosshair below y 104 pushes the weapon overlay down by half the excess; for example,
        // y 150 gives 23.
        int offsetY = playerStats[6] > 104 ? (playerStats[6] - 104) >> 1 : 0;
        switch (playerStats[2]) {
        // Weapons 1 and 3 show the flash overlay hudImages[7] only on the frame firing is set,
        // then clear firing.
        case 1:
            if (firing) {
            g.drawImage(hudImages[5],180,
                                     208 + offsetY,
                                      Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(hudImages[7],180 - hudImages[5].getWidth(),
                                       208 - hudImages[5].getHeight() + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
            firing = false;
            } else {
                g.drawImage(hudImages[5],179,
                                       208 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
        case 2:
            // Weapon 2's overlay follows its cooldown from 15: 14 adds the flash, 13 and 12 show
            // shifted positions, and firing clears at 11 and at 9.
            if (playerStats[4] == 14) {
                g.drawImage(hudImages[6],198,
                                       208 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(hudImages[7],196 - hudImages[6].getWidth(),
                                       208 - hudImages[6].getHeight() + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
            } else
                if (playerStats[4] == 13) {
                g.drawImage(hudImages[6],200,
                                       207 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
            } else
                if (playerStats[4] == 12) {
                    g.drawImage(hudImages[6],195,
                                       205 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                } else
                if (playerStats[4] == 11) {
                    firing = false;
                    g.drawImage(hudImages[6],196,
                                       206 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    if (playerStats[4] == 9) {
                        firing = false;
                    }
                    g.drawImage(hudImages[6],196,
                                       208 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                }
            
            break;
        case 3:
            if (firing) {
                g.drawImage(hudImages[8],178,
                                       210 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(hudImages[7],176 - hudImages[8].getWidth(),
                                       208 - hudImages[8].getHeight() + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
                firing = false;
            } else {
                g.drawImage(hudImages[8],176,
                                       208 + offsetY,
                                       Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
        case 6:
            // Weapon 6 rests at x 105 and moves to 85 and then 89 while its cooldown reads 4 and
            // 3.
            if (playerStats[4] == 4) {
                g.drawImage(hudImages[9],85,
                                       250 + offsetY,
                                       Graphics.LEFT | Graphics.BOTTOM);
            } else
            if (playerStats[4] == 3) {
                g.drawImage(hudImages[9],89,
                                       250 + offsetY,
                                       Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawImage(hudImages[9],105,
                                       250 + offsetY,
                                       Graphics.LEFT | Graphics.BOTTOM);
            }
            break;
        default:
            break;
        }

        // progress bar
        if (chargeTime > 0) {            
            // A bar inside a 102-px frame, 1 + 2 * chargeTime px wide, so it reaches 101 px at 50.
            g.setColor(0xFEDF6A);
            g.drawRect(36,70,102,6); // frame
            g.fillRect(38,72,1+(chargeTime * 100 / 50),3);
        }
        // Health, armour, ammo and enemies remaining, each right-aligned at its x.
        drawNumber(g,this.playerStats[7],33,10);
        drawNumber(g,this.playerStats[3],66,10);
        // Ammo shows playerStats[8] for weapon 3 and playerStats[9] for weapons 1..5; weapon 6
        // shows none.
        if (playerStats[2] == 3) { drawNumber(g,this.playerStats[8],93,10);
        } else if (playerStats[2] > 0 && playerStats[2] < 6) { 
            drawNumber(g,this.playerStats[9],93,10);
        }
        drawNumber(g,this.remaining,127,10);
        
        // Four icons are cut from the hudImages[4] strip by clip windows. The draw x shifts the
        // strip so the wanted part lands in each window; for example, x -17 with the clip starting
        // at 1 shows strip columns 18 onward.
        g.setClip(1,4,12,12);
        g.drawImage(hudImages[4],-17, 1,Graphics.LEFT | Graphics.TOP);
        
        g.setClip(34,4,12,12);
        g.drawImage(hudImages[4],4, 1,Graphics.LEFT | Graphics.TOP);
        
        g.setClip(67,4,5,12);
        g.drawImage(hudImages[4],25, 1,Graphics.LEFT | Graphics.TOP);
        
        g.setClip(100,1,18,18);
        g.drawImage(hudImages[4],100, 1,Graphics.LEFT | Graphics.TOP);
    }

    /**
    * Draw a number to screen using the digit font image, right aligned at x.
    */
    public void drawNumber(Graphics g, int num, int x, int y) {
        // Splits the value into five digits, so values above 99999 show only their last five.
        int i = 0, j = 0;
        digits[4] = num % 10;
        digits[3] = (num / 10) % 10;
        digits[2] = (num / 100) % 10;
        digits[1] = (num / 1000) % 10;
        digits[0] = (num / 10000) % 10;

        // Zero has no non-zero digit, so it is drawn directly as one 8-px digit.
        if (num == 0) {
            g.setClip(x - 8, y, 8, 5);
            g.drawImage(digitFont, x - 8, y, Graphics.LEFT | Graphics.TOP);
        } else {
            // skip leading zeros
            for (j = 0; digits[j] == 0; j++) { }
            // The clip covers 8 px per significant digit to the left of x. For example, 305 gives
            // j = 2 and a 24-px clip, drawing 5 at x-8, 0 at x-16 and 3 at x-24. Digit 1 advances
            // only 4 px, so 10 draws 0 at x-8 and 1 at x-12.
            g.setClip(x - ((5 - j) << 3), y, (5 - j) << 3, 5);

            i = x;
            for (int k = 4; k >= j; k--)
            {
                if (digits[k] == 1) {
                    i -= 4;
                    // Drawing the strip d * 5 px higher brings digit d into the 5-px clip.
                    g.drawImage(digitFont, i, y - (digits[k] * 5), Graphics.LEFT | Graphics.TOP);
                } else {
                    i -= 8;
                    g.drawImage(digitFont, i, y - (digits[k] * 5), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public void handleFire()
    {
        // i is the player x minus effectX. A charge starts only with the marker active, the
        // crosshair 0..20 px right of it, its y in 170..184, and no charge already running.
        int i = wrapDelta(effectX, playerStats[5]);
        if (effectTimer > 0 && 
            i >= 0 && 
            i < 21 && 
            playerStats[6] >= 170 && 
            playerStats[6] < 185 && 
            chargeTime == 0) {
            chargeTime = 1;
        }
        // While charging, each call only advances chargeTime, and no shot is taken.
        if (chargeTime > 0) {
            chargeTime++;
            return;
        }
        selectTarget();
        // A first queue entry below 100 means a soldier was hit first; the muzzle stage then
        // becomes 2, or 3 for weapon 4 to play the blast frames.
        if (fireQueue[0] > 0 && fireQueue[1] < 100)
        {
            if (playerStats[2] == 4) { muzzleStage = 3; } else { muzzleStage = 2; }
        }
        // Clearing the queue after each call lets the next shot start counting from 0.
        for (int i1 = 0; i1 < 4; i1++) {
            fireQueue[i1] = 0;
        }
    }

    /**
     * Fires the current weapon when the cooldown is 0 and traces the shot from front to back
     * through the scene. Results are appended to fireQueue until playerStats[13] soldiers are hit
     * or an obstacle, the background or a wall stops it.
     */
    private final void selectTarget()
    {
        actionState = 1;
        if (this.playerStats[4] == 0) {
        // Each gun spends a round unless cheatFlags[2] is set, then sets its cooldown and hit
        // limit: weapon 1 gets 2 and 2, weapon 2 gets 15 and 3, weapon 3 gets 3 and 1, weapon 4
        // gets 20 and 3. With no ammo nothing fires and firing keeps its previous value.
        switch (playerStats[2]) {
        case 1:
            if (playerStats[9] > 0) {
                if (cheatFlags[2] == 0) { playerStats[9]--; }
                playerStats[4] = 2;
                playerStats[13] = 2;
                firing = true;
                muzzleStage = 1;            
                game.soundQueue[1][0] = 1;
                game.soundQueue[1][1] = 255;
            }
            break;
        case 2:
            if (playerStats[9] > 0) {
                if (cheatFlags[2] == 0) { playerStats[9]--; }
                playerStats[4] = 15;
                firing = true;
                muzzleStage = 1;
                playerStats[13] = 3;
                game.soundQueue[2][0] = 1;
                game.soundQueue[2][1] = 255;
            }
            break;
        case 3:
            if (playerStats[8] > 0) {
                if (cheatFlags[2] == 0) { playerStats[8]--; }
                playerStats[4] = 3;
                playerStats[13] = 1;
                muzzleStage = 1;
                firing = true;
                game.soundQueue[4][0] = 1;
                game.soundQueue[4][1] = 255;
            }
            break;
        case 4:
            if (playerStats[9] > 0) {
                if (cheatFlags[2] == 0) { playerStats[9]--; }
                playerStats[4] = 20;
                playerStats[13] = 3;
                muzzleStage = 3;
                firing = true;
                game.soundQueue[3][0] = 1;
                game.soundQueue[3][1] = 255;
                
            }
            break;
        case 6: // close range attack
            // Weapon 6 needs no ammo and strikes every living group 0 soldier within 40 px of the
            // crosshair x, provided the crosshair y is below 100.
            playerStats[4] = 4;
            for (int i = groupStart[0];
                 i < groupStart[0] + groupSize[0];
                 i++)
            {
                if (soldiers[i][9] > 0 && 
                    abs(wrapDelta(playerStats[5],
                                       soldiers[i][7])) < 40
                    && 
                    playerStats[6] > 100)
                {
                    // Full 320 damage with the crosshair y in 149..159, 160 elsewhere; either one
                    // kills a fresh group 0 soldier with 150 health.
                    if (playerStats[6] > 148 && playerStats[6] < 160) {
                        soldiers[i][9] -= damageTable[5];
                    } else {
                        soldiers[i][9] -= (damageTable[5] >> 1);
                    }
                    
                    // A kill starts the six-frame death blink, counts for the game and pays 300,
                    // capped at 16000.
                    if (soldiers[i][9] <= 0) {
                        soldiers[i][11] = 6;
                        soldiers[i][9] = 0;
                        game.kills++;
                        remaining--;
                        
                        playerStats[0] += 300;
                        if (playerStats[0] > 16000) {
                            playerStats[0] = 16000;
                        }
                    }
                }
            }
            return;
        default:
            break;
        }} else {
            // Firing stays set through weapon 2's recoil, but a press in the cooldown is no shot.
            return;
        }
        if (firing) {
            int i;
            // Front pass, from the last index down through groups 0, 1 and 2 (type below 3),
            // trying each visible soldier until the hit limit is reached.
            for (i = groupStart[0] + groupSize[0] - 1; soldiers[i][4] < 3; i--) {
                if (soldiers[i][5] > 0 && this.fireQueue[0] < playerStats[13]) {
                    tryShoot(i);
                }
                if (fireQueue[0] == playerStats[13]) { return; }
            }

            // A target obstacle whose hit box contains the crosshair ends a weapon 3 shot with
            // result 100.
            for (int l1 = 0; l1 < targetCount; l1++)
            {
                int i2 = targets[l1][2] + spriteInfo[targets[l1][0]][3];
                if (playerStats[6] > i2 && playerStats[6] < i2 + spriteInfo[targets[l1][0]][5])
                {
                    i2 = targets[l1][1] + spriteInfo[targets[l1][0]][2];
                    if (playerStats[5] > i2 && playerStats[5] < i2 + spriteInfo[targets[l1][0]][4])
                    {
                        if (playerStats[2] == 3) {
                        fireQueue[0]++;
                        fireQueue[fireQueue[0]] = 100;
                        return;
                        }
                    }
                }
            }
            // A background result 100 is queued, then withdrawn if the crosshair x lies inside a
            // cover range. If it stays, the shot ends there, so groups 4 and 3 are reachable only
            // through a cover range.
            fireQueue[0]++;
            fireQueue[fireQueue[0]] = 100;

            for (int l1 = 0; l1 < coverCount; l1++)
            {
                if (playerStats[5] > coverRanges[l1][0] && playerStats[5] < coverRanges[l1][1])
                {
                    fireQueue[fireQueue[0]] = 0;
                    fireQueue[0]--;
                    l1 = 100;
                }
            }           
            if (fireQueue[fireQueue[0]] == 100) {
                return;
            }

            // Middle pass through groups 3 and 4 (type below 5).
            for (; i >= 0 && soldiers[i][4] < 5; i--)
            {
                if (soldiers[i][5] > 0 && fireQueue[0] < playerStats[13]) {
                    tryShoot(i);
                }
                if (fireQueue[0] == playerStats[13]) { return; }
            }

            // Cover obstacles stop a weapon 3 shot in the same way as the targets.
            for (int l1 = 0; l1 < cover2Count; l1++)
            {
                int i2 = cover[l1][2] + spriteInfo[cover[l1][0]][3];
                if (playerStats[6] > i2 && playerStats[6] < i2 + spriteInfo[cover[l1][0]][5])
                {
                    i2 = cover[l1][1] + spriteInfo[cover[l1][0]][2];
                    if (playerStats[5] > i2 && playerStats[5] < i2 + spriteInfo[cover[l1][0]][4])
                    {
                        if (playerStats[2] == 3) {
                            fireQueue[0]++;
                            fireQueue[fireQueue[0]] = 100;
                            return;
                        }
                    }
                }
            }

            // walls
            fireQueue[0]++;
            // The same test for walls with result 200: group 5 is reached only when the crosshair
            // x lies strictly inside a wall range.
            fireQueue[fireQueue[0]] = 200;

            for (int l1 = 0; l1 < wallCount; l1++)
            {
                if (playerStats[5] > wallRanges[l1][0] && playerStats[5] < wallRanges[l1][1])
                {
                    fireQueue[fireQueue[0]] = 0;
                    fireQueue[0]--;
                    l1 = 100; 
                }
            }					
            if (fireQueue[fireQueue[0]] == 200) {
                return;
            }

            // Last pass, through group 5 at indices 1 and 0.
            for (; i >= 0; i--)
            {
                 if (soldiers[i][5] > 0 && fireQueue[0] < playerStats[13]) { tryShoot(i); }
                 if (fireQueue[0] == playerStats[13]) { return; }
            }
        }
    }

    /**
     * Applies one shot to soldier i. The height of the crosshair above the soldier's feet picks
     * the damage fraction, and a hit is recorded as 10 + i in fireQueue and turns the muzzle stage
     * to 2. A soldier brought to 0 or below is counted as killed.
     */
    private void tryShoot(int i) {
        int dx=0;
        
        // Requires a living soldier, the crosshair x strictly inside its visible span, and the
        // crosshair y between the foot and 2 * height + 1 above it.
        if (soldiers[i][9] > 0 && wrapDelta(soldiers[i][17], playerStats[5]) > 0 
            && wrapDelta(soldiers[i][18], playerStats[5]) < 0
            && soldiers[i][8] - playerStats[6] >= 0
            && 
            soldiers[i][8] - playerStats[6] - 
            
            (frameData[soldiers[i][13]][1] << 1)
            - 2
            < 0
            )
        {
            dx = wrapDelta(soldiers[i][7], playerStats[5]);
            // Zones for a soldier with frameData height 29: under 14 px above the feet takes 1/8
            // damage, under 36 takes 1/4, and up to 59 takes 1/2. With weapon 3's 100 this gives
            // 12, 25 or 50.
            if (
                soldiers[i][8] - playerStats[6] - (frameData[soldiers[i][13]][1] >> 1 )
                < 0 
               )
            {
                fireQueue[0]++;
                fireQueue[fireQueue[0]] = 10+i;  
                soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 3);
                muzzleStage = 2;
            }
            else if (
                soldiers[i][8] - playerStats[6] - 
                frameData[soldiers[i][13]][1] - 
                (frameData[soldiers[i][13]][1] >> 2)
                
                < 0
                    
                    ) {
                fireQueue[0]++;
                fireQueue[fireQueue[0]] = 10+i;
                soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 2);
                muzzleStage = 2;
            }
            else
            if (
                soldiers[i][8] - playerStats[6] - 
                (frameData[soldiers[i][13]][1] << 1)                    
                - 2
                < 0
                
                    ) {
                // In the top zone the crosshair must also be near the centre, with dx = player x -
                // soldier x. A soldier walking left (13) accepts dx from -hw/2 to hw/4 and one
                // walking right (14) the mirror. Kinds 6 and 3 accept ±hw/2, and others accept
                // -(hw - 2) to 0.
                if (soldiers[i][10] == 13) {
                    if (dx > -(soldiers[i][12] >> 1) && dx < (soldiers[i][12] >> 2))
                    {
                        fireQueue[0]++;
                        fireQueue[fireQueue[0]] = 10+i;
                        soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 1);
                        muzzleStage = 2;
                    }
                } else
                if (soldiers[i][10] == 14) {
                    if (dx > -(soldiers[i][12] >> 2) && dx < (soldiers[i][12] >> 1))
                    {
                        fireQueue[0]++;
                        fireQueue[fireQueue[0]] = 10+i;
                        soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 1);
                        muzzleStage = 2;
                    }
                } else
                if (soldiers[i][2] == 6 || soldiers[i][2] == 3) {
                    if (dx > -(soldiers[i][12] >> 1) && dx < (soldiers[i][12] >> 1))
                    {
                        fireQueue[0]++;
                        fireQueue[fireQueue[0]] = 10+i;
                        soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 1);
                        muzzleStage = 2;
                    }
                } else
                if (dx > -(soldiers[i][12] - 2) && dx < 0)
                {
                    fireQueue[0]++;
                    fireQueue[fireQueue[0]] = 10+i;
                    soldiers[i][9] -= (damageTable[playerStats[2] - 1] >> 1);
                    muzzleStage = 2;
                }
            }
            // Any soldier tried here at 0 health or below restarts the six-frame blink, counts a
            // kill, lowers remaining and pays 300, capped at 16000.
            if (soldiers[i][9] <= 0)
            {
                soldiers[i][11] = 6;
                game.kills++; 
                remaining--;
                playerStats[0] += 300;
                if (playerStats[0] > 16000) {
                    playerStats[0] = 16000;
                }
            }
        }
    }

    
    /**
     * Spends money on shop item 0..4 when funds suffice; with cheatFlags[0] set the funds check
     * still applies but nothing is charged. Items 0 and 1 buy and equip weapon 1 ($3000, 30
     * rounds, speed 8) or weapon 2 ($4000, 10 rounds, speed 6), replacing any earlier purchase and
     * its ammo. Item 2 sets armour to 100 for $1000.
     */
    public void buyItem(int item)
    {
        switch (item) {
        case 0:
            if (this.playerStats[0] >= 3000)
            {
                if (cheatFlags[0] == 0) { playerStats[0] -= 3000; }
                playerStats[1] = 1;
                playerStats[9] = 30;
                playerStats[2] = 1;
                scrollSpeed = 8;
                this.game.selection = 4;
            }
            break;
        case 1:
            if (this.playerStats[0] >= 4000)
            {
                if (cheatFlags[0] == 0) { playerStats[0] -= 4000; }
                playerStats[1] = 2;
                playerStats[9] = 10;
                playerStats[2] = 2;
                scrollSpeed = 6;
                this.game.selection = 4;
            }
            break;
        case 2:
            if (playerStats[0] >= 1000)
            {
                if (cheatFlags[0] == 0) { playerStats[0] -= 1000; }
                playerStats[3] = 100;
            }
            break;
                
            case 3:
            // Adds 20 rounds for weapon 3 for 40, only while below 60, and cuts the result to 60;
            // for example, 50 + 20 becomes 60.
            if (playerStats[8] < 60 && playerStats[0] >= 40)
            {
                playerStats[8] += 20;
                if (cheatFlags[0] == 0) { playerStats[0] -= 40; }
                if (playerStats[8] > 60) {
                    playerStats[8] = 60; 
                }
                this.game.selection = 3;
            }
            break;
            case 4:
                // Adds ammo for the bought weapon: 30 rounds for 60 up to 120 for weapon 1, or 10
                // for 80 up to 40 for weapon 2. With nothing bought, nothing happens.
                if (playerStats[1] == 1) {
                    if (playerStats[9] < 120 && playerStats[0] >= 60)
                    {
                        playerStats[9] += 30;
                        if (cheatFlags[0] == 0) { playerStats[0] -= 60; }
                        if (playerStats[9] > 120) {
                            playerStats[9] = 120;
                        }
                        this.game.selection = 4;
                    }
                } else
                if (playerStats[1] == 2) {
                    if (playerStats[9] < 40 && playerStats[0] >= 80)
                    {
                        playerStats[9] += 10;
                        if (cheatFlags[0] == 0) { playerStats[0] -= 80; }
                        if (playerStats[9] > 40) {
                            playerStats[9] = 40;
                        }
                        this.game.selection = 4;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cycles weapon 3 to 6, then to the bought weapon (or back to 3 when none), then to 3, and
     * sets each one's scroll speed cap; any other current weapon goes back to 3. Clearing firing
     * stops a pending overlay from carrying over.
     */
    public void switchWeapon()
    {
        this.firing = false;
        if (playerStats[2] == 3) {
            playerStats[2] = 6;
            scrollSpeed = 12;
        } else
        if (playerStats[2] == 6) {
            if (playerStats[1] != 0) {
                playerStats[2] = playerStats[1];
                if (playerStats[2] == 2) {
                    scrollSpeed = 6;
                } else
                if (playerStats[2] == 1) {
                    scrollSpeed = 8;
                }
            } else {
                playerStats[2] = 3;
                scrollSpeed = 10;
            }
        } else {
            playerStats[2] = 3;
            scrollSpeed = 10;
        }
    }

    /**
     * Drops the level data and the static soldiers table while keeping the images; initLevel must
     * run again before updateStep, paint or prepareRound.
     */
    public void releaseResources()
    {
        pauseImage = null;
        menuImages = null;
        routeX = null;
        
        routeTypes = null;
        routeDistances = null;
        targets = null;
        cover = null;
        hitMarkers = null;
        fireQueue = null;
        routeCounts = null;
        soldiers = null;
        playerStats = null;
        groupStart = null;
        groupSize = null;
        
    }

    public void scrollLeft()
    {
        // Step 1 + 3 * acceleration capped by scrollSpeed; for example, acceleration 3 gives 10
        // px, cut to 8 with weapon 1.
        int step =  scrollSpeed > (1 + acceleration + (acceleration<<1))
                        ? 1 + acceleration + (acceleration<<1)
                      : scrollSpeed;
        scrollX -= step;
        if (scrollX < 0) { scrollX += 880; }

        // The crosshair's world x moves with the view, so it keeps its screen position.
        playerStats[5] -= step;
        if (playerStats[5] < 0) { playerStats[5] += 880; }
        
        if (acceleration < 4) {
            acceleration++;
        }
        
        // pathIndex steps back once the previous segment's x is less than margin to the left of
        // the view. From segment 0 it wraps to the second-to-last segment if that one qualifies,
        // otherwise to the last one when it lies within loopLength.
        int i= this.pathIndex - 1;
        
        if (i < 0) {
            if ((this.routeSegments - 1) > 0
                &&
                wrapDelta(scrollX, routeX[routeSegments - 2]) > -margin) {
                this.pathIndex = routeSegments - 2;
            } else
            if (wrapDelta(scrollX, routeX[routeSegments - 1]) > -loopLength) {
                this.pathIndex = routeSegments - 1;
            }
        } else {
            if (wrapDelta(scrollX, routeX[i]) > -margin) {
                this.pathIndex--;
            }
        }
        
        // secondaryIndex moves only while its segment's x is 176 px or more right of scrollX, off
        // the right edge. It then steps back to a previous segment whose x lies in -15..175 of the
        // view, wrapping from 0 to the last or second-to-last segment.
        i = this.secondaryIndex - 1;
        if (wrapDelta(scrollX, routeX[this.secondaryIndex]) >= 176)
        {
            if (i < 0) {
                if (wrapDelta(scrollX, routeX[routeSegments - 1]) >= 176) {
                    this.secondaryIndex = routeSegments-2;
                } else {
                    this.secondaryIndex = routeSegments-1;
                }
            } else {
                if (wrapDelta(scrollX, routeX[i]) > -margin && 
                                             wrapDelta(scrollX, routeX[i]) < 176) {
                    this.secondaryIndex--;
                }
            }
        }
    }

    public void scrollRight()
    {
        if (recoil > -6) {
            recoil--;
        }
        int step = scrollSpeed > (1 + acceleration + (acceleration << 1))
                          ? (1 + acceleration + (acceleration << 1))
                          : scrollSpeed;
        scrollX += step;
        if (scrollX >= 880) { scrollX -= 880; }

        playerStats[5] += step;
        if (playerStats[5] > 880) { playerStats[5] -= 880; }
        
        if (acceleration < 4) {
            acceleration++;
        }
        
        // pathIndex advances once its segment's x is margin or more to the left of scrollX. The
        // last segment uses loopLength instead and wraps to 0, or straight to 1 when segment 0 has
        // also passed.
        if (pathIndex == this.routeSegments-1) {
            if (wrapDelta(scrollX, routeX[pathIndex]) <= -loopLength) {
                if (wrapDelta(scrollX, routeX[0]) <= -margin) {
                    this.pathIndex = 1;
                } else {
                    this.pathIndex = 0;
                }
            }
        } else 
        if (wrapDelta(scrollX, routeX[pathIndex]) <= -margin)
            {
                this.pathIndex++;
            }
            
        // secondaryIndex moves to the next segment once that segment's x is less than 176 px right
        // of scrollX. From the second-to-last segment it jumps to 0 if segment 0 qualifies,
        // otherwise to the last.
        if (this.secondaryIndex == this.routeSegments-2)
        {
            if (wrapDelta(scrollX, routeX[0]) < 176) {
                this.secondaryIndex = 0;
            } else {
                this.secondaryIndex = routeSegments - 1;
            }
        }
        else
        {
            int i = this.secondaryIndex + 1;
            if (i == this.routeSegments) { i = 0; }
            if (wrapDelta(scrollX, routeX[i]) < 176) 
            {
                this.secondaryIndex = i; 
            }
        }
    }

    /**
     * Moves the crosshair y by 1 + 3 * acceleration, at most 10 px since acceleration stops at 3,
     * clamped to 27..173 by the two methods. Each unclamped downward move also raises lift by 2,
     * up to 12.
     */
    public void moveCrosshairDown()
    {
        playerStats[6] += 1 + acceleration + (acceleration << 1);
        if (playerStats[6] > 173) { playerStats[6] = 173; }
        else if (lift < 12) { lift += 2; }
        if (acceleration < 3) { acceleration++; }
    }

    public void moveCrosshairUp()
    {
        playerStats[6] -= 1 + acceleration + (acceleration << 1);
        if (playerStats[6] < 27) { playerStats[6] = 27; }
        if (acceleration < 3) { acceleration++; }
    }

    /**
     * Shifting left and then unsigned right clears the sign bit, giving 0..2^31-1, so the
     * remainder falls in 0..upperBound-1. An upperBound of 0 throws ArithmeticException.
     */
    public static int randomInt(int upperBound) {
        return (random.nextInt() << 1 >>> 1 /* only positive */)
                % (upperBound);
    }

    public void findStartRoute(int startX) {
        int k = 0;
        this.pathIndex = -1;
        // pathIndex becomes the first segment k whose x is no more than margin left of startX
        // while segment k-1 is more than margin left; for k = 0 the test uses the last segment and
        // loopLength. If none matches it stays -1, and so does secondaryIndex.
        for (k=0; k<this.routeSegments; k++) {
            if (k == 0) {
                if (wrapDelta(startX, routeX[k]) >= -margin &&
                    wrapDelta(startX, routeX[routeSegments-1]) 
                    <= -loopLength) 
                {
                    this.pathIndex = 0;
                    break;
                }
            } else {
                if (wrapDelta(startX, routeX[k]) >= -margin &&
                    wrapDelta(startX, routeX[k-1]) < -margin) {
                    this.pathIndex = k;
                    break;
                }
            }
        }
        this.secondaryIndex = this.pathIndex;
        this.startIndex = this.pathIndex;
        int i = this.pathIndex;
        // Walking forward around the ring from pathIndex, secondaryIndex becomes the first segment
        // whose x is under cutoff right of startX while the next one's is at or beyond it; if none
        // matches it stays equal to pathIndex.
        for (k=0; k<this.routeSegments; k++) {
            if (i == -1) { break; }
            int i2 = i + 1;
            if (i2 == this.routeSegments) { i2 = 0; }
            if (wrapDelta(startX, routeX[i]) < cutoff && 
                wrapDelta(startX, routeX[i2]) >= cutoff
                )
            {
                this.secondaryIndex = i;
                break;
            }
            i++;
            if (i == this.routeSegments) {
                i = 0;
            }
        }
        this.spawnIndex = this.secondaryIndex;
    }

    /**
     * loadRoute
     *
     * short   number of route segments
     * per segment: short point count, short X position,
     *              then per point: byte type, byte distance (stored - 100)
     * byte    target count, per target: byte image, short x, short y
     * byte    cover count, per cover: byte image, short x, short y
     */
    private void loadRoute(String fileName)
    {
        try {

            InputStream s = getClass().getResourceAsStream(fileName);
            DataInputStream input = new DataInputStream(s);

            // Every route array is sized from this count, so loadRoute must run before any route
            // index is used.
            this.routeSegments = input.readShort();
            
            routeTypes = new int[this.routeSegments][];
            routeDistances = new int[this.routeSegments][];
            routeX = new int[this.routeSegments];
            routeCounts = new int[this.routeSegments];

            int i = 0;
            int currPoint = 0;

            for (i = 0; i < this.routeSegments; i++)
            {
                routeCounts[i] = input.readShort();
                routeX[i] = input.readShort();
                routeTypes[i] = new int[routeCounts[i]];
                routeDistances[i] = new int[routeCounts[i]];
                
                for (currPoint = 0; currPoint < routeCounts[i]; currPoint++)
                {
                    routeTypes[i][currPoint] = input.readByte();
                    // Stored as a signed byte, so distances range over -28..227 after adding 100.
                    routeDistances[i][currPoint] = input.readByte() + 100;
                }
            }
            
            // The wrap-aware gap from the last segment back to the first, used by findStartRoute
            // and the scroll methods in place of margin for that step.
            loopLength = wrapDelta(routeX[this.routeSegments - 1], routeX[0]);
            
            // Target and cover counts and positions replace the field defaults; positions are
            // signed 16-bit.
            targetCount = input.readByte();
            this.targets = new int[targetCount][3];
            for (i = 0; i < targetCount; i++)
            {
                targets[i][0] = input.readByte();
                targets[i][1] = input.readShort();
                targets[i][2] = input.readShort();
            }
            
            this.cover2Count = input.readByte(); 
            cover = new int[cover2Count][3];
            for (i = 0; i < cover2Count; i++)
            {
                cover[i][0] = input.readByte();
                cover[i][1] = input.readShort(); 
                cover[i][2] = input.readShort(); 
            }
            // Exceptions are ignored, and fields assigned before a failure keep what was read.
            s.close();
        } catch (Exception e) { 
            
        }
    }

    /**
     * Draws lines rows from (sx, sy). Row 0 uses color2, the last row color3, the rest color1.
     * Each row's start moves by startStep and its end by endStep, so panel 0's left part (-1) gets
     * a slanted right edge.
     */
    public void drawGradientRect(Graphics gfx, int sx, int sy, int startStep, int endStep, int lines, int width, int color1, int color2, int color3)
    {
        int row = 0;
        int startShift = 0;
        int endShift = 0;
        for (row = 0, startShift = 0, endShift = 0; row < lines; row++)
        {
            if (row == 0) {
                gfx.setColor(color2);
            } else if (row == lines - 1) {
                gfx.setColor(color3);
            } else {
                gfx.setColor(color1);
            }
            gfx.drawLine(sx + startShift, sy + row, sx + width + endShift, sy + row);
            startShift += startStep;
            endShift += endStep;
        }
    }

    /**
     * Draws one fixed HUD or shop panel by id. Id 0 is the top banner in two slanted gradient
     * parts and id 2 the bottom bar. Ids 3..5 are the three priced shop rows at y 76, 96 and 116,
     * and id 6 is the weapon 3 ammo box. Id 7 shows the bought weapon's icon and ammo, with only
     * the box when nothing is bought, and id 8 shows the armour icon when armour is above 0.
     * highlight only changes the fill colour; other ids draw nothing after resetting the clip.
     */
    public void drawHudPanel(Graphics gfx, int panelId, boolean highlight)
    {
        gfx.setClip(0, 0, 176, 208);
        switch (panelId) {
        case 0:
            drawGradientRect(gfx, 0, 0, 0, -1, 9, 50, 0x51603F, 0x87A069, 0x000000);
            drawGradientRect(gfx, 51, 0, 1, 0, 9, 126, 0x51603F, 0x87A069, 0x000000);
            break;
        case 2:
            gfx.setColor(0x51603F);
            gfx.fillRect(0, 200, 176, 208);
            gfx.setColor(0x87A069);
            gfx.drawLine(0, 199, 176, 199);
            break;
        case 3:
                gfx.setColor(0x000000);
                gfx.drawLine(1, 95, 126, 95);
                gfx.drawLine(175, 76, 175, 94);
                gfx.setColor(0x293949);
                gfx.drawLine(1, 76, 174, 76);
                gfx.drawLine(1, 76, 1, 94);
                gfx.setColor(highlight ? 0x002F56 : 0x141B22);
                gfx.fillRect(2, 77, 174, 18);
                gfx.drawImage(weaponIcons[0],130, 78, Graphics.TOP | Graphics.RIGHT);
                gfx.setColor(0xB96F0B);
                gfx.drawString("AK_47",3,78,Graphics.LEFT | Graphics.TOP);
                gfx.drawString("3000",173,78,Graphics.TOP | Graphics.RIGHT);
            break;
        case 4:
                gfx.setColor(0x000000);
                gfx.drawLine(1, 115, 174, 115);
                gfx.drawLine(175, 96, 175, 114);

                gfx.setColor(0x293949);
                gfx.drawLine(1, 96, 174, 96);
                gfx.drawLine(1, 96, 1, 114);
                gfx.setColor(highlight ? 0x002F56 : 0x141B22);
                gfx.fillRect(2, 97, 174, 18);
                gfx.drawImage(weaponIcons[1],130, 98, Graphics.TOP | Graphics.RIGHT);
                gfx.setColor(0xB96F0B);
                gfx.drawString("AWP",3,98,Graphics.LEFT | Graphics.TOP);
                gfx.drawString("4000",173,98,Graphics.TOP | Graphics.RIGHT);

            break;
        case 5:
                gfx.setColor(0x000000);
                gfx.drawLine(1, 135, 174, 135);
                gfx.drawLine(175, 116, 175, 134);
                gfx.setColor(0x293949);
                gfx.drawLine(1, 116, 174, 116);
                gfx.drawLine(1, 116, 1, 134);
                gfx.setColor(highlight ? 0x002F56 : 0x141B22);
                gfx.fillRect(2, 117, 174, 18);
                gfx.drawImage(weaponIcons[2],130, 118, Graphics.TOP | Graphics.RIGHT);
                gfx.setColor(0xB96F0B);
                gfx.drawString("KEVLAR",3,118,Graphics.LEFT | Graphics.TOP);
                gfx.drawString("1000",173,118,Graphics.TOP | Graphics.RIGHT);
            break;
        case 6:
                gfx.setColor(0x000000);
                gfx.drawLine(1, 162, 1, 178);
                gfx.drawLine(1, 162, 44, 162);
                gfx.setColor(0x293949);
                gfx.drawLine(44, 162, 44, 178);
                gfx.drawLine(1, 178, 44, 178);
                gfx.setColor(highlight ? 0x002F56 : 0x141B22);
                gfx.fillRect(2, 163, 42, 15);
                gfx.drawImage(weaponIcons[3],40,164,Graphics.TOP | Graphics.RIGHT);
                gfx.setColor(0xB96F0B);
                gfx.drawString(""+playerStats[8],24,181,Graphics.RIGHT | Graphics.BOTTOM);
            break;
        case 7:
                gfx.setColor(0x000000);
                gfx.drawLine(57, 162, 57, 178);
                gfx.drawLine(57, 162, 130, 162);
                gfx.setColor(0x293949);
                gfx.drawLine(130, 162, 130, 178);
                gfx.drawLine(57, 178, 130, 178);
                gfx.setColor(highlight ? 0x002F56 : 0x141B22);
            gfx.fillRect(58, 163, 72, 15);
            gfx.setColor(0xB96F0B);
            if (playerStats[1] == 1) {
                gfx.drawImage(weaponIcons[0],122,164,Graphics.TOP | Graphics.RIGHT);
                gfx.drawString("" + playerStats[9], 78, 181, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (playerStats[1] == 2) {
                gfx.drawImage(weaponIcons[1],122,163,Graphics.TOP | Graphics.RIGHT);
                gfx.drawString("" + playerStats[9], 78, 181, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
        case 8:
                gfx.setColor(0x000000);
                gfx.drawLine(142, 162, 142, 178);
            gfx.drawLine(142, 162, 174, 162);
            gfx.setColor(0x293949);
            gfx.drawLine(174, 162, 174, 178);
            gfx.drawLine(142, 178, 174, 178);
            gfx.setColor(highlight ? 0x002F56 : 0x141B22);     
            gfx.fillRect(143, 163, 31, 15);     
            gfx.setColor(0xB96F0B);
            if (playerStats[3] > 0) {
                gfx.drawImage(weaponIcons[2],152,164,Graphics.LEFT | Graphics.TOP);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Paints scenery onto the ten background tiles made by loadSprites, then sets frameCounter to
     * 85 and repaints. Any exception is printed and leaves the tiles partly drawn.
     */
    public void buildBackground(int terrain) {
        int terrainTypes = 10;
        try {
            InputStream is = getClass().getResourceAsStream("/data.is");
            byte[] buff;
            // /data.is uses the same layout as /data.isi: a count byte plus 100, then
            // length-prefixed images, kept here only in a local array.
            byte sz = (byte)((is.read() & 255) + 100);
            int i = 0;
            Image[] images = new Image[sz];
            for (int i1=0; i1<sz; i1++)
            {
                i = ((is.read()  & 255) << 8) | (is.read() & 255);
    
                buff = new byte[(short)(i)];
        
                for (int j=0; j < buff.length;) {
                    buff[j++] = (byte)(is.read());
                }
                images[i1] = Image.createImage(buff,0,buff.length);
                buff = null;
            }

            int[] data = new int[3];
            int[] itemCount =     new int[terrainTypes];

            // /data2 holds ten unsigned counts, one per tile, then each tile's triples of signed
            // bytes {image index, x, y}.
            is.close();
            is = getClass().getResourceAsStream("/data2");

            DataInputStream dis= new DataInputStream(is);

            for (int i1=0; i1 < terrainTypes; i1++)
            {
                itemCount[i1] = dis.read();
            }

            Graphics g;

            // draw the scenery pieces onto each background tile
            for (int i1=0; i1 < terrainTypes; i1++)
            {
                g = tileImages[i1].getGraphics();
                for (int i2=0; i2 < itemCount[i1]; i2++)
                {
                    data[0] = dis.readByte();
                    data[1] = dis.readByte();
                    data[2] = dis.readByte();
                    // Pieces are drawn at stored y + 120, so stored values -128..127 land on rows
                    // -8..247 of the tile.
                    g.drawImage(images[data[0]],data[1],data[2] + 120,Graphics.LEFT | Graphics.TOP);
                }
                g = null;
                System.gc();
            }
            
            dis.close();
            
            collectGarbage();
            game.frameCounter = 85;
            game.repaintNow();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Per-frame fail sequence. With the effect marker on screen, the screen flashes white and
     * hudImages[1] is shaken to a random offset (x 20..119, y 30..129). When game.timer runs out,
     * an on-screen marker counts a death and moves to state 119; otherwise 1500 money is taken and
     * state 50 follows. The caption is drawn on every frame.
     */
    public void drawFailScreen(Graphics gfx)
    {
        int i = wrapDelta(scrollX, effectX);
        if (i > -margin && i < 176)
        {
            gfx.setColor(0xFFFFFF);
            gfx.fillRect(0, 0, 176, 208);
            int rx = randomInt(100);
            int ry = randomInt(100);
            gfx.drawImage(hudImages[1], 20 + rx, 30 + ry, Graphics.LEFT | Graphics.TOP);
        }
        game.timer--;
        if (game.timer <= 0)
        {
            if (i > -margin && i < 176)
            {
                game.deaths++;
                game.state = 119;
            } else {
                playerStats[0] -= 1500;
                game.state = 50;
            }
        }
        gfx.setColor(0xFF0000);
        gfx.drawString("失败!", 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Shop screen: money, and elapsed time as minutes and two-digit seconds (125000 ms shows
     * 2:05). A prompt string shows one frame in three, and the panels are drawn with the selected
     * one, panel index + 3, redrawn highlighted. That panel shows the item buyItem takes as number
     * index.
     */
    public void drawMenu(Graphics gfx, int index)
    {
        gfx.setColor(0x141B22);
        gfx.fillRect(0, 0, 176, 208);
        gfx.setColor(0xFFFFFF);
        gfx.drawString("确定", 2, 207, Graphics.LEFT | Graphics.BOTTOM);
        gfx.drawString("返回", 174, 207, Graphics.RIGHT | Graphics.BOTTOM);
        gfx.setColor(0x293949);
        gfx.drawLine(0,50,176,50);
        gfx.setColor(0x631629);
        gfx.drawString("反恐特警",172,12,Graphics.RIGHT | Graphics.TOP);
        gfx.setColor(0xFFFFFF);
        gfx.drawString("反恐特警",171,11,Graphics.RIGHT | Graphics.TOP);

        gfx.setColor(0xB96F0B);
        gfx.drawString("$"+playerStats[0],50,10,Graphics.RIGHT | Graphics.TOP);
        gfx.drawString(""+game.elapsedMs / 1000L / 60L,152,33,Graphics.RIGHT | Graphics.TOP);
        gfx.drawString(":",156,33,Graphics.RIGHT | Graphics.TOP);
        int time = (int)(game.elapsedMs / 1000L) % 60;
        gfx.drawString(""+(time / 10)+""+(time % 10),158,33,Graphics.LEFT | Graphics.TOP);
        if (blinkPhase < 2) {
            blinkPhase++;
        } else {
            blinkPhase = 0;
        }

        if (blinkPhase == 1) {
            // Indices below 3 get one prompt string and indices 3 and 4 another; other indices
            // show none.
            if (index < 3) {
                gfx.drawString("左软键购买", 2, 54,Graphics.LEFT | Graphics.TOP);
            } else if (index < 5) {
                gfx.drawString("左软键购买子弹", 2, 54,Graphics.LEFT | Graphics.TOP);
            }
        }
        
        drawHudPanel(gfx,0,false);
        drawHudPanel(gfx,1,false);
        drawHudPanel(gfx,3,false);
        drawHudPanel(gfx,4,false);
        drawHudPanel(gfx,5,false);
        drawHudPanel(gfx,6,false);
        drawHudPanel(gfx,7,false);
        drawHudPanel(gfx,8,false);
        drawHudPanel(gfx, index + 3,true);
    }

    /**
     * Asks the VM for a collection between the large allocations made while a level is built.
     */
    void collectGarbage()
    {
        System.gc();
    }
}
