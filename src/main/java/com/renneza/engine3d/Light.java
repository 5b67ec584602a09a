/*
 * Holds a light's position and diffuse colour, which defaults to dim grey with alpha 1, and packs
 * them into a flat float array for shaders.
 */
package com.renneza.engine3d;

import com.renneza.glutil.Point3df;

public class Light extends WorldObject {
   public final static int SHADER_STRIDE = 6;

   private Point3df location = new Point3df(0, 0, 1f);
   private float[] diffuse = new float[4];
   private Point3df worldDirection = new Point3df();

   public Light(World _world) {
      super(_world);
      diffuse[0] = 0.3f;
      diffuse[1] = 0.3f;
      diffuse[2] = 0.3f;
      diffuse[3] = 1;
   }

   public Point3df getLocation() {
      return location;
   }

   public float[] getDiffuse() {
      return diffuse;
   }

   public void setWorldLight(float[] vMatrix) {
      float[] values = new float[8];
      location.get(values, 0);
      worldDirection.set(values);
   }

   /**
    * Direction goes at position and diffuse RGB at position+3 to +5, six floats in all to match
    * SHADER_STRIDE; diffuse alpha is not copied.
    */
   public void loadShaderArray(float[] target, int position) {
      worldDirection.get(target, position);
      System.arraycopy(diffuse, 0, target, position + 3, 3);
   }
}
