/*
 * Loads resources on its own thread for one load type, reporting progress as it goes. When done,
 * result holds the command that HG dispatches with arg once the thread has ended.
 */
package game;

import unnamed.GameState;
import unnamed.Gfx;
import unnamed.Menu;
import unnamed.PluginBridge;
import unnamed.SoundManager;
import unnamed.Strings;

final class ResourceLoader extends Thread {
   protected int type;
   protected int arg;
   /**
    * Command for HG to dispatch; -1 dispatches nothing.
    */
   protected int result;
   protected int progress = 0;

   protected ResourceLoader(int type, int arg, int result) {
      this.type = type;
      this.arg = arg;
      this.result = result;
   }

   public final void run() {
      try {
         switch(this.type) {
         // The first load reads strings and configs, then sets loaded before sound and plugin
         // setup.
         case 0:
            Strings.load();
            Gfx.loadConfig("/gt");
            Gfx.loadConfig("/c");
            Gfx.loadConfig("/f");
            HG.loaded = true;
            SoundManager.loadTable();
            SoundManager.initPlayer();
            PluginBridge.loadPlugin();
         }

         int sceneResult;
         // A scene switch that returns -1 keeps the constructor's result.
         if ((sceneResult = GameState.switchScene(this.type, this.arg)) != -1) {
            this.result = sceneResult;
         }

         Gfx.loadImages(true);
         SoundManager.updateSounds();
         Menu.loadStateData();
         switch(this.type) {
         case 2:
            // Type 2 also switches to scene 3 after images, sounds and menu data are loaded.
            GameState.switchScene(3, this.arg);
         }

         // The full bar stays up for 200 ms before loading finishes.
         this.progress = 100;
         HG.sleep(200L);
         GameState.finishLoading(this.type);
         Runtime.getRuntime().gc();
      } catch (Throwable ex) {
         // Any failure sets result to -1, so HG dispatches nothing.
         this.result = -1;
         return;
      }
   }
}
