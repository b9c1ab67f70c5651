/**
 * Keeps up to four enemies in parallel per-slot arrays, with fixed-point positions (6 fractional
 * bits) and a byte state for each slot. trySpawn fills the first free slot, and update moves every
 * slot through waiting, rising and falling under gravity, being ridden, easing to a placement
 * point and finally playing a sound, while draw, drawAll and drawActive render them. The player
 * works through slot indices: findReady offers a target, the start and try methods act on the
 * ridden slot, and update calls Player.setIdle when a target is lost. setupLevel must run first on
 * each level to clear the slots and set gravity, spawnIndex, lane and the placement points.
 */
public final class Enemies {
    public final static int NORMAL = 0x0;
    public final static int FLYING = 0x1;
    public final static int CARRIED = 0x2;
    public final static int CATCH = 0x3;
    
    /**
     * Slot states; the values mirror the Player constants of the same names but apply only to
     * enemy slots.
     */
    private final static int IDLE = 0x0;
    private final static int WAITING = 0x1;
    private final static int CHASING = 0x2;
    private final static int REACHED = 0x3;
    private final static int FALLING = 0x4;
    private final static int GETSET = 0x5;
    private final static int RETURNING = 0x6;
    
    /**
     * Row chosen by spawnIndex, column chosen at random; codes 0 and 2 spawn normal, 1 flying, 3
     * carried, 8 and 9 catchable normal or flying, and 10 takes trySpawn's default branch.
     */
    private final static byte[][] spawnTable = {
    {0, 0, 0, 0, 0, 0, 0, 0}, //1
    {0, 0, 0, 0, 0, 0, 0, 1}, //2
    {0, 0, 0, 0, 0, 0, 1, 1}, //3
    {0, 0, 0, 0, 0, 2, 2, 2}, //4
    {0, 0, 0, 0, 2, 2, 3, 3}, //5
    {2, 2, 2, 2, 2, 3, 3, 3}, //6
    {0, 0, 0, 0, 0, 8, 8, 8}, //7
    {0, 0, 0, 0, 1, 8, 8, 8}, //8
    {1, 2, 2, 2, 9, 8, 8, 8}, //9
    {1, 3, 9, 8, 8, 8, 8, 10}, //10
    {0, 0, 8, 8, 8, 8, 10, 10}, //11
    {2, 2, 1, 10, 10, 10, 3, 3} //12
    };
    /**
     * Row is Screen.stage and column is the level type 0 to 15; each value is a spawnTable row.
     */
    private final static byte[][] spawnKinds = {
    {0,     0,  1,  1,  1,  3,  3,  4,  4,  6,  6,  7,  7,  9,  9,  10},
    {0,     1,  2,  3,  4,  5,  6,  7,  8,  9,  10, 11, 10, 11, 10, 11},
    {1,     2,  4,  5,  7,  8,  10, 11, 10, 11, 10, 11, 10, 11, 10, 11}
    };
    /**
     * Indexed by spawnIndex to give Enemies.lane, which Player.loadPhase turns into banner pages.
     */
    private final static byte[] laneMap = {
    0, 1, -1, -1, 2, -1, 3, -1,
    -1, -1, -1, -1, -1, -1, -1, -1
    }; //banner lane per spawn kind, -1 for none
    private static int gravity;
    /**
     * Placement targets indexed [xDir][yDir], each an x, y pair in pixels.
     */
    public static int[][][] placeTargets;
    public static int[] xPos;
    public static int[] yPos;
    private static int[] xSpeed;
    private static int[] ySpeed;
    /**
     * frame and frameTimer animate the slot, but once a placement is reached they are reused as
     * left/right and top/bottom flags for GETSET; counter times WAITING and FALLING.
     */
    private static byte[] frame, frameTimer, counter;
    private static byte[] variant;
    private static byte[] kind;
    private static byte[] state;
    private static byte spawnIndex;
    public static byte lane;
    public static boolean isNoisy;
    
    static {
        placeTargets = new int[2][2][2];
        xPos = new int[4];
        yPos = new int[4];
        xSpeed = new int[4];
        ySpeed = new int[4];
        frame = new byte[4];
        frameTimer = new byte[4];
        counter = new byte[4];
        variant = new byte[4];
        kind = new byte[4];
        state = new byte[4];
    }
    
    public final static void setupLevel(int levelID) {
        for (int i = 0; i < 4; i++) { //frees all slots
            state[i] = IDLE;
        }
        // Integer division; a height of 240 gives 266175/92160 = 2 fixed units of speed per
        // update.
        gravity = 266175/((6*Screen.height)<<6);
        int type;
        // Levels beyond 15 alternate between types 14 and 15 by parity.
        if (levelID < 16) {
            type = levelID;
        } else {
            type = 14+(levelID%2);
        }
        spawnIndex = spawnKinds[Screen.stage][type];
        lane = laneMap[spawnIndex];
        // When a level uses the same spawn row as the level before, lane is -1, so
        // Player.loadPhase shows no banner.
        if (type > 0 && spawnIndex == spawnKinds[Screen.stage][type-1]) {
            lane = -1; //check to see if previous level was the same
        }
        if (Screen.stage == 2) {
            lane = -1;
        }
        // Rows 2, 5, 8 and 11 mark the level noisy.
        if (spawnIndex%3 == 2) {
            isNoisy = true;
        } else {
            isNoisy = false;
        }
        // Points sit 6 pixels up and left of the sound positions, the same 6 added back when
        // placed enemies are drawn; yDir 0 uses floorY less 20, yDir 1 uses ceilY plus 1.
        placeTargets[0][0][0] = Sound.edges[0]-6;
        placeTargets[0][0][1] = Sound.floorY-20-6;
        placeTargets[0][1][0] = placeTargets[0][0][0];
        placeTargets[0][1][1] = (Sound.ceilY+1)-6;
        placeTargets[1][0][0] = Sound.edges[1]-6;
        placeTargets[1][0][1] = placeTargets[0][0][1];
        placeTargets[1][1][0] = placeTargets[1][0][0];
        placeTargets[1][1][1] = placeTargets[0][1][1];
    }
    
    public final static boolean isEmpty() {
        boolean result = true;
        for (int i = 0; i < 4; i++) {
            if (state[i] != IDLE) {
                result = false;
                // Setting i to 4 ends the loop at the first occupied slot.
                i = 4;
            }
        }
        return result;
    }
    
    public final static boolean isCarried(int index) {
        if (kind[index] == CARRIED) {
            return true;
        }
        return false;
    }
    
    public final static void startReturn(int index) {
        // Upward speed is cancelled so the enemy drops straight into its return fall.
        if (ySpeed[index] < 0) {
            ySpeed[index] = 0;
        }
        state[index] = RETURNING;
    }
    
    public final static void trySpawn() {
        int index = 0;
        boolean taken = true;
        // Takes the lowest free slot; with all four busy, nothing spawns.
        while (index < 4 && taken) { //finds a free slot
            if (state[index] == IDLE) {
                taken = false;
            } else {
                index++;
            }
        }
        if (taken) {
            return;
        }
        // The x speed is up to 64 fixed units, one pixel per update, and is negated on the right
        // half so every enemy drifts toward the centre.
        xPos[index] = Screen.random(40, Screen.width-40); //interval limits
        xSpeed[index] = Screen.random(0, 64);
        if (xPos[index] > (Screen.width>>1)) {
            xSpeed[index] = -xSpeed[index];
        }
        // Launched upward from 16 pixels above the bottom; gravity in update later turns it back
        // down.
        ySpeed[index] = -195;
        // Moves left by 20 pixels, half of the 40-pixel sprite, then converts to fixed point.
        xPos[index] = (xPos[index]-20)<<6;
        yPos[index] = (Screen.height-16)<<6;
        switch (spawnTable[spawnIndex][Screen.random(0, 7)]) {
            case 1: //flying enemy
                variant[index] = 4;
                kind[index] = FLYING;
                break;
            case 2:
            case 0:
                variant[index] = (byte)Screen.random(0, 3);
                kind[index] = NORMAL;
                break;
            case 3: //carried enemy
                kind[index] = CARRIED;
                break;
            case (0|8):
                variant[index] = (byte)Screen.random(0, 3);
                kind[index] = CATCH;
                break;
            case (1|8):
                variant[index] = 4;
                kind[index] = CATCH;
                break;
            default:
                break;
        }
        frame[index] = 0;
        frameTimer[index] = 10;
        // Keeps the slot in WAITING for 50 updates before it starts moving.
        counter[index] = 50;
        state[index] = WAITING;
    }
    
    public final static int findReady() {
        int result = -1;
        // Only chasing enemies above this line with x inside -20 to width-20 pixels qualify; the
        // smallest y wins, and ties go to the lower slot.
        int curY = (Screen.height-16)<<6;
        for (int index = 0; index < 4; index++) {
            if (state[index] == CHASING && yPos[index] < curY) {
                if (xPos[index] > -20<<6 && xPos[index] < (Screen.width-20)<<6) {
                    curY = yPos[index];
                    result = index;
                }
            }
        }
        return result;
    }
    
    public final static void startLeaving(int index) {
        frame[index] = 0;
        frameTimer[index] = 5;
        state[index] = REACHED;
        // A falling enemy keeps a quarter of its downward speed, for example 100 becomes 25;
        // upward speed is left unchanged.
        if (ySpeed[index] > 0) {
            ySpeed[index] >>= 2;
        }
    }
    
    public final static boolean tryPlace(int index, int xDir, int yDir) {
        // Only NORMAL and FLYING can be placed. The target goes into xSpeed and ySpeed in fixed
        // point, and FALLING reads it as a destination, not a velocity; counter starts at -1 so
        // the first FALLING update makes it 0.
        if (kind[index] < CARRIED) {
            Timer.start(5);
            xSpeed[index] = placeTargets[xDir][yDir][0]<<6;
            ySpeed[index] = placeTargets[xDir][yDir][1]<<6;
            counter[index] = -1;
            state[index] = FALLING;
            return true;
        }
        return false;
    }
    
    public final static boolean tryRelease(int index) {
        // Index -1 is rejected. The slot stays REACHED but becomes NORMAL or FLYING by its
        // variant, so a later tryPlace accepts it.
        if (index != -1 && state[index] == REACHED && kind[index] == CATCH) {
            if (variant[index] != 4) {
                kind[index] = NORMAL;
            } else {
                kind[index] = FLYING;
            }
            Timer.start(10);
            return true;
        }
        return false;
    }
    
    public final static boolean tryDrop(int index) {
        // Frees the slot at once; Player sets itself idle when this returns true.
        if (index != -1 && kind[index] == CARRIED) {
            Timer.start(10);
            state[index] = IDLE;
            return true;
        }
        return false;
    }
    
    public final static void update() {
        int deltaX, deltaY;
        for (int index = 0; index < 4; index++) {
            // The first switch moves the slot; the second animates it according to the state it
            // ended in.
            if (state[index] != IDLE) {
                switch (state[index]) {
                    case WAITING: //wait before entering
                        counter[index]--;
                        if (counter[index] == 0) {
                            state[index] = CHASING;
                        }
                        break;
                    case CHASING: //falling from the sky
                        ySpeed[index] += gravity;
                        yPos[index] += ySpeed[index];
                        xPos[index] += xSpeed[index];
                        // Beyond 32 pixels above the bottom, or past the side limits, the enemy
                        // can no longer be chased and a player chasing it is released; the slot is
                        // freed only when it is fully off screen.
                        if (yPos[index] > (Screen.height-32)<<6 || xPos[index] < -20<<6 || xPos[index] > (Screen.width-20)<<6) {
                            if (Player.getSelected() == index) {
                                Player.setIdle(); //free player to chase something else
                            }
                            if (yPos[index] > Screen.height<<6 || xPos[index] < -40<<6 || xPos[index] > Screen.width<<6) {
                                state[index] = IDLE;
                            }
                        } break; //CHASING
                    case REACHED: //jumping up
                        // Full gravity while rising and half while descending, so the fall after
                        // the jump is slower.
                        if (ySpeed[index] < 0) {
                            ySpeed[index] += gravity;
                        } else {
                            ySpeed[index] += gravity/2;
                        }
                        yPos[index] += ySpeed[index];
                        xPos[index] += xSpeed[index];
                        // Leaving the play area ends the ride: the player is freed and the enemy
                        // drops away.
                        if (yPos[index] > (Screen.height-32)<<6 || xPos[index] < -20<<6 || xPos[index] > (Screen.width-20)<<6) {
                            Player.setIdle();
                            startReturn(index);
                        } break; //REACHED
                    case FALLING: //moving to the placement spot
                        counter[index]++;
                        // Eases one eighth of the remaining distance per update with an arithmetic
                        // shift, and snaps when the Manhattan gap is under 64 units, one pixel.
                        deltaX = xSpeed[index]-xPos[index];
                        deltaY = ySpeed[index]-yPos[index];
                        xPos[index] += deltaX>>3;
                        yPos[index] += deltaY>>3;
                        if (deltaX < 0) {
                            deltaX = -deltaX;
                        }
                        if (deltaY < 0) {
                            deltaY = -deltaY;
                        }
                        if (deltaX+deltaY < 64) {
                            xPos[index] = xSpeed[index];
                            yPos[index] = ySpeed[index];
                            // Screen.width<<5 is half the width in fixed point, so frame 0 marks
                            // the left half and 1 the right; frameTimer marks the upper (0) or
                            // lower (1) side of Screen.centerY<<5.
                            if (xPos[index] < Screen.width<<5) {
                                frame[index] = 0;
                            } else {
                                frame[index] = 1;
                            }
                            if (yPos[index] < Screen.centerY<<5) {
                                frameTimer[index] = 0;
                            } else {
                                frameTimer[index] = 1;
                            }
                            state[index] = GETSET;
                        } break; //FALLING
                    case GETSET: //landing
                        // Waits update after update until that side's sound channel is ready, then
                        // plays the normal or alternate sound and frees the slot.
                        if (frame[index] == 0) {
                            if (Sound.isReady(0)) {
                                if (frameTimer[index] == 0) {
                                    Sound.play(0, kind[index], variant[index]);
                                } else {
                                    Sound.playAlt(0, kind[index], variant[index]);
                                }
                                state[index] = IDLE;
                            }
                        } else {
                            if (Sound.isReady(1)) {
                                if (frameTimer[index] == 0) {
                                    Sound.play(1, kind[index], variant[index]);
                                } else {
                                    Sound.playAlt(1, kind[index], variant[index]);
                                }
                                state[index] = IDLE;
                            }
                        } break; //GETSET
                    case RETURNING: //dropping off the screen
                        ySpeed[index] += gravity;
                        yPos[index] += ySpeed[index];
                        xPos[index] += xSpeed[index];
                        if (yPos[index] > Screen.height<<6 || xPos[index] < -40<<6 || xPos[index] > Screen.width<<6) {
                            state[index] = IDLE;
                        } break; //RETURNING
                }
                // GETSET and FALLING are left out, so the side flags stored in frame and
                // frameTimer stay as set.
                switch (state[index]) {
                    case WAITING:
                    case CHASING:
                    case RETURNING:
                        // Decrement then test, so the frame toggles every 10 updates.
                        frameTimer[index]--;
                        if (frameTimer[index] == 0) {
                            frameTimer[index] = 10;
                            if (frame[index] == 0) {
                                frame[index]++;
                            } else {
                                frame[index]--;
                            }
                        } break; //CHASING
                    case REACHED:
                        // Test then decrement, so from 5 the frame toggles on every sixth update.
                        if (frameTimer[index] == 0) {
                            frameTimer[index] = 5;
                            if (frame[index] == 0) {
                                frame[index]++;
                            } else {
                                frame[index]--;
                            }
                        } else {
                            frameTimer[index]--;
                        } break; //REACHED
                }
            }
        }
    }
    
    public final static void draw() {
        for (int index = 0; index < 4; index++) {
            switch (state[index]) {
                case FALLING:
                    // counter counts FALLING updates: for the first 12 the full 40x32 box is
                    // drawn, then a 29x22 box inset by 6 pixels.
                    if (counter[index] < 12) {
                        Screen.drawFrame(xPos[index]>>6, yPos[index]>>6, 40, 32);
                        break;
                    }
                    Screen.drawFrame((xPos[index]>>6)+6, (yPos[index]>>6)+6, 29, 22);
                    break;
                case WAITING:
                case CHASING:
                case REACHED:
                case RETURNING:
                    Screen.drawFrame(xPos[index]>>6, yPos[index]>>6, 40, 32);
                    break;
            }
        }
    }
    
    private final static void drawEnemy(int index) {
        if (kind[index] == NORMAL) {
            // Normal enemies choose a pair of 40-pixel frames by variant; other kinds use kind-1
            // as the pair on a second row, so CATCH frame 1 starts at x 200.
            Screen.drawSpriteAlpha(Screen.sprites, xPos[index]>>6, yPos[index]>>6, 40, 32, 40*(frame[index]+(variant[index]<<1)), 36);
        } else {
            Screen.drawSpriteAlpha(Screen.sprites, xPos[index]>>6, yPos[index]>>6, 40, 32, 40*(frame[index]+((kind[index]-1)<<1)), 68);
        }
    }
    public final static void drawAll() {
        // The slot the player is chasing or riding is left for drawActive.
        int skip = Player.getActiveIndex();
        for (int index = 0; index < 4; index++) {
            if (index != skip) {
                switch (state[index]) {
                    case WAITING:
                        drawEnemy(index);
                        break;
                    case CHASING:
                    case REACHED:
                    case RETURNING:
                        drawEnemy(index);
                        break;
                    case FALLING:
                        // Shows the character picture after 6 updates, and overlays a flash on the
                        // even counts 0 to 10, six flashes in all.
                        if (counter[index] < 6) {
                            drawEnemy(index);
                        } else {
                            Screen.drawCharacter(kind[index], variant[index], (xPos[index]>>6)+6, (yPos[index]>>6)+6);
                        }
                        if (counter[index] < 12 && (counter[index] & 0x1) == 0) {
                            Screen.drawSpriteAlpha(Screen.sprites, (xPos[index]>>6)+6, (yPos[index]>>6)+6, 28, 20, 139, 0);
                        }
                        break;
                    case GETSET:
                        Screen.drawCharacter(kind[index], variant[index], (xPos[index]>>6)+6, (yPos[index]>>6)+6);
                        break;
                }
            }
        }
    }
    public final static void drawActive() {
        // Draws only the chased or ridden enemy, so it can be layered apart from the other slots.
        int active = Player.getActiveIndex();
        if (active != -1) {
            switch (state[active]) {
                case WAITING:
                case CHASING:
                case REACHED:
                case GETSET:
                case RETURNING:
                    drawEnemy(active);
                    break;
            }
        }
    }
}
