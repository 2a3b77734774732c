package com.mirino.filemanager;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no behaviour of its own beyond what AppCompatActivity provides.
 */
public class SearchActivity
  extends AppCompatActivity
{
}
