package com.renneza.engine3d.model;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/** Polygon set for a single group of bones */
public class BonePartition{
	public ShortBuffer glFaces = null;
	
	// Map to find the bone index in the local group, based on the bone index in the global space of the entire model
	public HashMap<Integer, Integer> global2Local = new HashMap<Integer, Integer>();
	
	public BonePartition(){}
	
	public BonePartition(
		ShortBuffer _glFaces,
		HashMap<Integer, Integer> _global2Local)
	{
		this.glFaces = _glFaces;
		// Stores the caller's buffer and map by reference.
		this.global2Local = _global2Local;
	}
	
	@Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("[glFaceIndices: ");
        buffer.append("[");
        
        if(this.glFaces != null) {
            // The position is saved and restored so printing does not disturb code reading the
            // buffer.
            int pos = this.glFaces.position();
            ((Buffer) this.glFaces).position(0);
            for(int i=0;i<this.glFaces.capacity();i++) {
                if(i != 0) {
                    buffer.append(", ");
                }
                buffer.append(this.glFaces.get());
            }
            ((Buffer) this.glFaces).position(pos);
        } else {
            buffer.append("null");
        }
        buffer.append("]");
        
        buffer.append("\nglobal2Local: ");
        // A null map passed to the constructor makes this throw.
        buffer.append(this.global2Local.toString());
        
        return buffer.toString();
    }
}
