/*
 * Builds skins from an XML resource, each tied to a model name and made of surfaces that carry
 * textures, a material, a shader name, blending and tile size. While parsing, load resolves
 * texture and material names against the TextureDB and MaterialDB passed in, so those must already
 * be loaded. Skins are stored keyed by themselves, and findSkin looks one up with a probe Skin
 * built from the model and skin names, which relies on Skin's ordering.
 */
package com.renneza.engine3d;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.renneza.engine3d.model.Material;
import com.renneza.engine3d.model.Skin;
import com.renneza.glutil.texture.TextureDB;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;

public class SkinDB {
   private TreeMap<Skin, Skin> skins = new TreeMap<Skin, Skin>();

   public SkinDB() {
   }

   public Skin findSkin(String model, String skin) {
      Skin search = new Skin(model, skin);
      return skins.get(search);
   }

   /**
    * Scans every stored skin and keeps those whose model name matches exactly, in the map's order;
    * an unknown model gives an empty list.
    */
   public LinkedList<Skin> getSkinsForModel(String model) {
      LinkedList<Skin> ret = new LinkedList<Skin>();
      Set<Skin> keySet = skins.keySet();
      for (Skin skin : keySet) {
         if (skin.getModelName().equals(model))
            ret.add(skin);
      }

      return ret;
   }

   public void load(XmlResourceParser xpp, TextureDB textures,
         MaterialDB materials) {
      int eventType;
      Skin skin = null;
      Skin.SurfaceLevel currentSurface = null;
      skins.clear();
      try {
         // Load new skins
         eventType = xpp.next();
         eventType = xpp.getEventType();
         while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
               break;
            case XmlPullParser.START_TAG:
               String name = xpp.getName();
               if (name.equals("Skin")) {
                  skin = new Skin();
                  skin.setModelName(xpp.getAttributeValue(null, "model"));
                  skin.setName(xpp.getAttributeValue(null, "name"));
               } else if (name.equals("Surface")) {
                  currentSurface = new Skin.SurfaceLevel();
                  // The surface name falls back to the index attribute's text and then to "NA",
                  // while index defaults to 0. For example, index="2" alone gives name "2" and
                  // index 2, and name="hull" alone gives name "hull" and index 0.
                  String surfaceName = xpp.getAttributeValue(null, "name");
                  if (surfaceName == null)
                     surfaceName = xpp.getAttributeValue(null, "index");
                  currentSurface.index = xpp.getAttributeIntValue(
                        null, "index", 0);
                  if (surfaceName != null)
                     currentSurface.name = surfaceName;
                  else
                     currentSurface.name = "NA";
               } else if (name.equals("Texture")) {
                  Skin.TextureLevel textureLevel = new Skin.TextureLevel(
                        textures.find(xpp.getAttributeValue(null, "name")));
                  textureLevel.textureName = xpp.getAttributeValue(null,
                        "name");
                  String mode = xpp.getAttributeValue(null, "mode");
                  if (mode != null)
                     textureLevel.mode = Skin.TextureLevel.eMode.valueOf(mode);
                  String uScale = xpp.getAttributeValue(null, "uScale");
                  if (uScale != null)
                     textureLevel.uvScale[0] = Float.valueOf(uScale);
                  String vScale = xpp.getAttributeValue(null, "vScale");
                  if (vScale != null)
                     textureLevel.uvScale[1] = Float.valueOf(vScale);
                  currentSurface.textures.add(textureLevel);
               } else if (name.equals("Material")) {
                  // Each surface gets its own Material copy rather than the shared MaterialDB
                  // entry.
                  currentSurface.material = materials.findAsNew(xpp
                        .getAttributeValue(null, "name"));
                  if (currentSurface.material == null)
                     Log.d("SkinDB.load", "Failed to load material.");
               } else if (name.equals("Shader")) {
                  currentSurface.shaderName = xpp.getAttributeValue(null,
                        "name");
               } else if (name.equals("AlphaBlend")) {
                  currentSurface.alphaBlend = xpp.getAttributeBooleanValue(null,
                        "value", false);
               } else if (name.equals("TileSize")) {
                  String uSize = xpp.getAttributeValue(null, "uSize");
                  if (uSize != null)
                     currentSurface.tileSize.x = Float.valueOf(uSize);
                  String vSize = xpp.getAttributeValue(null, "vSize");
                  if (vSize != null)
                     currentSurface.tileSize.y = Float.valueOf(vSize);
               }
               break;
            case XmlPullParser.END_TAG:
               name = xpp.getName();
               if (name.equals("Skin")) {
                  // A skin is stored only when its closing tag is reached. Child tags seen before
                  // the Skin or Surface that should hold them throw on the null reference, and the
                  // catch ends the load with what was stored so far.
                  skins.put(skin, skin);
               } else if (name.equals("Surface")) {
                  // A surface whose material was missing or unknown gets a new default Material at
                  // its closing tag, so surfaces added to a skin never have a null material.
                  if (currentSurface.material == null)
                     currentSurface.material = new Material();
                  skin.getSkins().add(currentSurface);
               }
               break;
            }
            eventType = xpp.next();
         }

      } catch (Exception ex) {
         Log.e("SkinDB.load", "Failed to process SkinDB", ex);
      }
   }
}
