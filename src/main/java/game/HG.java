/*
 * Runs a MIDlet whose single background thread drives the game. Each pass of the loop reads keys,
 * picks a state number from whatever work is pending, updates that state and repaints, and each
 * pass takes at least 50 ms. Paint and key handlers called from the canvas switch on the same
 * static state. Pending work lives in shared statics and is chosen in a fixed priority: a message,
 * a running loader, a splash image, a progress dialog, the plugin, the screen stack, and finally
 * the game scene. Commands are integers that handleCommand routes by their top four bits.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;
import unnamed.Gfx;
import unnamed.IntroCanvas;
import unnamed.KeyInput;
import unnamed.MathUtil;
import unnamed.Menu;
import unnamed.PluginBridge;
import unnamed.RenderUtil;
import unnamed.SoundManager;
import unnamed.Strings;

public class HG extends MIDlet implements Runnable {
   /**
    * Set in startApp so the static handlers can reach platformRequest, notifyDestroyed and
    * destroyApp.
    */
   public static HG instance = null;
   /**
    * Grows by a fixed 30 on each frame that is not suspended, so it counts frames rather than wall
    * time.
    */
   public static int tick = 0;
   private static Canvas canvas;
   private static ResourceLoader loader;
   public static boolean running;
   private static boolean suspended;
   /**
    * Frame state chosen in run and read by paint and the key handlers. The value -1 forces a fresh
    * choice on the next frame, which is why most entry points assign it.
    */
   public static int state;
   private static int stage;
   private static Image splash;
   private static int splashTimer;
   private static int splashCommand;
   /**
    * 1 means a dialog command is waiting to run, -1 means it has run and the bars get one more
    * frame, and 0 means no dialog is active.
    */
   private static byte dialogStep = 0;
   private static int dialogCommand = -1;
   private static int dialogArg = -1;
   private static int barType = 0;
   private static int barValue = 0;
   private static int barMax = 0;
   /**
    * Screen stack that grows by one slot when full. top indexes the topmost entry and firstVisible
    * the lowest entry that gets painted; both are -1 when the stack is empty.
    */
   private static Menu[] screens = new Menu[2];
   private static byte firstVisible = -1;
   private static byte top = -1;
   public static boolean loaded;
   public static long cheatCode;
   private static String[] messageLines = null;
   private static int messageId = -1;
   /**
    * A blocking message cannot be replaced and is left only through the exit command 4100.
    */
   private static boolean messageBlocking = false;
   private static boolean messageDismissable = false;
   /**
    * Option bytes, at least nine of them once loaded. optionsBackup holds the snapshot that a
    * cancel copies back.
    */
   private static byte[] options = null;
   private static byte[] optionsBackup = null;
   private IntroCanvas screen;
   public static boolean skipSplash;
   private long frameStart;
   /**
    * While set, the loop only latches keys and repaints, and paint shows the paused view.
    */
   public static boolean interrupted = false;
   public static long interruptTime = 0L;
   public static long interruptElapsed = 0L;
   private static Image logoImage = null;

   // Reads the options from record store 0 on first use, falling back to the defaults.
   public static byte getOption(int index) {
      if (options == null) {
         if (MathUtil.hasRecord(0)) {
            try {
               DataInputStream input = MathUtil.openInput(0);
               byte length = input.readByte();
               // Example: a stored length of 5 gives a 9-byte array with the first five bytes read
               // and the rest zero, so indexes up to 8 stay valid.
               options = new byte[length < 9 ? 9 : length];
               input.read(options, 0, length);
            } catch (Throwable ex) {
               // Any read failure drops the partly filled array so that the defaults below are
               // used instead.
               options = null;
            }
         }

         if (options == null) {
            options = RenderUtil.createDefaultBuffer();
         }
      }

      return options[index];
   }

   public static void setOption(int index, int value) {
      // Loading first means the write lands in the stored or default array rather than in a null
      // one.
      if (options == null) {
         getOption(index);
      }

      options[index] = (byte)value;
   }

   /**
    * Takes the snapshot that cancel command 4099 copies back; save command 4098 discards it.
    */
   public static void backupOptions() {
      if (optionsBackup == null) {
         optionsBackup = new byte[9];
      }

      System.arraycopy(options, 0, optionsBackup, 0, options.length);
   }

   public HG() {
      this.frameStart = 0L;
   }

   protected void startApp() {
      instance = this;
      // The guard stops a second startApp call, such as one after a pause, from resetting a game
      // that is already running.
      if (!running) {
         running = true;
         loaded = false;
         tick = 0;
         canvas = null;
         loader = null;
         suspended = false;
         state = -1;
         stage = -1;
         splash = null;
         splashTimer = 0;
         splashCommand = -1;
         dialogStep = 0;
         dialogCommand = -1;
         barType = 0;
         barValue = 0;
         barMax = 0;
         screens = new Menu[2];
         firstVisible = -1;
         top = -1;
         cheatCode = 0L;

         try {
            // The game canvas is created by class name, and its size seeds the view size; if
            // creation fails the app is destroyed.
            canvas = (Canvas)Class.forName("unnamed.GameCanvas").newInstance();
            Gfx.viewHeight = canvas.getHeight();
            Gfx.viewWidth = canvas.getWidth();
         } catch (Exception ex) {
            this.destroyApp(true);
         }

         this.screen = new IntroCanvas(this);
         Display.getDisplay(this).setCurrent(this.screen);
         // State 11 keeps the intro canvas current until IntroCanvas.done is set, after which run
         // switches to the game canvas and starts the first load.
         state = 11;
         (new Thread(this)).start();
      }

   }

   public void destroyApp(boolean unconditional) {
      running = false;
      this.notifyDestroyed();
   }

   public void pauseApp() {
   }

   /**
    * Does nothing until the type 0 load has set loaded. Suspending stops all sounds and, outside a
    * game, forces a fresh state choice. Only the change from running to suspended opens screen 11,
    * and only when the game scene was showing.
    */
   public static void setSuspended(boolean suspend) {
      if (loaded) {
         if (suspend) {
            if (!GameState.inGame) {
               state = -1;
            }

            SoundManager.stopAll();
         }

         if (!suspended && suspend) {
            if (state == 0) {
               openScreen(11, -1, true);
            }

            suspended = true;
         } else if (suspended && !suspend) {
            suspended = false;
         }

      }
   }

   public static int getStage() {
      return stage;
   }

   public static final void showScreen(int id) {
      openScreen(id, -1, true);
   }

   /**
    * When a screen is already on the stack, the top screen changes to the new id in place; only an
    * empty stack gets a new Menu. The flag is not read.
    */
   private static void openScreen(int id, int arg, boolean flag) {
      if (top != -1) {
         screens[top].changeState(id, arg, true);
         KeyInput.latchKeys();
      } else {
         Menu menu = new Menu(id);
         push(menu);
      }

   }

   public static final void push(Menu menu) {
      // Example: with the initial two slots and top at 1, the array grows to three slots before
      // top becomes 2.
      if (top + 1 == screens.length) {
         Menu[] grown = new Menu[screens.length + 1];
         System.arraycopy(screens, 0, grown, 0, screens.length);
         screens = grown;
      }

      screens[++top] = menu;

      // Walk down to the lowest screen that still has to be drawn.
      for(firstVisible = top; !screens[firstVisible].visible && firstVisible > 0; --firstVisible) {
      }

      // Layout happens after the screen is on the stack, and the state reset makes the next frame
      // pick the state again.
      menu.layout();
      KeyInput.latchKeys();
      state = -1;
   }

   private static boolean hasScreen() {
      return top > -1;
   }

   public static final Menu currentScreen() {
      return top > -1 ? screens[top] : null;
   }

   public static final void popScreen() {
      if (top > -1) {
         screens[top] = null;
         --top;
      }

      // firstVisible > 0 is tested before the array is indexed, so when the last screen is popped
      // both indexes become -1 and slot -1 is never read.
      for(firstVisible = top; firstVisible > 0 && !screens[firstVisible].visible; --firstVisible) {
      }

      if (top > -1) {
         screens[top].relayout();
      }

      KeyInput.latchKeys();
      state = -1;
   }

   private static void startLoading(int type, int arg, int unused) {
      // Type 0 is the first load after the intro. It also shows the splash image, marks stage 2
      // and arms a 3000 ms timer. If the image is missing, the load still goes ahead with no
      // splash.
      if (type == 0) {
         try {
            splash = Image.createImage("/s0.png");
            stage = 2;
            splashTimer = 3000;
         } catch (Exception ex) {
         }
      }

      SoundManager.stopAll();
      // A result of -1 dispatches nothing unless GameState.switchScene returns a command inside
      // the loader thread.
      loader = new ResourceLoader(type, arg, -1);
      loader.start();
      state = -1;
   }

   public static void setLoadProgress(int progress) {
      if (loader != null) {
         loader.progress = progress;
         // Yielding lets the game loop thread run and repaint the loading bar with the new value.
         Thread.yield();
      }

   }

   // The top four bits of a command select its group, the low twelve bits its id.
   public static void handleCommand(int command, int arg) {
      // -1 is the empty command, carried by failed loads and by unset dialog and splash commands.
      if (command != -1) {
         // Example: 8194 is 0x2002, so the group is 8192 and the id is 2, which starts a type 2
         // load with arg.
         int group = command & '\uf000';
         int id = command & 4095;

         try {
            switch(group) {
               case 4096:
                  // Inside group 4096 the full command is matched, not the id.
                  switch(command) {
                     case 4098:
                        // Save keeps the edited values by dropping the backup. The record is
                        // written as the length byte 9 followed by the first nine option bytes,
                        // the layout getOption reads back. A failed write is ignored and the
                        // screen still leaves its state.
                        optionsBackup = null;
                        SoundManager.refreshVolume();
                        getOption(7);

                        try {
                           DataOutputStream output = MathUtil.openOutput(0);
                           output.write(9);
                           output.write(options, 0, 9);
                           MathUtil.closeStore();
                        } catch (Throwable ex) {
                        }

                        currentScreen().popState();
                        return;
                     case 4099:
                        // Cancel restores the snapshot taken by backupOptions and stops sounds
                        // when the restored option 4 is zero or less.
                        System.arraycopy(optionsBackup, 0, options, 0, optionsBackup.length);
                        optionsBackup = null;
                        SoundManager.refreshVolume();
                        if (getOption(4) <= 0) {
                           SoundManager.stopAll();
                        }

                        getOption(7);
                        currentScreen().popState();
                        return;
                     case 4100:
                        // Exit: run never replaces state 12, and with top at -1 no screen takes
                        // keys, so only key codes 12 and 13 act from here.
                        state = 12;
                        top = -1;
                        return;
                     case 4101:
                        if (top != -1) {
                           screens[top].popState();
                        }

                        return;
                     case 6145:
                        // Clearing the splash stops run from picking state 8; the main menu opens
                        // next.
                        splash = null;
                        GameState.openMainMenu();
                        break;
                     default:
                        break;
                  }

                  return;
               case 8192:
                  startLoading(id, arg, -1);
                  return;
               case 12288:
                  // Records the new stage and empties the whole screen stack, nulling every slot.
                  stage = id;
                  int index = screens.length;

                  while(--index >= 0) {
                     screens[index] = null;
                  }

                  firstVisible = -1;
                  top = -1;
                  state = -1;
                  return;
               case 16384:
                  openScreen(id, arg, true);
                  return;
               case 20480:
                  // Unlike group 16384, this always pushes a new screen, even when one is already
                  // on top.
                  Menu menu = new Menu();
                  menu.setStateWithArg(id, arg);
                  push(menu);
                  return;
               case 24576:
                  PluginBridge.handleAction(id, arg);
                  return;
               default:
                  // For other groups, a top screen in mode 3 is popped first and the command then
                  // goes to RenderUtil.handleOption. The game receives the command in every case,
                  // with or without screens.
                  if (hasScreen()) {
                     if (currentScreen().mode == 3) {
                        popScreen();
                     }

                     RenderUtil.handleOption(command);
                  }

                  GameState.handleGameEvent(command, arg);
                  break;
            }

            return;
         } catch (Throwable ex) {
            // An exception from any handler is swallowed here, so it never reaches the caller,
            // such as the game loop.
            return;
         }
      }
   }

   /**
    * Routes a key press by the current frame state and returns whether it was used; exceptions
    * from the handlers are swallowed.
    */
   public static boolean handleKeyPress(int key, boolean doublePress, boolean repeat) {
      boolean handled = false;

      try {
         switch(state) {
            case 0:
               handled = GameState.dispatchKey(key, doublePress, repeat);
               break;
            case 1:
               handled = screens[top].handleKey(key, doublePress, repeat);
               break;
            case 2:
               if (key == 1) {
                  setSuspended(false);
                  handled = true;
               }
               break;
            case 3:
               if (key == 0 && !repeat) {
                  // Pressing key 0 while the dialog command is still pending runs it at once;
                  // either way, the dialog closes.
                  if (dialogStep == 1) {
                     handleCommand(dialogCommand, dialogArg);
                  }

                  dialogStep = 0;
                  handled = true;
               }
               break;
            case 8:
               if (key == 0) {
                  splashTimer = 0;
               }
               break;
            case 9:
               if (key == 0) {
                  // A blocking message leaves only through exit command 4100, and a message that
                  // is neither blocking nor dismissable ignores the key.
                  if (messageBlocking) {
                     handleCommand(4100, 0);
                  } else if (messageDismissable) {
                     hideMessage();
                  }
               }
               break;
            case 10:
               handled = PluginBridge.handleKey(key, repeat);
               break;
            case 12:
               if (key == 12) {
                  try {
                     // Asks the platform to open IntroCanvas.linkUrl, then ends the app whether or
                     // not the request succeeded.
                     instance.platformRequest(IntroCanvas.linkUrl);
                     running = false;
                     instance.destroyApp(true);
                  } catch (Exception ex) {
                     running = false;
                     instance.destroyApp(true);
                  }
               } else if (key == 13) {
                  running = false;
                  instance.notifyDestroyed();
                  instance.destroyApp(true);
               }
         }
      } catch (Throwable ex) {
      }

      return handled;
   }

   /**
    * Only the plugin state consumes key releases; every other state reports the release as unused.
    */
   public static boolean handleKeyRelease(int key) {
      boolean handled = false;

      try {
         switch(state) {
            case 0:
               handled = false;
               break;
            case 10:
               handled = PluginBridge.handleKeyRelease(key);
         }
      } catch (Throwable ex) {
      }

      return handled;
   }

   public static void sizeChanged(int width, int height) {
      int oldWidth = Gfx.viewWidth;
      int oldHeight = Gfx.viewHeight;
      Gfx.viewWidth = width;
      Gfx.viewHeight = height;
      // Example: going from 240x320 to 320x240 counts as a rotation and, since the width is now
      // larger, shows message 88. Rotating back while 88 or 90 is up hides it. A change that is
      // not a swap of the two sizes shows nothing.
      boolean rotated = oldWidth == Gfx.viewHeight && oldHeight == Gfx.viewWidth;
      // On a rotation, show or clear the orientation hint.
      if (rotated && loaded && width != height && oldWidth != oldHeight) {
         if (messageId != 88 && messageId != 90) {
            if (width > height) {
               showMessage(88, false, false);
            } else {
               showMessage(90, false, false);
            }
         } else {
            hideMessage();
         }
      }

      // The top screen is laid out again for the new size.
      Menu current = currentScreen();
      if (current != null) {
         current.relayout();
      }

   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception ex) {
      }

   }

   /**
    * Sets up a dialog whose pending command, 8194, starts a type 2 load with arg on the next
    * frame. The bar maximum comes from GameState.prepareProgress for bar type 0.
    */
   public static void startDialog(int unused1, int unused2, int arg) {
      barType = 0;
      dialogCommand = 8194;
      dialogArg = arg;
      dialogStep = 1;
      barMax = GameState.prepareProgress(barType);
      barValue = 0;
      state = -1;
   }

   public void run() {
      try {
         while(running) {
            this.frameStart = System.currentTimeMillis();
            KeyInput.updateKeys();
            if (interrupted) {
               KeyInput.latchKeys();
            } else {
               if (!suspended) {
                  tick += 30;
               }

               // Pick the state for this frame unless the exit screen is showing.
               if (state != 12) {
                  // A pending message wins over every state except 12. Otherwise states 0, 6, 7
                  // and 11 stay until something sets state to -1, and any other state is chosen
                  // afresh in the priority order below.
                  if (messageId != -1) {
                     state = 9;
                  } else if (state != 0 && state != 6 && state != 7 && state != 11) {
                     if (loader != null) {
                        state = 5;
                     } else if (splash != null) {
                        // skipSplash drops the splash and goes straight to the main menu through
                        // command 6145, so state 8 is never shown.
                        if (skipSplash) {
                           splash = null;
                           stage = -1;
                           handleCommand(6145, 0);
                        } else {
                           state = 8;
                        }
                     } else if (dialogStep != 0) {
                        state = 3;
                     } else if (PluginBridge.isEnabled()) {
                        state = 10;
                        SoundManager.stopAll();
                     } else if (top != -1) {
                        state = 1;
                     } else {
                        state = 0;
                     }
                  }
               }

               switch(state) {
                  case 0:
                     // Example: the 3000 ms timer reaches zero after 100 frames spent in state 0,
                     // and then splashCommand is dispatched; its initial -1 dispatches nothing.
                     if (splashTimer != 0) {
                        splashTimer -= 30;
                        if (splashTimer <= 0) {
                           splashTimer = 0;
                           handleCommand(splashCommand, 0);
                        }
                     }

                     GameState.updateScene();
                     break;
                  case 1:
                     if (hasScreen()) {
                        if (top != -1 && top < screens.length) {
                           screens[top].updateScroll();
                        }
                     }
                     break;
                  case 3:
                     // With dialogStep 1, the bar grows by one and the pending command runs.
                     // Setting the step to -1 with a full bar leaves one more dialog frame, which
                     // comes after any load it started, because state 5 ranks higher. On that
                     // frame the value drops by one and the dialog closes.
                     barValue += dialogStep;
                     if (dialogStep == 1) {
                        handleCommand(dialogCommand, dialogArg);
                        dialogCommand = -1;
                        dialogStep = -1;
                        barValue = barMax = GameState.prepareProgress(barType);
                     } else {
                        dialogStep = 0;
                     }
                     break;
                  case 5:
                     // The loader's command is read only after its thread has ended. Dropping the
                     // loader lets the next frame pick another state.
                     if (loader != null && !loader.isAlive()) {
                        handleCommand(loader.result, loader.arg);
                        setSuspended(false);
                        loader = null;
                     }
                     break;
                  case 10:
                     PluginBridge.updatePlugin();
                     break;
                  case 11:
                     // Once the intro finishes, the game canvas becomes current and the first type
                     // 0 load starts.
                     if (IntroCanvas.done) {
                        this.screen = null;
                        Display.getDisplay(this).setCurrent(canvas);
                        startLoading(0, 0, -1);
                     }
               }

               SoundManager.checkFinished();
            }

            canvas.repaint();
            canvas.serviceRepaints();
            long frameTime = System.currentTimeMillis() - this.frameStart;
            // interruptElapsed is measured from interruptTime. Once not interrupted and more than
            // 2000 ms have passed, interruptTime is cleared and the count stops updating.
            if (interruptTime != 0L) {
               interruptElapsed = System.currentTimeMillis() - interruptTime;
            }

            if (!interrupted && interruptElapsed > 2000L) {
               interruptTime = 0L;
            }

            // Pads each frame to 50 ms: a frame that took 12 ms sleeps 38 ms, and a slower frame
            // does not sleep at all.
            if (frameTime < 50L) {
               Thread.sleep(50L - frameTime);
            }
         }
      } catch (Throwable ex) {
         ex.printStackTrace();
      }

      // Reached when running turns false or the loop throws.
      this.destroyApp(false);
   }

   /**
    * Paints by the same state the loop chose. States 4 and 6 paint nothing, and exceptions are
    * swallowed.
    */
   public static void paint(Graphics g) {
      if (interrupted) {
         GameState.paintPaused(g);
      } else {
         try {
            switch(state) {
               case 0:
               case 1:
               case 3:
               case 7:
                  paintStack(g);
                  return;
               case 2:
                  GameState.paintPaused(g);
                  return;
               case 4:
               case 6:
                  return;
               case 5:
                  if (loader != null) {
                     GameState.paintLoading(g, loader.type, loader.progress);
                     return;
                  }
                  break;
               case 9:
                  Gfx.fillView(g, 0);
                  if (messageLines != null) {
                     int lineHeight = Font.getDefaultFont().getHeight();
                     // Centres the block vertically: 3 lines of 16 px on a 320-pixel view start at
                     // y = 136.
                     int y = (-(messageLines.length * lineHeight) + Gfx.viewHeight) / 2;

                     for(int line = 0; line < messageLines.length; ++line) {
                        Gfx.drawText(g, Gfx.viewWidth / 2, y, messageLines[line], -1, 17, 1, 16777215, 0);
                        y += lineHeight;
                     }
                  }
                  break;
               case 10:
                  PluginBridge.paintPlugin(g);
                  return;
               case 12:
                  // The logo is read on first use and then kept.
                  if (logoImage == null) {
                     try {
                        logoImage = Image.createImage("/logo/last.png");
                     } catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }

                  g.setColor(16777215);
                  g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                  g.drawImage(logoImage, 0, 0, 0);
                  g.setColor(0);
                  String[] lines = Strings.wrapText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u6e38\u620f\u9891\u9053wap.portal.example", g.getFont(), canvas.getWidth() - 20);

                  for(int line = 0; line < lines.length; ++line) {
                     // Anchor 17 is HCENTER|TOP. The block starts a third of the way into the
                     // leftover height, with one font line per row.
                     g.drawString(lines[line], canvas.getWidth() / 2, (canvas.getHeight() - lines.length * g.getFont().getHeight()) / 3 + line * g.getFont().getHeight(), 17);
                  }

                  // Soft-key labels at the bottom corners: anchor 36 is BOTTOM|LEFT and 40 is
                  // BOTTOM|RIGHT.
                  g.drawString("确定", 0, canvas.getHeight(), 36);
                  g.drawString("退出", canvas.getWidth(), canvas.getHeight(), 40);
                  return;
               default:
            }
         } catch (Throwable ex) {
         }
      }
   }

   public static void paintStack(Graphics g) {
      if (top != -1) {
         // When the screen at firstVisible is visible, it is drawn with paintGrid instead of the
         // game scene; otherwise the scene is drawn beneath. Titles go from firstVisible up to
         // top, and only the top screen gets the overlay.
         if (screens[firstVisible].visible) {
            RenderUtil.paintGrid(g, screens[firstVisible]);
         } else {
            GameState.paintScene(g);
         }

         int index = firstVisible;

         while(index <= top) {
            RenderUtil.paintTitle(g, screens[index]);
            ++index;
         }

         RenderUtil.paintOverlay(g, screens[top]);
      } else {
         GameState.paintScene(g);
      }

      // Fill bars are drawn over whatever is showing while dialogStep is 1 or -1.
      if (dialogStep != 0) {
         GameState.paintFillBars(g, barType, barValue, barMax);
      }

   }

   public static Image getSplash() {
      return splash;
   }

   // A blocking message stays until the exit command; a new request cannot replace it.
   private static void showMessage(int id, boolean blocking, boolean dismissable) {
      if (messageBlocking) {
         id = messageId;
         blocking = messageBlocking;
         dismissable = messageDismissable;
      }

      messageBlocking = blocking;
      messageId = id;
      messageDismissable = dismissable;
      // Lines are wrapped to the view width less 5 pixels. Showing a message suspends the game, so
      // sounds stop and tick stops advancing.
      messageLines = Strings.wrapText(Strings.get(messageId), Font.getDefaultFont(), Gfx.viewWidth - 5);
      setSuspended(true);
      state = 9;
   }

   /**
    * state is left unchanged; because 9 is not kept across frames, the next frame picks the state
    * again.
    */
   private static void hideMessage() {
      messageLines = null;
      messageId = -1;
      messageDismissable = false;
      setSuspended(false);
   }

   public static boolean isSuspended() {
      return suspended;
   }
}
