/**
 * Drives the single player as a static state machine, with positions in fixed point carrying 6
 * fractional bits so that x>>6 gives pixels. update runs a behaviour switch first (WAITING asks
 * Enemies.findReady for a target, CHASING closes in, REACHED rides the enemy and reads held keys),
 * then a motion and animation switch, so a state entered in the first switch is already stepped by
 * the second in the same call. Player and Enemies share one slot index, targetIndex, which Enemies
 * reads back through getSelected and getActiveIndex to release a lost target and to draw the
 * ridden enemy apart. A separate banner machine is armed by loadPhase on landing and advanced
 * through updateBanner, drawBannerText and drawBanner; reset must set screenCenterX before a
 * banner is built.
 */
public final class Player {
    public final static int IDLE = 0x0;
    public final static int WAITING = 0x1;
    public final static int CHASING = 0x2;
    public final static int REACHED = 0x3;
    public final static int FALLING = 0x4;
    public final static int GETSET = 0x5;
    public final static int RETURNING = 0x6;
    public final static int SINKING = 0x7;
    public final static int LAUNCHED = 0x8;
    public final static int CATCHING = 0x9;
    public final static int PLACED = 0xA;
    
    /**
     * Rest height in fixed point: the top of a 96-pixel band centred vertically; the shift applies
     * after the division, so it is (Screen.height-96)/2 pixels times 64.
     */
    private final static int groundY = (Screen.height-96)/2<<6;
    /**
     * Rows are the two legs and columns are leg frames 0 to 2; the draw code maps animation step 3
     * onto column 1, so three columns are enough.
     */
    private final static int[][] frameOffsets = { //leg offsets per frame
    {16, 14, 12},
    {24, 24, 27}};
    private static int homeX, x, y, targetY, fallSpeed;
    /**
     * stepCounter counts down from stepSpeed to 0 and wraps; stepDelay counts the updates between
     * steps and is reloaded from stepDelayReset.
     */
    private static int stepCounter, stepDelay, waitTimer;
    private static int stepSpeed, stepDelayReset;
    /**
     * deathTimer and caught limit how long a CARRIED enemy can be ridden.
     */
    private static int state, deathTimer;
    private static boolean caught;
    private static int targetIndex;
    
    private static int screenCenterX;
    /**
     * Indexed by Enemies.lane; lane 0 shows pages 0 to 2, the other lanes one page each.
     */
    private final static byte[][] pageBounds = { //first and last banner page per lane
    {0, 2},
    {3, 3},
    {4, 4},
    {5, 5}
    };
    private static int pageLimit, pageIndex, bannerPhase, bannerX, bannerY, bannerWidth, bannerHeight, bannerTimer;
    
    /**
     * The argument is ignored; home centres the 48-pixel sprite horizontally, stored in fixed
     * point.
     */
    public final static void setHomeX(int dummy) {homeX = (Screen.width-48)/2<<6;}
    /**
     * The argument is ignored; FALLING lands 28 pixels below groundY.
     */
    public final static void setTargetY(int dummy) {targetY = groundY+(28<<6);}
    
    /**
     * Re-arms a four-step cycle (3, 2, 1, 0) that advances every 7 updates; used whenever the
     * player is freed from a target.
     */
    public final static void setIdle() {
        state = WAITING;
        stepSpeed = 3;
        stepDelayReset = 6;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
    }
    private static void setLanded() {
        state = GETSET;
        stepSpeed = 3;
        stepDelayReset = 6;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
    }
    /**
     * Two-step cycle (1, 0) advancing every 6 updates while riding an enemy.
     */
    private static void setJumping() {
        state = REACHED;
        stepSpeed = 1;
        stepDelayReset = 5;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
    }
    /**
     * Starts 48 pixels above the top at the home column; FALLING skips the animation step, so
     * stepCounter stays 2 and leg frame 2 shows for the whole fall.
     */
    public final static void setFalling() {
        state = FALLING;
        x = homeX;
        y = -48<<6;
        fallSpeed = 0;
        stepCounter = 2;
    }
    public final static void setSinking() {
        state = SINKING;
        stepSpeed = 1;
        stepDelayReset = 5;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
        fallSpeed = 0;
    }
    /**
     * LAUNCHED subtracts 5 from fallSpeed each update, so starting from 0 the speed builds upward.
     */
    public final static void setLaunched() {
        state = LAUNCHED;
        fallSpeed = 0;
    }
    /**
     * Tile coordinates are used as pixels and converted to fixed point.
     */
    public final static void setTile(int tileX, int tileY) {
        x = tileX<<6;
        y = tileY<<6;
        stepSpeed = 3;
        stepDelayReset = 6;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
        state = PLACED;
    }
    /**
     * waitTimer 100 holds the player in CATCHING for 100 updates before update returns it to
     * WAITING.
     */
    private static void setCaught() {
        state = CATCHING;
        stepSpeed = 1;
        stepDelayReset = 5;
        stepCounter = stepSpeed;
        stepDelay = stepDelayReset;
        waitTimer = 100;
    }
    /**
     * Only a target still being chased counts, so Enemies can free the player when that enemy
     * escapes without disturbing a ride.
     */
    public final static int getSelected() {
        int result = -1;
        if (state == CHASING) {
            result = targetIndex;
        }
        return result;
    }
    /**
     * Also counts REACHED, so drawAll skips the ridden enemy and drawActive draws it instead.
     */
    public final static int getActiveIndex() {
        int result = -1;
        if (state == REACHED || state == CHASING) {
            result = targetIndex;
        }
        return result;
    }
    public final static boolean isIdle() {
        if (state == IDLE) {
            return true;
        }
        return false;
    }
    public final static boolean isWaiting() {
        if (state == WAITING) {
            return true;
        }
        return false;
    }
    public final static void update() {
        int slot, deltaX, deltaY;
        switch (state) {
            case WAITING: //tries to snag an enemy
                // Takes the highest eligible enemy; the break skips the drift, so the chase starts
                // from where the player stands.
                if ((slot = Enemies.findReady()) != -1) {
                    targetIndex = slot;
                    state = CHASING;
                    break;
                }
                // Eases one eighth of the gap per update; integer division leaves a remainder
                // under 8 fixed units, below one eighth of a pixel.
                x += (homeX-x)/8;
                y += (groundY-y)/8;
                break;
            case CHASING: //tries to close in on a preselected enemy
                // The target point is 4 pixels left of and 30 pixels above the enemy, and the
                // distance is Manhattan in fixed units.
                deltaX = Enemies.xPos[targetIndex]-x-(4<<6);
                if (deltaX < 0) {
                    deltaX = -deltaX;
                }
                deltaY = Enemies.yPos[targetIndex]-y-(30<<6);
                if (deltaY < 0) {
                    deltaY = -deltaY;
                }
                slot = deltaX+deltaY;
                // Thresholds are 20, 15 and 5 pixels; far away the player moves 1/5 of the gap,
                // then 1/2, then 3/4, so it speeds up as it nears. Example: a 30-pixel gap (1920)
                // moves 384 units, 6 pixels.
                if (slot > 1280) {
                    x += (Enemies.xPos[targetIndex]-x-(4<<6))/5;
                    y += (Enemies.yPos[targetIndex]-y-(30<<6))/5;
                    break;
                }
                if (slot > 960) {
                    x += (Enemies.xPos[targetIndex]-x-(4<<6))/2;
                    y += (Enemies.yPos[targetIndex]-y-(30<<6))/2;
                    break;
                }
                if (slot > 320) {
                    x += (Enemies.xPos[targetIndex]-x-(4<<6))*3/4;
                    y += (Enemies.yPos[targetIndex]-y-(30<<6))*3/4;
                    break;
                }
                //enemy reached
                Enemies.startLeaving(targetIndex);
                // Enemies.startLeaving has just put the enemy into its jump; the player now rides
                // it in REACHED.
                setJumping();
                // A CARRIED enemy can be ridden for only 75 updates before it is sent back.
                if (Enemies.isCarried(targetIndex)) {
                    deathTimer = 75;
                    caught = true;
                    break;
                }
                caught = false;
                break;
            case REACHED: //player is on top of an enemy
                x = Enemies.xPos[targetIndex]-(4<<6);
                y = Enemies.yPos[targetIndex]-(30<<6);
                // Keys are tested in a fixed order and only the first held one acts; 1, 3, 7 and 9
                // choose the (xDir, yDir) corner, and tryPlace refuses CARRIED and CATCH enemies,
                // leaving the player in REACHED.
                if (Screen.isHeld(1)) {
                    if (Enemies.tryPlace(targetIndex, 0, 0)) {
                        setIdle();
                    }
                } else if (Screen.isHeld(3)) {
                    if (Enemies.tryPlace(targetIndex, 1, 0)) {
                        setIdle();
                    }
                } else if (Screen.isHeld(7)) {
                    if (Enemies.tryPlace(targetIndex, 0, 1)) {
                        setIdle();
                    }
                } else if (Screen.isHeld(9)) {
                    if (Enemies.tryPlace(targetIndex, 1, 1)) {
                        setIdle();
                    }
                } else if (Screen.isHeld(5)) { //tries to release the enemy
                    if (Enemies.tryDrop(targetIndex)) {
                        setIdle();
                    } else {
                        Enemies.tryRelease(targetIndex);
                    }
                }
                // Runs after the key checks even if one of them already freed the player, so the
                // timer still counts down in that update.
                if (caught) { //a carried enemy is let go after a while
                    deathTimer--;
                    if (deathTimer == 0) {
                        Enemies.startReturn(targetIndex);
                        setCaught();
                    }
                }
                break;
        }
        // Switches on the state left by the first switch, so a state set above is stepped in the
        // same update.
        switch (state) {
            case FALLING:
                // Gravity adds 5 fixed units of speed per update; clamping to targetY before
                // landing keeps the rest height exact.
                fallSpeed += 5;
                y += fallSpeed;
                if (y >= targetY) {
                    y = targetY;
                    loadPhase();
                    setLanded();
                }
                break;
            case RETURNING:
            case CATCHING:
                // Both states wait out waitTimer; until it reaches 0 they fall through to the
                // animation step below.
                if (waitTimer == 0) {
                    if (state == RETURNING) {
                        state = SINKING;
                    } else {
                        setIdle();
                    }
                    break;
                }
                waitTimer--;
            case WAITING:
            case CHASING:
            case REACHED:
            case GETSET:
            case PLACED:
                // stepDelay runs from stepDelayReset down to 0 before stepCounter steps, so a
                // reset of 6 makes a step take 7 updates; stepCounter wraps from -1 back to
                // stepSpeed.
                if (stepDelay != 0) { //updates the animation
                    stepDelay--;
                } else {
                    stepDelay = stepDelayReset;
                    stepCounter--;
                    if (stepCounter < 0) {
                        stepCounter = stepSpeed;
                    }
                }
                break;
            case SINKING: //falls off the bottom of the screen
                fallSpeed += 3;
                y += fallSpeed;
                // Becomes IDLE once the top edge passes the bottom of the screen.
                if (y >= Screen.height<<6) {
                    state = IDLE;
                }
                break;
            case LAUNCHED: //flies off the top of the screen
                fallSpeed -= 5;
                y += fallSpeed;
                // Becomes IDLE once the 48-pixel sprite is fully above the top.
                if (y <= -48<<6) {
                    state = IDLE;
                }
                break;
        }
    }
    /**
     * Legs are drawn only for walking, falling and launched states; riding and exit states draw
     * just the whole-player frame, and IDLE or unknown states draw nothing.
     */
    public final static void draw() {
        int realX = x>>6, realY = y>>6;
        switch (state) {
        case WAITING:
        case CHASING:
        case FALLING:
        case GETSET:
        case LAUNCHED:
            int legFrame;
            // Step 3 shows leg frame 1, so the 3, 2, 1, 0 count plays as 1, 2, 1, 0.
            if (stepCounter == 3) {
                legFrame = 1;
            } else {
                legFrame = stepCounter;
            }
            Screen.drawFrame(realX+frameOffsets[0][legFrame], realY+48-5, 8, 8);
            Screen.drawFrame(realX+frameOffsets[1][legFrame], realY+48-5, 8, 8);
            break;
        case REACHED:
        case RETURNING:
        case SINKING:
        case CATCHING:
            break;
        // Falls through into default and returns, so PLACED never reaches the whole-player
        // drawFrame.
        case PLACED:
            Screen.drawFrameColored(realX, realY+Screen.offsetY, 48, 48, 0xffffff);
        default:
            return;
        }
        Screen.drawFrame(realX, realY, 48, 48); //whole player
    }
    public final static void drawSprites() {
        // sprX picks the sprite strip for the state: 0 for walking, 240 for riding, 144 for the
        // catch and exit poses, each made of 48-pixel frames.
        boolean leg = false;
        int sprX = 0;
        switch (state) {
        case WAITING:
        case CHASING:
        case FALLING:
        case GETSET:
        case LAUNCHED:
            leg = true;
            break;
        case REACHED:
            sprX = 240;
            break;
        case SINKING:
        case CATCHING:
        case RETURNING:
            sprX = 144;
            break;
        }
        int realX = x>>6, realY = y>>6;
        int curFrame;
        if (stepCounter == 3) { //frame 3 reuses frame 1
            curFrame = 1;
        } else {
            curFrame = stepCounter;
        }
        if (leg) {
            // One random leg sprite per call, spaced 8 pixels apart in the sheet, shared by both
            // legs.
            int rnd = Screen.random(0, 5);
            Screen.drawSpriteAlpha(Screen.sprites, realX+frameOffsets[0][curFrame], realY+48-5, 8, 8, 115+(rnd<<3), 28);
            Screen.drawSpriteAlpha(Screen.sprites, realX+frameOffsets[1][curFrame], realY+48-5, 8, 8, 115+(rnd<<3), 28);
        }
        // PLACED is drawn opaque and shifted by Screen.offsetY; every other state uses the alpha
        // blit at the raw position.
        if (state == PLACED) {
            Screen.drawSprite(Screen.sprites, realX, realY+Screen.offsetY, 48, 48, sprX+(curFrame*48), 100);
        } else {
            Screen.drawSpriteAlpha(Screen.sprites, realX, realY, 48, 48, sprX+(curFrame*48), 100);
        }
    }
    public final static void drawHint() {
        if (state == REACHED) {
            // A random row, 16 pixels apart, is chosen on every call, so the hint flickers.
            Screen.drawSpriteAlpha(Screen.sprites, (x>>6)+3, (y>>6)+32, 40, 16, 319, 32+(Screen.random(0, 2)<<4));
        }
    }
    public final static void reset() {
        screenCenterX = Screen.width/2;
        bannerPhase = 0;
    }
    /**
     * Lane -1 means no banner; otherwise pageIndex starts at the lane's first page and phase 1
     * builds it on the next updateBanner.
     */
    private final static void loadPhase() { //picks the banner pages for the current lane
        if (Enemies.lane == -1) {
            bannerPhase = 0;
            return;
        }
        pageIndex = pageBounds[Enemies.lane][0];
        pageLimit = pageBounds[Enemies.lane][1];
        bannerPhase = 1;
    }
    public final static void finishBanner() {
        // Cuts short the current page while it is growing, triggering or being viewed; phase 5
        // then moves to the next page or closes.
        if (bannerPhase == 3 || bannerPhase == 2 || bannerPhase == 4) {
            bannerPhase = 5;
        }
    }
    public final static boolean isBannerIdle() {
        if (bannerPhase == 0) {
            return true;
        }
        return false;
    }
    public final static void updateBanner() {
        switch (bannerPhase) {
            case 1: //create new banner
                // Starts as a zero-size box centred on screenCenterX, 30 pixels above the player.
                bannerX = screenCenterX;
                bannerY = (y>>6)-30;
                bannerWidth = 0;
                bannerHeight = 0;
                bannerTimer = 0;
                bannerPhase = 2;
                return;
            case 2: //animate banner
                // Width grows by 4 while x moves 2 left, keeping the centre fixed; 120 and 32 are
                // multiples of 4, so the equality check below is always met. Width takes 30
                // updates and height 8, leaving bannerX at screenCenterX-60.
                if (bannerWidth < 120) {
                    bannerX -= 2;
                    bannerWidth += 4;
                }
                if (bannerHeight < 32) {
                    bannerY -= 2;
                    bannerHeight += 4;
                }
                if (bannerWidth == 120 && bannerHeight == 32) {
                    bannerPhase = 4;
                    return;
                }
                break;
            case 3: //viewing banner
                if (bannerTimer == 0) {
                    bannerPhase = 5;
                    return; //move on to close banner
                }
                bannerTimer--;
                return;
            case 4: //trigger viewing
                // The page is viewed for 125 updates, counted down in phase 3.
                bannerTimer = 125;
                bannerPhase = 3;
                return; //move on to view banner
            case 5: //next page or hide
                // For lane 0 with pages 0 to 2, pageIndex reaches 3 after page 2, exceeds
                // pageLimit and closes the banner.
                pageIndex++;
                if (pageIndex > pageLimit) {
                    bannerPhase = 0;
                    return; //free banner
                }
                bannerPhase = 1;
                return;
            case 6: //instant hide
                bannerPhase = 0;
                break;
        }
    }
    public final static void drawBanner() {
        // Phases 5 and 6 draw a frame over the banner's full-size area, 130 by 45 from
        // screenCenterX-60.
        if (bannerPhase == 5 || bannerPhase == 6) { //hiding the banner
            Screen.drawFrame(screenCenterX-60, bannerY, 130, 45);
        }
    }
    /**
     * Four 4x4 corner sprites enclose a white body with 1-pixel black edges and 3-pixel white
     * bands; the body spans bannerWidth plus 8 pixels across.
     */
    private final static void drawBannerFrame() {
        Screen.drawSpriteAlpha(Screen.sprites, bannerX, bannerY, 4, 4, 101, 28);
        Screen.fillRect(bannerX+4, bannerY, bannerWidth, 1, 0); //top black border
        Screen.fillRect(bannerX+4, bannerY+1, bannerWidth, 3, 0xffffff); //top white border
        Screen.drawSpriteAlpha(Screen.sprites, bannerX+4+bannerWidth, bannerY, 4, 4, 105, 28);
        Screen.fillRect(bannerX, bannerY+4, 1, bannerHeight, 0); //left black border
        Screen.fillRect(bannerX+1, bannerY+4, 6+bannerWidth, bannerHeight, 0xffffff); //banner
        Screen.fillRect(bannerX+4+bannerWidth+3, bannerY+4, 1, bannerHeight, 0); //right black border
        Screen.drawSpriteAlpha(Screen.sprites, bannerX, bannerY+4+bannerHeight, 4, 4, 101, 32);
        Screen.fillRect(bannerX+4, bannerY+4+bannerHeight, bannerWidth, 3, 0xffffff); //bottom white border
        Screen.fillRect(bannerX+4, bannerY+4+bannerHeight+3, bannerWidth, 1, 0); //bottom black border
        Screen.drawSpriteAlpha(Screen.sprites, bannerX+4+bannerWidth, bannerY+4+bannerHeight, 4, 4, 105, 32);
    }
    public final static void drawBannerText() {
        switch (bannerPhase) {
            case 2:
                drawBannerFrame();
                break;
            case 4:
                drawBannerFrame();
                int offsetY = bannerY+3;
                // Each page owns three consecutive text ids, so page 1 uses 68 to 70.
                int textID = 65+(pageIndex*3);
                for (int i = 0; i < 3; i++) {
                    // A line reported done is skipped, and the next line moves down 5 pixels
                    // instead of 10, which keeps the remaining lines together.
                    if (Screen.isTextDone(textID)) {
                        offsetY -= 5;
                    } else {
                        // Centres each line on bannerX+63, which is screenCenterX+3 once the
                        // banner is full width.
                        Screen.drawText(textID, bannerX+63-(Screen.textWidth(textID, -1)/2), offsetY+1+Screen.offsetY, -1);
                    }
                    offsetY += 10;
                    textID += 1;
                }
                Screen.drawSpriteAlpha(Screen.sprites, screenCenterX-18+35, bannerY+39, 6, 6, 109, 28); //arrow
                break;
        }
    }
}
