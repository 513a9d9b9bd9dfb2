/*
 * Tracks one placed sprite and steps through its animation using tables held in a shared
 * SpriteAnimation. attach must run first: it looks up the sprite's type slot and the action for
 * key, and caches that action's frame delay and frame count, which setSequence refreshes on each
 * change. update advances frameIndex from a tick counter, and paint and the two box getters read
 * the current frame through the same slot, action and frame index.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    SpriteAnimation tileset;
    private int tileIndex;
    private int frame;
    /**
     * One reused array of x, y, width and height; both box getters overwrite and return it, so a
     * caller must copy the values before the next call.
     */
    private int[] bounds;
    private int spare;
    private int cellCount;
    private int sequence;
    public int x;
    public int y;
    public byte state;
    public int stepCount;
    public int cycle;
    public int looping;
    public byte animType;
    public int frameDelay;
    public byte paused;
    public byte tick;
    public short speed;
    public int frameTotal;
    public byte frameIndex;
    public int key;
    public short type;
    public boolean flip;

    public Sprite(short spriteType) {
        this.type = spriteType;
        this.state = 0;
        this.stepCount = 0;
        this.cycle = 0;
        this.looping = 0;
        this.tick = 0;
        this.frameIndex = 0;
        this.animType = 0;
        this.frameDelay = 0;
        this.paused = 0;
        this.bounds = new int[4];
    }

    public void release() {
        this.tileset = null;
        this.bounds = null;
    }

    public void attach(SpriteAnimation tilesetRef) {
        this.tileset = tilesetRef;
        this.tileIndex = this.tileset.indexOfId(this.type);
        this.frame = this.tileset.findAction(this.tileIndex, this.key);
        this.speed = this.tileset.actionDelay[this.tileIndex][this.frame];
        this.frameTotal = this.tileset.actionFrameCount[this.tileIndex][this.frame];
    }

    public void setSequence(int seq) {
        this.key = seq;
        this.tick = 0;
        this.frameIndex = 0;
        this.frame = this.tileset.findAction(this.tileIndex, this.key);
        this.speed = this.tileset.actionDelay[this.tileIndex][this.frame];
        this.frameTotal = this.tileset.actionFrameCount[this.tileIndex][this.frame];
    }

    public int[] getCollisionBox() {
        bounds[0] = this.x + this.tileset.boxX[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[1] = this.y + this.tileset.boxY[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[2] = this.tileset.boxWidth[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[3] = this.tileset.boxHeight[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        // A frame with zero box width or height reports no box, as null.
        if (this.bounds[2]==0 || this.bounds[3]==0) {
            return null;
        }
        return this.bounds;
    }

    public int[] getHitBox() {
        // Same layout as getCollisionBox, but taken from the cell tables.
        this.bounds[0] = this.x + this.tileset.cellX[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[1] = this.y + this.tileset.cellY[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[2] = this.tileset.cellWidth[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        this.bounds[3] = this.tileset.cellHeight[this.tileIndex][this.tileset.actionFrames[this.tileIndex][this.frame][this.frameIndex]];
        if (this.bounds[2]==0 || this.bounds[3]==0) {
            return null;
        }
        return this.bounds;
    }

    public void paint(Graphics g, int viewX, int viewY) {
        // A negative animType hides the sprite; the position is shifted into view space by
        // subtracting the view origin.
        if(this.animType<0) return;
        this.tileset.drawFrame(g, this.x - viewX, this.y - viewY, this.tileIndex, this.frame, this.frameIndex);
    }

    public void update() {
        // animType 5 freezes the current frame.
        if(this.animType==5) return;
        tick++;
        // Frame index is ticks divided by speed: with speed 3 and 4 frames, ticks 1 to 2 show
        // frame 0, ticks 3 to 5 frame 1, and tick 12 reaches 4 and wraps to 0.
        this.frameIndex = (byte)(this.tick / this.speed);
        if(this.frameIndex>=this.frameTotal){
            this.tick=0;
            this.frameIndex=0;
            // A nonzero looping value is spent once: it is cleared and the sprite switches to
            // action key 5.
            if(this.looping!=0){
                this.looping=0;
                this.setSequence(5);
            }
        }
    }
}
