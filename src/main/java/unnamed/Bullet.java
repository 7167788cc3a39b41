package unnamed;

public final class Bullet extends TextLabel {

  /**
   * Its text describes the key pair first and second.
   */
  public Bullet( int first, int second, int style ) {
    super( KeyInput.describeKeys(first,second), style );
  }
}
