/*
 * Parses materials from an XML resource into a name-keyed map and hands them out either as the
 * shared instance or as a fresh copy. load clears the map, then builds one Material per Material
 * element from its colour, exponent and reflectivity children, and stores it when the element
 * closes.
 */
package com.renneza.engine3d;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.renneza.engine3d.model.Material;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class MaterialDB {
	private HashMap<String, Material> materials = new HashMap<String, Material>();

	public MaterialDB() {

	}

   public Material find(String material) {
      return materials.get(material);
   }

   /**
    * Returns a new Material built from the stored one, so callers can change it without touching
    * the shared entry; unknown names give null.
    */
   public Material findAsNew(String material) {
      Material source = materials.get(material);
      return source != null ? new Material(source) : null;
   }

	public void load(XmlResourceParser xpp) {
		materials.clear();
		int eventType;
		Material material = null;
		try {
			// Load new materials
			eventType = xpp.next();
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equals("Material")) {
						material = new Material();
						material.setName(xpp.getAttributeValue(null, "name"));
					} else if (name.equals("AmbientColor")) {
						// Colour channels whose attribute is absent default to 0, and
						// SpecularExponent defaults to 40. A child tag seen before any Material
						// throws on the null material; the catch logs it, and the load ends with
						// the materials stored so far.
						material.getAmbientColor().set(
								xpp.getAttributeFloatValue(null, "red", 0),
								xpp.getAttributeFloatValue(null, "green", 0),
								xpp.getAttributeFloatValue(null, "blue", 0));
					} else if (name.equals("DiffuseColor")) {
						material.getDiffuseColor().set(
								xpp.getAttributeFloatValue(null, "red", 0),
								xpp.getAttributeFloatValue(null, "green", 0),
								xpp.getAttributeFloatValue(null, "blue", 0));
					} else if (name.equals("SpecularColor")) {
						material.getSpecularColor().set(
								xpp.getAttributeFloatValue(null, "red", 0),
								xpp.getAttributeFloatValue(null, "green", 0),
								xpp.getAttributeFloatValue(null, "blue", 0));
					} else if (name.equals("SpecularExponent")) {
						material.setSpecExponent(xpp.getAttributeFloatValue(
								null, "value", 40));
					} else if (name.equals("EmissiveColor")) {
						material.getEmissiveColor().set(
								xpp.getAttributeFloatValue(null, "red", 0),
								xpp.getAttributeFloatValue(null, "green", 0),
								xpp.getAttributeFloatValue(null, "blue", 0));
					} else if (name.equals("Reflectivity")) {
						material.setReflectivity(xpp.getAttributeFloatValue(
								null, "value", 0));
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();
					if (name.equals("Material")) {
						// A later Material with the same name replaces the earlier one.
						materials.put(material.getName(), material);
					}
				}
				eventType = xpp.next();
			}

		} catch (Exception ex) {
			Log.e("MaterialDB.load", "Failed to process MaterialDB", ex);
		}
	}
}
