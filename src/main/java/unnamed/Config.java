package unnamed;

/** Read by GameState.startGame: true starts with sound on and keeps the stored volumes. */
public final class Config { public static boolean startWithSound = true; }
