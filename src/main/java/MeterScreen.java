/*
 * Draws and edits a ten-step volume meter held in the shared GameCanvas volume field. Callers take
 * a snapshot of the volume on entering, so cancelling restores it. Confirming applies the new
 * level to the music, turns music on only when volume is above zero, stores the level as record 1
 * and asks for the menu state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MeterScreen {

    GameCanvas game;
    private int barWidth;
    private int barStep;
    private int barX;
    private byte previousVolume;

    public MeterScreen(GameCanvas game) {
        this.game = game;
        this.barWidth=4;
        this.barStep=8;
        // Centres ten bars, each bar plus its 4-pixel gap, on a 176-pixel width: 10*8-2 is 78
        // pixels, so barX is (176-78)>>1 = 49.
        this.barX = (176 - ((barWidth+4) * 10 - 2)) >> 1;
    }

    public void snapshot() {
        previousVolume = game.volume;
    }

    /**
     * Always returns -1, since the meter has no per-frame logic.
     */
    public int update() {
        return -1;
    }


    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xB08D56);
        for (int i = 0; i < 10; i++) {
            // Bar i is (i+2)*barStep tall and stands on y 156, so bars grow from 16 to 88 pixels;
            // only the first volume bars are filled, but every bar gets its outline lines.
            if(i<game.volume) g.fillRect(barX+i*(barWidth+4), 156 - (i+2)*barStep, barWidth, (i+2)*barStep);
            g.drawLine(barX+i*(barWidth+4)+1, 157,
                barX+i*(barWidth+4)+barWidth+1, 157);
            g.drawLine(barX+i*(barWidth+4)+barWidth+1, 156 - (i+2)*barStep+2,
                barX+i*(barWidth+4)+barWidth+1, 157);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 208);
        g.drawString(GameConstants.SOFT_KEY_LABELS[1], 4, 204, Graphics.LEFT|Graphics.BOTTOM);
        g.drawString(GameConstants.SOFT_KEY_LABELS[2], 172, 204, Graphics.RIGHT|Graphics.BOTTOM);
    }

    public void handleKey() {
        switch (GameCanvas.keyAction) {
            case 4:
                if (game.volume > 0) {
                    game.volume--;
                }
                break;
            case 6:
                if (game.volume<10) {
                    game.volume++;
                }
                break;
            case 3:
                game.volume=previousVolume;
                game.requestedState = GameConstants.STATE_MENU;
                break;
            case -6:
                if (game.volume > 0) {
                    game.musicOn = true;
                }
                else{
                    game.musicOn=false;
                    game.musicState=0;
                }
                if (game.music != null) {
                    game.music.setVolume(game.volume);
                }
                byte[] data=new byte[1];
                data[0]=game.volume;
                game.saveStore.saveRecord(1, data);
                game.requestedState = GameConstants.STATE_MENU;
                break;
            default:
                break;
        }
    }
}
