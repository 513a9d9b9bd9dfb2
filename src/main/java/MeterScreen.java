import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MeterScreen {

    GameCanvas game;
    private int barWidth;
    private int barStep;
    private int barX;
    private byte lastCount;

    public MeterScreen(GameCanvas game) {
        this.game = game;
        this.barWidth=4;
        this.barStep=8;
        this.barX = (176 - ((barWidth+4) * 10 - 2)) >> 1;
    }

    public void snapshot() {
        lastCount = game.savedLevel;
    }

    public int getInterval() {
        return -1;
    }


    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xB08D56);
        for (int i = 0; i < 10; i++) {
            if(i<game.savedLevel) g.fillRect(barX+i*(barWidth+4), 156 - (i+2)*barStep, barWidth, (i+2)*barStep);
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
                if (game.savedLevel > 0) {
                    game.savedLevel--;
                }
                break;
            case 6:
                if (game.savedLevel<10) {
                    game.savedLevel++;
                }
                break;
            case 3:
                game.savedLevel=lastCount;
                game.requestedState = GameConstants.STATE_MENU;
                break;
            case -6:
                if (game.savedLevel > 0) {
                    game.hasSave = true;
                }
                else{
                    game.hasSave=false;
                    game.pendingScreen=0;
                }
                if (game.loadingScreen != null) {
                    game.loadingScreen.setVolume(game.savedLevel);
                }
                byte[] data=new byte[1];
                data[0]=game.savedLevel;
                game.saveStore.saveRecord(1, data);
                game.requestedState = GameConstants.STATE_MENU;
                break;
            default:
                break;
        }
    }
}
