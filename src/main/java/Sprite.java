/**
 * Sprite class for game characters and objects
 */
public final class Sprite {
    // Position
    protected int posX = -99999;
    /**
     * Sprites start far from any normal coordinate, so they stay clear of placed sprites until
     * setPosition is called.
     */
    protected int posY = -99999;

    // Collision box
    protected int boxX = 0;
    protected int boxY = 0;
    protected int boxW = 0;
    protected int boxH = 0;

    protected int width = 0;
    protected int height = 0;

    protected int type;
    protected int flags;
    protected byte speed;
    protected byte direction;
    protected byte phase;

    protected boolean dead;

    // Gameplay properties
    protected int range = 2;
    protected int cooldown = 0;
    protected int level = 0;
    protected int damage = 0;
    protected int ammo = 0;
    protected int delay = 0;
    protected int timer = 0;

    // State
    protected boolean visible = false;
    protected boolean active = false;
    protected boolean hit = false;
    protected int frame = 0;
    protected int attackTimer;

    protected int targetIndex;
    protected int count = 0;
    protected boolean paused = false;

    protected int[] frames;
    protected int[] path;

    /**
     * Initialize sprite with type and properties
     * @param type Sprite type identifier
     * @param width Sprite width
     * @param height Sprite height
     * @param level Difficulty level
     */
    public Sprite(int type, int width, int height, int level) {
        this.level = level;
        this.type = type;
        this.width = width;
        this.height = height;
        this.flags = 0;
        this.speed = 0;
        this.direction = -1;
        this.phase = 0;
        this.dead = false;
        this.targetIndex = -1;
        this.frame = 0;

        // Initialize collision box to the full sprite size
        boxX = 0;
        boxY = 0;
        // The box defaults to the whole sprite; setBounds replaces it with offsets relative to
        // posX and posY.
        boxW = width;
        boxH = height;

        switch (this.type) {
        // Types 40 to 44: damage and range scale with level
        case 40:
            speed = 4;
            // Damage drops by one every eight levels: level 0 gives 4, level 8 gives 3, level 16
            // gives 2.
            damage = (byte) (4 - (level >> 3));
            // Range grows by one every four levels: level 4 gives 9, level 8 gives 10.
            range = 8 + (level >> 2);
            break;
        case 41:
            speed = 2;
            damage = (byte) (4 - (level >> 3));
            range = 10 + (level >> 1);
            break;
        case 42:
            speed = 6;
            damage = (byte) (4 - (level >> 3));
            range = 12 + (level >> 1);
            break;
        case 43:
            speed = 15;
            damage = (byte) (4 - (level >> 3));
            range = 8 + (level >> 1);
            break;
        case 44:
            speed = 4;
            damage = (byte) (7 - (level >> 3));
            // Range grows by ten per level: level 2 gives 120.
            range = 100 + (level * 10);
            break;

        // Types 45 to 47: fixed damage
        case 45:
            speed = 12;
            damage = 5;
            // Range is 150 only at level 3 and 300 at every other level.
            range = 150 << (level == 3 ? 0 : 1);
            break;
        case 46:
            speed = 7;
            damage = 3;
            // Range is 100 only at level 9 and 200 at every other level.
            range = 100<<(level == 9? 0 : 1);
            break;
        case 47:
            speed = 16;
            damage = 3;
            range = 400;
            // Only type 47 sets attackTimer here; other types keep the default of zero.
            attackTimer = 0;
            break;
        default:
            break;
        }

        phase = 0;
    }

    /**
     * Check collision with another sprite
     * @param other Other sprite to check collision with
     * @return true if sprites collide
     */
    protected final boolean overlaps(Sprite other) {
        // Vertical bounds check
        if (other.posY + other.boxY + other.boxH < this.posY + this.boxY) return false;
        // The comparisons are strict, so boxes whose edges just touch still count as overlapping.
        if (other.posY + other.boxY > this.posY + this.boxY + this.boxH) return false;

        // Horizontal bounds check
        if (other.posX + other.boxX + other.boxW < this.posX + this.boxX) return false;
        if (other.posX + other.boxX > this.posX + this.boxX + this.boxW) return false;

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
        posX = x;
        posY = y;
    }
}
