/*
 * Declares generic add and replace operations for androidx fragments, each identified by a tag
 * string.
 */
package com.mirino.filemanager.interfaces;

import androidx.fragment.app.Fragment;

public interface FragmentHost {
  <T extends Fragment> void addFragment(T fragment, String fragmentTag);

  <T extends Fragment> void replaceFragment(
      int containerViewId, T fragment, String fragmentTag);
}
