/*
 * Forwards menu, update, paint, key and action calls to an optional MoreGamesMenu created by class
 * name. The enabled flag takes the plugin's handleAction result and is cleared by clearEnabled or
 * by an unhandled key 13.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PluginBridge {
   /**
    * The plugin is created by reflection, so every call checks it for null. When MoreGamesMenu is not
    * present, every method does nothing.
    */
   private static MoreGamesMenu plugin = null;
   private static boolean enabled = false;

   public static boolean isEnabled() {
      return plugin != null?enabled:false;
   }

   public static void clearEnabled() {
      enabled = false;
   }

   public static void loadPlugin() {
      try {
         // Any Throwable from lookup, instantiation or initialize is swallowed. If initialize
         // fails, plugin stays set.
         if((plugin = (MoreGamesMenu)Class.forName("unnamed.MoreGamesMenu").newInstance()) == null) {
            return;
         }

         plugin.initialize();
      } catch (Throwable t) {
         return;
      }
   }

   public static void addMenuItem(Menu menu) {
      if(plugin != null) {
         plugin.addMenuItem(menu);
      }

   }

   public static void handleAction(int action, int arg) {
      if(plugin != null) {
         // arg is not passed on to the plugin.
         enabled = plugin.handleAction(action);
      }

   }

   public static void updatePlugin() {
      if(plugin != null) {
         plugin.update();
      }

   }

   public static void loadSelected() {
      if(plugin != null) {
         plugin.loadSelected();
      }

   }

   public static void paintPlugin(Graphics g) {
      if(plugin != null) {
         plugin.paint(g);
      }

   }

   public static boolean handleKey(int key, boolean repeat) {
      if(plugin == null) {
         return false;
      } else {
         boolean handled = false;
         // When the plugin leaves key 13 unhandled while enabled is set, the bridge consumes the
         // key and clears enabled.
         if(!(handled = plugin.handleKey(key)) && plugin != null && key == 13 && enabled) {
            handled = true;
            enabled = false;
         }

         return handled;
      }
   }

   public static boolean handleKeyRelease(int key) {
      return false;
   }
}
