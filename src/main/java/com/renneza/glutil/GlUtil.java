package com.renneza.glutil;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Static GL helpers: the GLU style matrix builders write a column-major 4x4 into the caller's
 * array, and the pointer calls take a byte offset into the bound buffer.
 */
public class GlUtil
{
  public static void gluOrtho2d(float[] m, float left, float right, float bottom, float top)
  {
    Matrix.orthoM(m, 0, left, right, bottom, top, -1, 1);
  }

  public static void glPerspective(float[] m, float fovY, float aspect, float near, float far)
  {
    Matrix.perspectiveM(m, 0, fovY, aspect, near, far);
  }

  public static void glLookAt(float[] m, float eyeX, float eyeY, float eyeZ,
      float centerX, float centerY, float centerZ, float upX, float upY, float upZ)
  {
    Matrix.setLookAtM(m, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
  }

  public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset)
  {
    GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
  }

  public static void glDrawElements(int mode, int count, int type, int offset)
  {
    GLES20.glDrawElements(mode, count, type, offset);
  }
}
