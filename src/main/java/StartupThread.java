/**
 * Loads assets in the background: after a two-second pause it loads sprite sets, creates the menu
 * cursor and the game's loaded sprite, then clears sprites, printing any exception.
 */
final class StartupThread extends Thread {

    private final GameEngine game;
    
    StartupThread(GameEngine game) {
        this.game = game;
    }
    
    public final void run() {
        try {
            try {
                Thread.sleep(2000);
            }
            catch(Exception _ex) {}
            SpriteSet.load();
            MenuScreen.cursorSprite = new Sprite(26);
            this.game.loaded = new Sprite(12);
            Sprite.clearSprites();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}
