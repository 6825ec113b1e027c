import javax.microedition.lcdui.Graphics;

/**
 * Represents an enemy in the game, which can either be hostile or not (i.e: partner)
 */
public class Enemy {

    /**
     * Shared by every enemy; setGame must run before any enemy is constructed or updated.
     */
    public static GameCanvas game;

    // animation constants
    public static final byte[][] upFrames = {{6, 7}, {6, 7}};
    public static final byte[][] downFrames = {{4, 5}, {4, 5}};
    public static final byte[][] leftFrames = {{0, 1}, {0, 1}};
    public static final byte[][] rightFrames = {{2, 3}, {2, 3}};
    /**
     * Type 0 dies through three frames and type 1 cycles two; the death timing in update depends
     * on these lengths.
     */
    public static final byte[][] deadFrames = {{8, 9, 10}, {8, 9}};

    /**
     * Pixel coordinates of the top-left corner; tiles are 16 px, so the tile index is pos / 16.
     */
    public int[] pos = new int[2];
    public byte frames[];
    public byte type;
    public byte state;
    public byte frameIndex;

    // animation variables ...
    public long stateTime;
    public long animTime;
    // 1 = up, 2 = left, 5 = right, 6 = down, -1 = none
    public int direction;
    /**
     * Pixels moved per update. Turns are only taken when pos is a multiple of 16, so speed must
     * divide 16 or the enemy never lines up with a tile again.
     */
    public byte speed = 1;
    public boolean scared = false;
    public boolean blink;

    public static void setGame(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    /**
     * t must be 0 or 1, since it indexes the two rows of every frame table. x and y are pixel
     * coordinates. A new enemy starts active with direction -1, so its first update only picks a
     * heading.
     */
    public Enemy(int x, int y, byte t) {
        pos[0] = x;
        pos[1] = y;
        type = t;
        state = 1;
        frameIndex = 0;
        frames = downFrames[t];
        direction = -1;
        if (type == 1) {
            // scared on spawn
            scared = true;
        }
        stateTime = System.currentTimeMillis();
        animTime = stateTime;
    }

    /**
     * Advances one tick: the scare timer first, then the state machine (0 spare, 1 active, 2
     * dead). ph and pv are compared with pos as pixel coordinates, and only by walkers (type 1).
     */
    public void update(int ph, int pv) {
        // take care of scare state
        if (scared) {
            // The scare lasts 1500 ms from stateTime. Until then blink flips on every update, so
            // its rate follows the update rate, not the clock. stateTime also times states 0 and
            // 2, so resetting it here restarts whichever of those timers is running.
            if (System.currentTimeMillis() - stateTime >= 1500) {
                // when the scare state ends, set the blink state
                blink = true;
                scared = false;
                stateTime = System.currentTimeMillis();
            } else {
                blink = !blink;
            }
        }
        switch (state) {
            case 0: // spare
                // ordinary animation
                if (System.currentTimeMillis() - stateTime >= 1000 / game.spareFrames.length) {
                    frameIndex++;
                    if (frameIndex >= game.spareFrames.length) {
                        // turn into enemy
                        GameCanvas.playSound(1, 1);
                        state = 1;
                        frameIndex = 0;
                        // Pixel position becomes a tile index by dividing by 16. The enemy's own
                        // tile is set to kind 1 before markAround runs on the same tile
                        // coordinates.
                        int tx = pos[0] / 16;
                        int ty = pos[1] / 16;
                        game.setTile((byte) 1, tx, ty);
                        game.markAround(tx, ty);
                    }
                    stateTime = System.currentTimeMillis();
                }
                break;
            case 1: // active
                // Only types 0 and 1 pick headings here; the move and animation step below run for
                // both.
                switch (type) {
                    case 0: // crawlers follow the walls
                        // change direction for the first time
                        switch (direction) {
                            // With no heading yet, the crawler picks one and does not move this
                            // update. If nothing matches it stays at -1 and tries again next
                            // update.
                            case -1: { // choose wisely
                                int x = pos[0] / 16;
                                int y = pos[1] / 16;
                                // First-pick order for crawlers is up, right, left, down. The
                                // sideways picks also need one of the two tiles around the corner
                                // to test as not open.
                                if (isOpen(x, y - 1) && !isOpen(x + 1, y)) {
                                    direction = 1;
                                } else if (isOpen(x + 1, y) && (!isOpen(x, y + 1) || !isOpen(x + 1, y + 1))) {
                                    direction = 5;
                                } else if (isOpen(x - 1, y) && (!isOpen(x, y - 1) || !isOpen(x - 1, y - 1))) {
                                    direction = 2;
                                } else if (isOpen(x, y + 1)) {
                                    direction = 6;
                                } else {
                                    direction = -1;
                                }
                                break;
                            }
                            case 1: // up
                                // Headings only change when the enemy sits exactly on the 16-pixel
                                // grid. This depends on speed dividing 16, so that repeated steps
                                // land on a multiple of 16 again; at speed 1 crossing a tile takes
                                // 16 updates.
                                if (pos[1] % 16 == 0) {
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // Keeps going up while the tile above tests as open and the
                                    // one to the right does not. Otherwise it turns, favouring the
                                    // clockwise turn (right), then left, with reversing last.
                                    if (!isOpen(x, y - 1) || isOpen(x + 1, y)) {
                                        if (isOpen(x + 1, y) && (!isOpen(x, y + 1) || !isOpen(x + 1, y + 1))) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x - 1, y) && (!isOpen(x, y - 1) || !isOpen(x - 1, y - 1))) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x, y + 1)) {
                                            // get down
                                            direction = 6;
                                        } else {
                                            // stay/not good to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 2: // left
                                if (pos[0] % 16 == 0) {
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // Keeps going left while the tile on the left tests as open
                                    // and the one above does not. Otherwise it tries up
                                    // (clockwise), then down, with reversing last.
                                    if (!isOpen(x - 1, y) || isOpen(x, y - 1)) {
                                        if (isOpen(x, y - 1) && (!isOpen(x + 1, y) || !isOpen(x + 1, y - 1))) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x, y + 1) && (!isOpen(x - 1, y) || !isOpen(x - 1, y + 1))) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x + 1, y)) {
                                            // get right
                                            direction = 5;
                                        } else {
                                            // stay/not good to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 5: // right
                                if (pos[0] % 16 == 0) {

                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // Keeps going right while the tile on the right tests as open
                                    // and the one below does not. Otherwise it tries down
                                    // (clockwise), then up, with reversing last.
                                    if (!isOpen(x + 1, y) || isOpen(x, y + 1)) {
                                        if (isOpen(x, y + 1) && (!isOpen(x - 1, y) || !isOpen(x - 1, y + 1))) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x, y - 1) && (!isOpen(x + 1, y) || !isOpen(x + 1, y - 1))) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x - 1, y)) {
                                            // go left
                                            direction = 2;
                                        } else {
                                            // stay/not good to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 6: // down
                                if (pos[1] % 16 == 0) {
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // Keeps going down while the tile below tests as open and the
                                    // one on the left does not. Otherwise it tries left
                                    // (clockwise), then right, with reversing last.
                                    if (!isOpen(x, y + 1) || isOpen(x - 1, y)) {
                                        if (isOpen(x - 1, y) && (!isOpen(x, y - 1) || !isOpen(x - 1, y - 1))) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x + 1, y) && (!isOpen(x, y + 1) || !isOpen(x + 1, y + 1))) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // go up
                                            direction = 1;
                                        } else {
                                            // stay/not good to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;

                        }
                        break;

                    case 1: // walkers tend to move towards the player
                        // change direction for the first time
                        boolean follow = true;
                        switch (direction) {
                            case -1: { // choose wisely
                                int x = pos[0] / 16;
                                int y = pos[1] / 16;
                                // First-pick order for walkers is up, down, left, right; the first
                                // neighbour that tests as open wins, and the enemy does not move
                                // this update.
                                if (isOpen(x, y - 1)) {
                                    direction = 1;
                                } else if (isOpen(x, y + 1)) {
                                    direction = 6;
                                } else if (isOpen(x - 1, y)) {
                                    direction = 2;
                                } else if (isOpen(x + 1, y)) {
                                    direction = 5;
                                } else {
                                    direction = -1;
                                }
                                break;
                            }
                            case 1: // up
                                // Walker heading up: dh picks which side to try first. For
                                // walkers, reversing is always the last choice before -1.
                                if (pos[1] % 16 == 0) {
                                    // aligned ...
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // dh and dv are pixel differences from pos to (ph, pv); a
                                    // positive dh means ph lies to the right. A zero dh falls to
                                    // the last, fixed-order branch, whose order is up, left,
                                    // right, down.
                                    int dh = ph - pos[0];
                                    // Coin flip between the player-seeking order and the fixed
                                    // order below. Math.abs(Integer.MIN_VALUE) stays negative, but
                                    // its remainder by 2 is still 0, so every nextInt value gives
                                    // a proper even/odd test.
                                    if (follow && Math.abs(game.random.nextInt()) % 2 == 0) {
                                        // In the seeking branch the walker keeps going up only if
                                        // pv is above and the tile above tests as open. Otherwise
                                        // it turns toward ph's side first, and a dh of 0 counts as
                                        // the left side here.
                                        int dv = pv - pos[1];
                                        // take smart decision to move towards player
                                        if (dv < 0 && isOpen(x, y - 1)) {
                                            // player above
                                            // keep going up
                                        } else if (dh > 0) {
                                            // player is right side
                                            if (isOpen(x + 1, y)) {
                                                // try right
                                                direction = 5;
                                            } else if (isOpen(x - 1, y)) {
                                                // try left
                                                direction = 2;
                                            } else if (isOpen(x, y - 1)) {
                                                // keep going up
                                            } else if (isOpen(x, y + 1)) {
                                                // safe here
                                                direction = 6;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        } else {
                                            // player is left side
                                            if (isOpen(x - 1, y)) {
                                                // try left
                                                direction = 2;
                                            } else if (isOpen(x + 1, y)) {
                                                // try right
                                                direction = 5;
                                            } else if (isOpen(x, y - 1)) {
                                                // keep going up
                                            } else if (isOpen(x, y + 1)) {
                                                // safe here
                                                direction = 6;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        }
                                    } else if (dh > 0) {
                                        // player is right side
                                        if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // keep going up
                                        } else if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x, y + 1)) {
                                            // safe here
                                            direction = 6;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else if (dh < 0) {
                                        // player is left side
                                        if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x, y - 1)) {
                                            // keep going up
                                        } else if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y + 1)) {
                                            // safe here
                                            direction = 6;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else {
                                        // random walk from here on ...
                                        if (isOpen(x, y - 1)) {
                                            // keep going up
                                        } else if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y + 1)) {
                                            direction = 6;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 2: // left
                                // Walker heading left: dv picks whether down or up is tried first.
                                // In the plain branches, keeping left ranks second, or first when
                                // dv is 0.
                                if (pos[0] % 16 == 0) {
                                    // aligned ...
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    // Only the seeking branch uses dh, to keep going left when ph
                                    // is to the left. A dv of 0 there counts as "up or level".
                                    int dv = pv - pos[1];
                                    if (follow && Math.abs(game.random.nextInt()) % 2 == 0) {
                                        int dh = ph - pos[0];
                                        // take smart decision to move towards player
                                        if (dh < 0 && isOpen(x - 1, y)) {
                                            // player is left side
                                            // keep going left
                                        } else if (dv > 0) {
                                            // player is down
                                            if (isOpen(x, y + 1)) {
                                                // try down
                                                direction = 6;
                                            } else if (isOpen(x, y - 1)) {
                                                // try up
                                                direction = 1;
                                            } else if (isOpen(x - 1, y)) {
                                                // keep going left
                                            } else if (isOpen(x + 1, y)) {
                                                // turn around
                                                direction = 5;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        } else {
                                            // player is up or level
                                            if (isOpen(x, y - 1)) {
                                                // try up
                                                direction = 1;
                                            } else if (isOpen(x, y + 1)) {
                                                // try down
                                                direction = 6;
                                            } else if (isOpen(x - 1, y)) {
                                                // keep going left
                                            } else if (isOpen(x + 1, y)) {
                                                // turn around
                                                direction = 5;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        }
                                    } else if (dv > 0) {
                                        // player is down
                                        if (isOpen(x, y + 1)) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x - 1, y)) {
                                            // keep going left
                                        } else if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x + 1, y)) {
                                            // turn around
                                            direction = 5;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else if (dv < 0) {
                                        // player is up
                                        if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x - 1, y)) {
                                            // keep going left
                                        } else if (isOpen(x, y + 1)) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x + 1, y)) {
                                            // turn around
                                            direction = 5;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else {
                                        // random walk from here on ...
                                        if (isOpen(x - 1, y)) {
                                            // keep going left
                                        } else if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x, y + 1)) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x + 1, y)) {
                                            // turn around
                                            direction = 5;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 5: // right
                                // Walker heading right: this mirrors the left case. dv orders the
                                // up and down turns, keeping right ranks second or first, and
                                // turning back left comes last.
                                if (pos[0] % 16 == 0) {
                                    // aligned ...
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    int dv = pv - pos[1];
                                    if (follow && Math.abs(game.random.nextInt()) % 2 == 0) {

                                        int dh = ph - pos[0];
                                        // take smart decision to move towards player
                                        if (dh > 0 && isOpen(x + 1, y)) {
                                            // player is right side
                                            // keep going right
                                        } else if (dv > 0) {
                                            // player is down
                                            if (isOpen(x, y + 1)) {
                                                // try down
                                                direction = 6;
                                            } else if (isOpen(x, y - 1)) {
                                                // try up
                                                direction = 1;
                                            } else if (isOpen(x + 1, y)) {
                                                // keep going right
                                            } else if (isOpen(x - 1, y)) {
                                                // turn around
                                                direction = 2;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        } else {
                                            // player is up or level
                                            if (isOpen(x, y - 1)) {
                                                // try up
                                                direction = 1;
                                            } else if (isOpen(x, y + 1)) {
                                                // try down
                                                direction = 6;
                                            } else if (isOpen(x + 1, y)) {
                                                // keep going right
                                            } else if (isOpen(x - 1, y)) {
                                                // turn around
                                                direction = 2;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        }
                                    } else if (dv > 0) {
                                        // player is down
                                        if (isOpen(x, y + 1)) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x + 1, y)) {
                                            // keep going right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x - 1, y)) {
                                            // turn around
                                            direction = 2;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else if (dv < 0) {
                                        // player is up
                                        if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x + 1, y)) {
                                            // keep going right
                                            direction = 5;
                                        } else if (isOpen(x, y + 1)) {
                                            // try down
                                            direction = 6;
                                        } else if (isOpen(x - 1, y)) {
                                            // turn around
                                            direction = 2;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else {
                                        // random walk from here on ...
                                        if (isOpen(x + 1, y)) {
                                            // keep going right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // try up
                                            direction = 1;
                                        } else if (isOpen(x, y + 1)) {
                                            // safe here
                                            direction = 6;
                                        } else if (isOpen(x - 1, y)) {
                                            // turn around
                                            direction = 2;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;
                            case 6: // down
                                // Walker heading down: this mirrors the up case. dh orders the
                                // sideways turns, and turning back up comes just before -1. In the
                                // seeking branch a dh of 0 counts as the left side.
                                if (pos[1] % 16 == 0) {
                                    // aligned ...
                                    int x = pos[0] / 16;
                                    int y = pos[1] / 16;
                                    int dh = ph - pos[0];
                                    if (follow && Math.abs(game.random.nextInt()) % 2 == 0) {
                                        int dv = pv - pos[1];
                                        // take smart decision to move towards player
                                        if (dv > 0 && isOpen(x, y + 1)) {
                                            // player is down
                                            // keep going down
                                        } else if (dh > 0) {
                                            // player is right side
                                            if (isOpen(x + 1, y)) {
                                                // try right
                                                direction = 5;
                                            } else if (isOpen(x - 1, y)) {
                                                // try left
                                                direction = 2;
                                            } else if (isOpen(x, y + 1)) {
                                                // keep going down
                                            } else if (isOpen(x, y - 1)) {
                                                // turn around
                                                direction = 1;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        } else {
                                            // player is left side
                                            if (isOpen(x - 1, y)) {
                                                // try left
                                                direction = 2;
                                            } else if (isOpen(x + 1, y)) {
                                                // try right
                                                direction = 5;
                                            } else if (isOpen(x, y + 1)) {
                                                // keep going down
                                            } else if (isOpen(x, y - 1)) {
                                                // turn around
                                                direction = 1;
                                            } else {
                                                // no way to go
                                                direction = -1;
                                            }
                                        }
                                    } else if (dh > 0) {
                                        // player is right side
                                        if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y + 1)) {
                                            // keep going down
                                        } else if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x, y - 1)) {
                                            // turn around
                                            direction = 1;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else if (dh < 0) {
                                        // player is left side
                                        if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x, y + 1)) {
                                            // keep going down
                                        } else if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // turn around
                                            direction = 1;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    } else {
                                        // random walk from here on ...
                                        if (isOpen(x, y + 1)) {
                                            // keep going down
                                        } else if (isOpen(x - 1, y)) {
                                            // try left
                                            direction = 2;
                                        } else if (isOpen(x + 1, y)) {
                                            // try right
                                            direction = 5;
                                        } else if (isOpen(x, y - 1)) {
                                            // turn around
                                            direction = 1;
                                        } else {
                                            // no way to go
                                            direction = -1;
                                        }
                                    }
                                }
                                break;

                        }
                        break;
                }
                // f starts as the current frames, so with direction -1 (or any unlisted value) pos
                // stays put while the current animation keeps cycling in place.
                byte f[] = frames;
                switch (direction) {
                    case 1: // up
                        pos[1] -= speed;
                        f = upFrames[type];
                        break;
                    case 5: // right
                        pos[0] += speed;
                        f = rightFrames[type];
                        break;
                    case 6: // down
                        pos[1] += speed;
                        f = downFrames[type];
                        break;
                    case 2: // left
                        pos[0] -= speed;
                        f = leftFrames[type];
                        break;
                }
                // This is a reference comparison: the per-direction rows are shared static arrays,
                // so a change of heading gives a different array and restarts at frame 0. Keeping
                // the same heading steps one frame every 200 ms and wraps at the row length.
                if (f != frames) {
                    frameIndex = 0;
                    frames = f;
                } else {
                    if (System.currentTimeMillis() - animTime >= 200) {
                        frameIndex++;
                        if (frameIndex >= frames.length) {
                            frameIndex = 0;
                        }
                        animTime = System.currentTimeMillis();
                    }
                }
                break;
            case 2: // dead ...
                // Type 1 lingers 3000 ms after kill, cycling its two dead frames every 200 ms. It
                // is then removed and game.partner is cleared.
                if (type == 1) // friends
                {
                    if (System.currentTimeMillis() - stateTime >= 3000) {
                        // end of partner
                        // allow for a new partner in case
                        game.enemies.removeElement(this);
                        game.partner = null;
                    } else {
                        // duck animation
                        if (System.currentTimeMillis() - animTime >= 200) {
                            frameIndex++;
                            if (frameIndex >= deadFrames[type].length) {
                                frameIndex = 0;
                            }
                            animTime = System.currentTimeMillis();
                        }
                    }
                } else //enemies
                {
                    // deadFrames.length is the number of type rows (2), not the frame count, so
                    // each dying frame of a hostile enemy lasts 1000 / 2 = 500 ms. Type 0 has
                    // three dead frames, so it is removed when frameIndex reaches 3, about 1.5 s
                    // after kill.
                    if (System.currentTimeMillis() - stateTime >= 1000 / deadFrames.length) {
                        frameIndex++;
                        // Removing from game.enemies inside update means a caller looping over
                        // that vector must allow the current element to disappear. frameIndex is
                        // left one past the last dead frame, so a removed enemy must not be drawn
                        // again.
                        if (frameIndex >= deadFrames[type].length) {
                            // end of life
                            game.enemies.removeElement(this);
                        }
                        stateTime = System.currentTimeMillis();
                    }
                }
                break;
        }
    }

    /**
     * Works from any state. Resetting stateTime starts the death timer, and frameIndex 0 keeps the
     * index inside deadFrames[type]. Each call plays the sound again.
     */
    public void kill() {
        state = 2;
        frames = deadFrames[type];
        frameIndex = 0;
        stateTime = System.currentTimeMillis();
        GameCanvas.playSound(4, 1);
    }

    /**
     * Only an active enemy (state 1) counts, and only while game.animState is 0. Both boxes are 16
     * px square, and the strict comparisons mean boxes that only share an edge do not touch: enemy
     * x 32 and player x 48 give 32 + 16 > 48, which is false.
     */
    public boolean touchesPlayer() {
        if (state == 1 && game.animState == 0) {
            {
                if (pos[1] < game.playerPos[1] + 16 && pos[1] + 16 > game.playerPos[1]
                        && pos[0] < game.playerPos[0] + 16 && pos[0] + 16 > game.playerPos[0]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first Conveyor in game.boulders whose (x, y) lies strictly within 16 px of pos on
     * both axes: offsets from -15 to 15 match, and exactly 16 does not. Only an active enemy
     * looks; otherwise, or when nothing is near, the result is null. Every element of game.boulders
     * must be a Conveyor or the cast throws.
     */
    public Conveyor findBlockAt() {
        if (state == 1) {
            // find block in surrounding
            int ytop = pos[1] - 16;
            int ybot = pos[1] + 16;
            int xleft = pos[0] - 16;
            int xright = pos[0] + 16;
            for (int i = 0; i < game.boulders.size(); i++) {
                Conveyor c = (Conveyor) game.boulders.elementAt(i);
                if (ytop < c.y && ybot > c.y && xleft < c.x && xright > c.x) {
                    // colliding with first conveyor found
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * Skips drawing when the 16×16 box lies wholly outside the view. frames holds indices into a
     * sprite array: type 1 always uses partnerFrames whatever its state, other types pick the
     * array by state, and any other state draws nothing.
     */
    public void draw(Graphics g) {
        int x = pos[0] + game.mapOffsetX;
        int y = pos[1] + game.mapOffsetY;
        if (x < game.viewWidth && x + 16 > 0 && y < game.viewHeight && y + 16 > 0) {
            if (type == 1) {
                // friends
                game.partnerFrames[frames[frameIndex]].draw(g, x, y);
            } else {
                if (state == 1) // normal
                {
                    game.enemyFrames[frames[frameIndex]].draw(g, x, y);
                } else if (state == 0) // for spare animation ...
                {
                    game.spareFrames[frames[frameIndex]].draw(g, x, y);
                } else if (state == 2) // dead
                {
                    game.enemyFrames[frames[frameIndex]].draw(g, x, y);
                }
            }
        }
    }

    /**
     * Whether an enemy may move into cell (x, y), given as tile indices. hasProperty is asked
     * first, and tileMap is read only when it says no and the cell lies inside the map: the
     * neighbour probes reach past an edge tile.
     */
    public boolean isOpen(int x, int y) {
        // cells with property 1 are open to enemies
        if (game.hasProperty((byte) 1, x, y)) {
            return true;
        }
        // so is the player's cell, marked with tile 26
        if (x >= 0 && y >= 0 && x < game.mapCols && y < game.mapRows && game.tileMap[x][y] == 26) {
            return true;
        }

        return false;
    }

}
