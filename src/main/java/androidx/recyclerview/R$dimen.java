/*
 * Exposes three fast-scroll dimension resources as fixed integer ids for lookup through Resources.
 */
package androidx.recyclerview;

public final class R$dimen {
  public static final int fastscroll_default_thickness = 2131099807;
  
  public static final int fastscroll_margin = 2131099808;
  
  public static final int fastscroll_minimum_range = 2131099809;
}
