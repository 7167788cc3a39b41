/*
 * Constant tables shared through an interface: a name list, key code lists, a key mapping, flag
 * entries and a table of level rows. Static helpers build the last two when the interface is
 * initialised. BattleStage reads levels for its round thresholds and margins.
 */
package unnamed;

public interface ButtonTables {
  String[] names={"+ALL"};
  int[][] keyCodes={{45},{48},{40},{41},{44},{43},{39},{42},{43}};
  int[] keyMap={-6,30,-7,31,-1,17,-3,15,-4,16,-2,14,-5,13,48,18,49,19,50,20,51,21,52,22,53,23,
    54,24,55,25,56,26,57,27,42,29,35,28};
  /**
   * Entries come in threes: mode flags, the tick of the last press, and the key bit mask.
   */
  int[] flags=createFlags();
  /**
   * Sixteen rows: the first round rises by 1 per row while the left margin drops by 2 and the top
   * margin by 3, so BattleStage's row index equals the round up to round 15.
   */
  int[][] levels=createLevels();

  // three ints per entry; unset slots stay 0
  static int[] createFlags() {
    // 78 ints hold 26 entries of three; only the first and third int of each entry are set, and
    // the middle one stays 0.
    int[] values=new int[78];
    values[0]=1;
    values[2]=524227;
    values[3]=1;
    values[5]=128;
    values[6]=3;
    values[8]=516;
    values[9]=1;
    values[11]=2056;
    values[12]=1;
    values[14]=8208;
    values[15]=3;
    values[17]=32800;
    values[18]=1;
    values[20]=4160;
    values[21]=3;
    values[23]=2056;
    values[24]=3;
    values[26]=8208;
    values[27]=1;
    values[29]=4161;
    values[30]=1;
    values[32]=1;
    values[33]=1;
    values[35]=131072;
    values[36]=1;
    values[38]=1;
    values[39]=1;
    values[41]=2;
    values[42]=1;
    values[44]=128;
    values[45]=1;
    values[47]=256;
    values[48]=1;
    values[50]=512;
    values[51]=1;
    values[53]=1024;
    values[54]=1;
    values[56]=2048;
    values[57]=1;
    values[59]=4096;
    values[60]=1;
    values[62]=8192;
    values[63]=1;
    values[65]=16384;
    values[66]=1;
    values[68]=32768;
    values[69]=1;
    values[71]=65536;
    values[72]=1;
    values[74]=131072;
    values[75]=1;
    values[77]=262144;
    return values;
  }
  // each row: first round, left margin, top margin
  static int[][] createLevels() {
    int[][] table=new int[16][];
    table[0]=new int[] {0, 35, 50};
    table[1]=new int[] {1, 33, 47};
    table[2]=new int[] {2, 31, 44};
    table[3]=new int[] {3, 29, 41};
    table[4]=new int[] {4, 27, 38};
    table[5]=new int[] {5, 25, 35};
    table[6]=new int[] {6, 23, 32};
    table[7]=new int[] {7, 21, 29};
    table[8]=new int[] {8, 19, 26};
    table[9]=new int[] {9, 17, 23};
    table[10]=new int[] {10, 15, 20};
    table[11]=new int[] {11, 13, 17};
    table[12]=new int[] {12, 11, 14};
    table[13]=new int[] {13, 9, 11};
    table[14]=new int[] {14, 7, 8};
    table[15]=new int[] {15, 5, 5};
    return table;
  }
}
