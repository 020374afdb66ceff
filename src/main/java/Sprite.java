/**
 * Sprite class for game characters and objects
 */
public final class Sprite {
    // Position
    protected int x = -99999;
    /**
     * Sprites start far from any normal coordinate, so they stay clear of placed sprites until
     * setPosition is called.
     */
    protected int y = -99999;

    // Collision box
    protected int boxX = 0;
    protected int boxY = 0;
    protected int boxW = 0;
    protected int boxH = 0;

    protected int width = 0;
    protected int height = 0;

    protected int type;
    protected int frame;
    protected byte cooldown;
    protected byte lifetime;
    protected byte action;

    protected boolean facingRight;

    // Gameplay properties
    protected int health = 2;
    protected int attackTimer = 0;
    protected int owner = 0;
    protected int attackDelay = 0;
    protected int shotCount = 0;
    protected int fallStep = 0;
    protected int retreatTimer = 0;

    // State
    protected boolean triggered = false;
    protected boolean alerted = false;
    protected boolean airborne = false;
    protected int timer = 0;
    protected int variant;

    protected int jumpDir;
    protected int idleCounter = 0;
    protected boolean slowed = false;

    protected int[] particleX;
    protected int[] particleY;

    /**
     * Initialize sprite with type and properties
     * @param type Sprite type identifier
     * @param width Sprite width
     * @param height Sprite height
     * @param level Game level
     */
    public Sprite(int type, int width, int height, int level) {
        this.owner = level;
        this.type = type;
        this.width = width;
        this.height = height;
        this.frame = 0;
        this.cooldown = 0;
        this.lifetime = -1;
        this.action = 0;
        this.facingRight = false;
        this.jumpDir = -1;
        this.timer = 0;

        // Initialize collision box to the full sprite size
        boxX = 0;
        boxY = 0;
        // The box defaults to the whole sprite; setBounds replaces it with offsets relative to
        // x and y.
        boxW = width;
        boxH = height;

        switch (this.type) {
        // Types 40 to 44: attackDelay and health scale with level
        case 40:
            cooldown = 4;
            // The delay drops by one every eight levels: level 0 gives 4, level 8 gives 3, level 16
            // gives 2.
            attackDelay = 4 - (level >> 3);
            // Health grows by one every four levels: level 4 gives 9, level 8 gives 10.
            health = 8 + (level >> 2);
            break;
        case 41:
            cooldown = 2;
            attackDelay = 4 - (level >> 3);
            health = 10 + (level >> 1);
            break;
        case 42:
            cooldown = 6;
            attackDelay = 4 - (level >> 3);
            health = 12 + (level >> 1);
            break;
        case 43:
            cooldown = 15;
            attackDelay = 4 - (level >> 3);
            health = 8 + (level >> 1);
            break;
        case 44:
            cooldown = 4;
            attackDelay = 7 - (level >> 3);
            // Health grows by ten per level: level 2 gives 120.
            health = 100 + (level * 10);
            break;

        // Types 45 to 47: fixed attackDelay
        case 45:
            cooldown = 12;
            attackDelay = 5;
            // Health is 150 only at level 3 and 300 at every other level.
            health = 150 << (level == 3 ? 0 : 1);
            break;
        case 46:
            cooldown = 7;
            attackDelay = 3;
            // Health is 100 only at level 9 and 200 at every other level.
            health = 100<<(level == 9? 0 : 1);
            break;
        case 47:
            cooldown = 16;
            attackDelay = 3;
            health = 400;
            // Only type 47 sets variant here; other types keep the default of zero.
            variant = 0;
            break;
        default:
            break;
        }

        action = 0;
    }

    /**
     * Check collision with another sprite
     * @param other Other sprite to check collision with
     * @return true if sprites collide
     */
    protected final boolean collidesWith(Sprite other) {
        // Vertical bounds check
        if (other.y + other.boxY + other.boxH < this.y + this.boxY) return false;
        // The comparisons are strict, so boxes whose edges just touch still count as overlapping.
        if (other.y + other.boxY > this.y + this.boxY + this.boxH) return false;

        // Horizontal bounds check
        if (other.x + other.boxX + other.boxW < this.x + this.boxX) return false;
        if (other.x + other.boxX > this.x + this.boxX + this.boxW) return false;

        return true;
    }


    /**
     * Set sprite collision bounds
     * @param x X offset
     * @param y Y offset
     * @param w Width
     * @param h Height
     */
    protected final void setBounds(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
    }


    /**
     * Set sprite position
     * @param x X position
     * @param y Y position
     */
    protected final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
