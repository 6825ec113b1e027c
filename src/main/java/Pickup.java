/*
 * Collectible items that animate in place and are used up when the player's 16 px box overlaps
 * their own. update checks the overlap, applies the type's bonus to the shared game, plays a sound
 * and adds an Effect, then steps the frame every 200 ms. draw shifts map coordinates by the map
 * offset and skips items outside the view. The static game must be set before any Pickup is built,
 * because the constructor reads its clock.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bonus/score items in the game
 */
public class Pickup {

    public static GameCanvas game;

    public int x, y;
    public byte type;
    public PixelImage frames[];
    public int frameIndex, frameCount;
    public boolean active = true;
    public long animTime;

    public Pickup(int x, int y, byte type, PixelImage frames[]) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.frameCount = frames.length;
        this.frames = frames;
        frameIndex = 0;
        animTime = game.elapsedTime;
    }

    public void update() {
        // Strict bounds on 16 px boxes: with x = 32, a player at 47 overlaps and one at 48 does
        // not.
        if (x < game.playerPos[0] + 16 && x + 16 > game.playerPos[0]
                && y < game.playerPos[1] + 16 && y + 16 > game.playerPos[1]) {
            active = false;
            switch (type) {
                case 1: // hammer
                    game.hammerCount++;
                    break;
                case 2:
                    game.lives++;
                    game.dirty = true;
                    break;
            }
            GameCanvas.playSound(2, 1);
            game.effects.addElement(new Effect(x, y));
        }
        if (game.elapsedTime - animTime >= 200) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
            animTime = game.elapsedTime;
        }
    }

    public void draw(Graphics g, int sx, int sy) {
        int x = this.x + game.mapOffsetX;
        int y = this.y + game.mapOffsetY;
        if (x < game.viewWidth && x + 16 > 0 && y < game.viewHeight && y + 16 > 0) {
            frames[frameIndex].draw(g, x, y);
        }
    }
}
