package com.renneza.glutil.shader;

import android.opengl.GLES20;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to help us easily manage the compilation and linkage of OpenGL programs, which generally consists of a single vertex and fragment shader.
 *
 */
public class GLProgram {
	/** ID of the actual OpenGL program*/
	private int programId;
	
	/** Vertex shader source file*/
	private String vertexShader = null;
	/** Fragment shader source file.*/
	private String fragmentShader = null;
	
	/** ID of the vertex shader.*/
	private int vertexShaderId = 0;
	/** ID of the fragment shader.*/
	private int fragmentShaderId = 0;
	
	/** key=value store for template variables */
	private Map<String, String> variables;
	
	/**
	 * Constructor.
	 * @param _vertShader Vertex shader
	 * @param _fragShader Fragment shader
	 * @param _variables Template variables in the shader source.
	 */
	public GLProgram(String _vertShader, String _fragShader, Map<String, String> _variables) {
		// The caller's map is copied, but getVariables hands out this internal copy, and ShaderDB
		// edits it in place before recompiling.
		variables = new HashMap<String, String>();
		
		vertexShader = _vertShader;
		fragmentShader = _fragShader;
		
		if (_variables != null) {
			variables.putAll(_variables);
		}
	}

	/** Return the ID of the GL program */
	public int getProgramId() {
		return programId;
	}
	
	/** Return the map of template variables for our shader */
	public Map<String, String> getVariables() {
		return variables;
	}

	/**
	 * Replace template variables in the shader source with values
	 * @param source Source for a shader, probably either vertex or fragment
	 * @return Source with template variables replaced with values from our variables map
	 */
	public String getFinalSource(String source) {
		// With no variables, the source is returned unchanged, including any ${...} placeholders.
		if (variables.size() != 0) {
			// There are variables, we need to replace them in the source before it is compiled.
			String[] lines = source.split("\n");
			// The output always ends each line with "\n", whatever line endings came in. Trailing
			// empty lines are lost because split drops them.
			StringBuffer finalSource = new StringBuffer();
			lines:
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// Each ${name} on a line is replaced in turn; the search goes on after the value
				// just put in, so a value is never read as a placeholder itself.
				int startIndex = line.indexOf("${");
				while (startIndex != -1) {
					startIndex += 2;
					int endIndex = line.indexOf("}", startIndex);
					if (endIndex == -1) {
						Log.e("[GLProgram.getFinalSource]", "Unmatches ${ at line " + (i + 1));
						// Stopping here returns only the lines before this point, so the shader
						// built from it will normally fail to compile.
						break lines;
					}
					String varName = line.substring(startIndex, endIndex);
					if (!variables.containsKey(varName)) {
						Log.e("[GLProgram.getFinalSource]", "Unknown variable: " + varName);
						break lines;
					}
					String value = variables.get(varName);
					line = line.substring(0, startIndex - 2) + value + line.substring(endIndex + 1);
					startIndex = line.indexOf("${", startIndex - 2 + value.length());
				}
				finalSource.append(line);
				finalSource.append("\n");
			}
			source = finalSource.toString();
		}
		return source;
	}

	/**
	 * Reset the shader program ID to 0 without deleting the GL program.
	 */
	public void invalidateShader() {
		// With the ID zeroed, the next compileShader will not call glDeleteProgram on the old ID.
		this.programId = 0;
	}
	
	/**
	 * Compile and link the shaders for this program.
	 * @param vertShaderSource Vertex shader source
	 * @param fragShaderSource Fragment shader source
	 */
	public void compileShader(Map<String, String> vertShaderSource, Map<String, String> fragShaderSource) {
		// The old program is deleted first, so after any failure below programId stays 0.
		if (programId != 0) {
			GLES20.glDeleteProgram(programId);
			programId = 0;
		}
		
		String source = vertShaderSource.get(vertexShader);
		source = getFinalSource(source);
		int shader = loadShader(GLES20.GL_VERTEX_SHADER, source);
		if (shader == 0) {
			Log.e("[GLProgram.compileShader]", "Could not load vertex shader: " + vertexShader);
			return;
		} else {
			vertexShaderId = shader;
		}
		
		source = fragShaderSource.get(fragmentShader);
		source = getFinalSource(source);
		shader = loadShader(GLES20.GL_FRAGMENT_SHADER, source);
		if (shader == 0) {
			// The vertex shader compiled above is released so it is not left behind.
			deleteShaders();
			Log.e("[GLProgram.compileShader]", "Could not load fragment shader: " + fragmentShader);
			return;
		} else {
			fragmentShaderId = shader;
		}
		
		int program = createProgram(vertexShaderId, fragmentShaderId);
		if (program == 0) {
			deleteShaders();
			Log.e("[GLProgram.compileShader]", "Could not create program.");
			return;
		} else {
			programId = program;
		}
		
		// Once the shaders are attached they can be deleted here; GL only marks them for deletion
		// and frees them when the program itself is deleted.
		deleteShaders();
	}

	private void deleteShaders() {
		if (vertexShaderId != 0) {
			GLES20.glDeleteShader(vertexShaderId);
			vertexShaderId = 0;
		}
		if (fragmentShaderId != 0) {
			GLES20.glDeleteShader(fragmentShaderId);
			fragmentShaderId = 0;
		}
	}

	/**
	 * Load the particular shader.
	 * @param shaderType The type of the shader to load.
	 * @param source The shader source to compile.
	 * @return The handle of the loaded shader.
	 */
	private int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
	    if (shader != 0) {
	        GLES20.glShaderSource(shader, source);
	        GLES20.glCompileShader(shader);
	        int[] compiled = new int[1];
	        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
	        // A failed shader is deleted, and 0 is returned so callers can treat 0 as failure.
	        if (compiled[0] == 0) {
	            Log.e("[GLProgram.loadShader]", "Could not compile shader " + shaderType + ":");
	            Log.e("[GLProgram.loadShader]", GLES20.glGetShaderInfoLog(shader));
	            GLES20.glDeleteShader(shader);
	            shader = 0;
	        }
	    }
	    return shader;
	}

	private int createProgram(int vertexShader, int fragmentShader) {
	        int program = 0;
	        try {
	        	program = GLES20.glCreateProgram();
	        	if (program != 0) {
	        		GLES20.glAttachShader(program, vertexShader);
	        		GLES20.glAttachShader(program, fragmentShader);
	        		GLES20.glLinkProgram(program);
	        		int[] linkStatus = new int[1];
	        		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
	        		if (linkStatus[0] != GLES20.GL_TRUE) {
	        			Log.e("[GLProgram.createProgram]", "Could not link program: ");
	        			Log.e("[GLProgram.createProgram]", GLES20.glGetProgramInfoLog(program));
	        			GLES20.glDeleteProgram(program);
	        			program = 0;
	        		}
	        	}
	        } catch (Exception e) {
	        	Log.e("[GLProgram.createProgram]", "Caught exception.", e);
	        }
	        return program;
	}
	
}
