/*
 * Empty activity that inherits all its behaviour from AppCompatActivity.
 */
package com.mirino.filemanager;

import androidx.appcompat.app.AppCompatActivity;

public class SearchActivity
  extends AppCompatActivity
{
}
