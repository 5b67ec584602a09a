/*
 * Keeps one shared license record read from an XML resource: a set of blocked items for each
 * feature, plus a demo flag. getInstance builds and loads it on the first call only, so later
 * calls return the same object whatever context and fileId they pass. isAllowed then answers
 * queries against the loaded blacklist.
 */
package com.renneza.engine3d;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.TreeMap;
import java.util.TreeSet;

public class LicenseManager {
	private static LicenseManager instance = null;
	private TreeMap<String, TreeSet<String>> blackList = new TreeMap<String, TreeSet<String>>();
	private boolean isDemo = false;

	private LicenseManager() {

	}

	public boolean isDemo() {
		return isDemo;
	}

	public static LicenseManager getInstance(Context context, int fileId) {
		if (instance == null) {
			instance = new LicenseManager();
			XmlResourceParser xpp = context.getResources().getXml(fileId);
			instance.load(xpp);
		}
		return instance;
	}

	/**
	 * Anything not blacklisted is allowed: a feature with no entry, or an item missing from its
	 * set, gives true. For example, with Feature "export" listing Item "obj", ("export","obj") is
	 * false and ("export","stl") is true.
	 */
	public boolean isAllowed(String feature, String item) {
		boolean ret = true;
		TreeSet<String> items = blackList.get(feature);
		if (items == null)
			ret = true;
		else {
			if (items.contains(item))
				ret = false;
			else
				ret = true;
		}
		return ret;
	}

	public void load(XmlResourceParser xpp) {
		blackList.clear();
		String currentFeature = null;
		TreeSet<String> currentItems = null;
		try {
			int eventType;
			eventType = xpp.next();
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equals("Feature")) {
						currentFeature = xpp.getAttributeValue(null, "name");
						currentItems = new TreeSet<String>();
					} else if (name.equals("Item")) {
						currentItems.add(xpp.getAttributeValue(null, "name"));
					} else if (name.equals("IsDemo")) {
						String value = xpp.getAttributeValue(null, "value");
						if (value.equalsIgnoreCase("true"))
							isDemo = true;
						else
							isDemo = false;
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();
					if (name.equals("Feature")) {
						// A feature's set is stored only when its closing tag is reached, and a
						// repeated feature name replaces the earlier set.
						blackList.put(currentFeature, currentItems);
					}
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception ex) {
			Log.e("LicenseManager.load", "", ex);
		}
	}
}
