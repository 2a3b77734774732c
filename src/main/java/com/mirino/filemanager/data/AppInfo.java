package com.mirino.filemanager.data;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * An installed app as shown in the lists: its icon, label and package name. The ResolveInfo it
 * was built from is kept as well.
 */
public class AppInfo {

	private Drawable icon;
	private String label;
	private String pkg;
	private ResolveInfo info;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public void setInfo(ResolveInfo info) {
		this.info = info;
	}
}
