/*
 * Groups attribute resource ids into styleable arrays and gives each RecyclerView attribute its
 * index into the RecyclerView array. The arrays are filled in the static initializer. The index
 * constants are for reading the TypedArray obtained with that array, whose values come back in the
 * same order as the array.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int[] ColorStateListItem;
  
  public static final int[] FontFamily;
  
  public static final int[] FontFamilyFont;
  
  public static final int[] GradientColor;
  
  public static final int[] GradientColorItem;
  
  public static final int[] RecyclerView;
  
  static {
    ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130903082, 2130903565 };
    // The index constants below match these positions: RecyclerView_layoutManager = 8 reads the
    // ninth entry, and RecyclerView_android_orientation = 0 reads the first.
    RecyclerView = new int[] { 
        16842948, 16842987, 16842993, 2130903430, 2130903431, 2130903432, 2130903433, 2130903434, 2130903574, 2130903843, 
        2130903892, 2130903898 };
    FontFamily = new int[] { 2130903473, 2130903474, 2130903475, 2130903476, 2130903477, 2130903478, 2130903479 };
    FontFamilyFont = new int[] { 
        16844082, 16844083, 16844095, 16844143, 16844144, 2130903471, 2130903480, 2130903481, 2130903482, 2130904091 };
    GradientColor = new int[] { 
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
        16844050, 16844051 };
    GradientColorItem = new int[] { 16843173, 16844052 };
  }
  
  /**
   * Reordering the RecyclerView array shifts these indexes, so they must change together with it.
   */
  public static final int RecyclerView_android_clipToPadding = 1;
  
  public static final int RecyclerView_android_descendantFocusability = 2;
  
  public static final int RecyclerView_android_orientation = 0;
  
  public static final int RecyclerView_fastScrollEnabled = 3;
  
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static final int RecyclerView_layoutManager = 8;
  
  public static final int RecyclerView_reverseLayout = 9;
  
  public static final int RecyclerView_spanCount = 10;
  
  public static final int RecyclerView_stackFromEnd = 11;
}
