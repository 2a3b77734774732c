/*
 * Declares one getter that exposes an implementer's androidx ViewPager.
 */
package com.mirino.filemanager.interfaces;

import androidx.viewpager.widget.ViewPager;

public interface ManagerFragment {
  ViewPager getViewPager();
}
