/*
 * Asks the platform to open a non-empty URL, ignoring exceptions, then sends command 4100 through
 * HG either way.
 */
package unnamed;

import game.HG;

public final class UrlOpener {
   public static void openUrl(String url) {
      if(url != null && url.length() > 0) {
         try {
            HG.instance.platformRequest(url);
         } catch (Exception e) {
         }
      }

      HG.handleCommand(4100, 0);
   }
}
