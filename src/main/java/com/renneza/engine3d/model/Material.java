/*
 * Holds ambient, diffuse, specular and emissive colours plus a specular exponent and reflectivity,
 * defaulting to grey 0.5 colours, black emissive, exponent 40 and no reflectivity. loadShaderData
 * packs them into a flat float array for a shader uniform. Getters return the live Point3df
 * fields, so changing a returned colour changes this material.
 */
package com.renneza.engine3d.model;

import com.renneza.glutil.Point3df;

public class Material
{
    /**
     * Number of floats loadShaderData writes: 3 ambient, 3 diffuse, 3 specular, 1 exponent, 3
     * emissive and 1 reflectivity.
     */
    public static final int SHADER_STRIDE = 14;

    // Material settings
    private String name = "";
    private Point3df ambientColor = new Point3df(0.5f, 0.5f, 0.5f);
    private Point3df diffuseColor = new Point3df(0.5f, 0.5f, 0.5f);
    private Point3df specularColor = new Point3df(0.5f, 0.5f, 0.5f);
    private float specExponent = 40;
    private Point3df emissiveColor = new Point3df(0, 0, 0);
    private float reflectivity = 0;

    public Material()
    {
    }

    // Create a copy of a material
    public Material(Material source)
    {
        this.name = new String(source.name);
        // Calls set on this instance's own Point3df fields instead of taking the source's objects.
        ambientColor.set(source.ambientColor);
        diffuseColor.set(source.diffuseColor);
        specularColor.set(source.specularColor);
        emissiveColor.set(source.emissiveColor);

        specExponent = source.specExponent;
        reflectivity = source.reflectivity;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String source)
    {
        name = source;
    }

    public Point3df getAmbientColor()
    {
        return ambientColor;
    }

    public Point3df getDiffuseColor()
    {
        return diffuseColor;
    }

    public Point3df getSpecularColor()
    {
        return specularColor;
    }

    public float getSpecExponent()
    {
        return specExponent;
    }

    public void setSpecExponent(float source)
    {
        specExponent = source;
    }

    public Point3df getEmissiveColor()
    {
        return emissiveColor;
    }

    public float getReflectivity()
    {
        return reflectivity;
    }

    public void setReflectivity(float source)
    {
        reflectivity = source;
    }

    /**
     * Load the material into the shader program.
     * 
     * @param target
     *            the buffer to store the data in
     * @param position
     *            the index in the array to store the data at
     */
    public void loadShaderData(float[] target, int position)
    {
        // From a start p, ambient fills p to p+2, diffuse p+3, specular p+6, exponent p+9,
        // emissive p+10 and reflectivity p+13, so target needs at least p+14 elements.
        ambientColor.get(target, position);
        position += 3;

        diffuseColor.get(target, position);
        position += 3;

        specularColor.get(target, position);
        position += 3;

        target[position] = specExponent;
        position++;

        emissiveColor.get(target, position);
        position += 3;

        target[position] = reflectivity;
        // The advanced position is local and is not returned, so callers packing several materials
        // must add SHADER_STRIDE themselves.
        position++;
    }
}
