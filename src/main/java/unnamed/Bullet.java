package unnamed;

public final class Bullet extends TextLabel {

  /**
   * Its text lists the keys of key entry keyIndex, then the texts of keyCodes row buttonId.
   */
  public Bullet( int keyIndex, int buttonId, int alignment ) {
    super( KeyInput.describeKeys(keyIndex,buttonId), alignment );
  }
}
