package unnamed;

/** Read by GameState.openMainMenu: true starts with sound on and keeps the stored volumes. */
public final class Config { public static boolean startWithSound = true; }
