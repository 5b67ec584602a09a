package com.renneza.glutil.shader;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage parsing and compiling shader files for GL programs.
 * 
 */
public class ShaderDB {
	/**
	 * Source maps are keyed by the bare asset file name, which is the name that programs.txt
	 * refers to.
	 */
	private HashMap<String, String> vertShaderSource;
	private HashMap<String, String> fragShaderSource;
	/**
	 * Keyed by the program name, which is the first token of each line in programs.txt.
	 */
	private HashMap<String, GLProgram> programLinkage;

	/** Default constructor */
	public ShaderDB() {
		vertShaderSource = new HashMap<String, String>();
		fragShaderSource = new HashMap<String, String>();
		programLinkage = new HashMap<String, GLProgram>();
	}

	/**
	 * Load individual shader data from the assets, and the programs.txt file that defines what is actually loaded and how 
	 * it is linked.
	 * @param assets Asset manager, probably retrieved from an Activity or Context.
	 */
	public void loadAssets(AssetManager assets) {
		Log.d("[ShaderDB.loadAssets]", "Loading shader assets.");
		try {
			loadShadersSource(assets, "Shaders/Vertex", this.vertShaderSource);
			loadShadersSource(assets, "Shaders/Fragment", this.fragShaderSource);
			// An exception at any step is only logged, and whatever was loaded before it stays in
			// place.
			loadPrograms(assets.open("Shaders/programs.txt"));
		} catch (Exception e) {
			Log.e("[ShaderDB.loadAssets]", "Error loading shaders.", e);
		}
	}

	/**
	 * Load individual source files from the assets.
	 * @param assets Asset manager, probably retrieved from an Activity or Context.
	 * @param root Path to the root of the data to load.
	 * @param sourceCache Cache for the loaded source files.
	 */
	private void loadShadersSource(AssetManager assets, String root, HashMap<String, String> sourceCache) {
		String[] shaders;
		// Clearing first means that a reload drops shaders which are no longer in the assets.
		sourceCache.clear();
		try {
			shaders = assets.list(root);
		} catch (Exception e) {
			Log.e("[ShaderDB.loadShaderSource]", "Failure to list assets: " + root, e);
			// A listing failure leaves this kind of shader empty instead of stopping the whole
			// load.
			shaders = new String[0];
		}

		for (String shaderPath : shaders) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(root
						+ File.separator + shaderPath)))) {
				Log.d("[ShaderDB.loadShaderSource]", "Loading source for: " + root + File.separator + shaderPath);
				String shaderSource = loadSource(reader);	// Generate the string for the source.
				if (shaderSource == null) {
					throw new RuntimeException("Could not load shader source.");
				}
				sourceCache.put(shaderPath, shaderSource);
			} catch (Exception e) {
				Log.e("[ShaderDB.loadShadersSource]", "Could not load shader: " + root + File.separator + shaderPath, e);
			}
		}
	}

	/**
	 * Load linkage information from the programs.txt file.
	 * @param is Input stream for file.
	 */
	private void loadPrograms(InputStream is) {
		String line; 
		programLinkage.clear();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			do {
				line = reader.readLine();
				if (line == null)
					break;
				if (!line.startsWith("#") && line.trim().length() != 0) {
					// We found the first line, it is a count of lines; it is only validated, not used.
					Integer.parseInt(line);
					break;
				}
			} while (line != null);
			do {
				line = reader.readLine();
				if (line == null)
					break;
				if (!line.startsWith("#") && line.trim().length() != 0) {
					// Split the line by the spaces.
					String[] tokens = line.split(" ");
					if (tokens.length < 3) {
						Log.e("[ShaderDB.loadPrograms]", "Malformed program linkage: " + line);
						continue;
					} else {
						HashMap<String, String> variables = new HashMap<String, String>();
						// With an odd number of trailing tokens, the last one has no value and is
						// skipped.
						for (int i = 3; i + 1 < tokens.length; i += 2) {
							variables.put(tokens[i], tokens[i + 1]);
						}
						// If a name appears twice, the later line replaces the earlier one.
						programLinkage.put(tokens[0], new GLProgram(tokens[1],
								tokens[2], variables));
					}
				}
			} while (line != null);
		} catch (Exception e) {
			Log.e("[ShaderDB.loadPrograms]", "Error processing the 'programs.txt' file.", e);
			programLinkage.clear();
		}
	}
	
	/**
	 * Invalidate the shaders.
	 */
	public void invalidateShaders() {
		for (String programName : programLinkage.keySet()) {
			GLProgram program = programLinkage.get(programName);
			// This makes no GL calls; compileShaders must be called afterwards to get usable IDs.
			program.invalidateShader();
		}
	}

	/**
	 * Compile the loaded shaders.
	 */
	public void compileShaders() {
		for (String programName : programLinkage.keySet()) {
			Log.d("[ShaderDB.compileShaders]", "Compiling: " + programName);
			GLProgram program = programLinkage.get(programName);
			program.compileShader(vertShaderSource, fragShaderSource);
		}
	}

	private String loadSource(BufferedReader reader) {
		StringBuffer buffer = new StringBuffer(4096);
		String line;
		try {
			do {
				line = reader.readLine();
				if (line == null)
					break;
				buffer.append(line);
				// Every line, including the last, gets a "\n"; an empty file gives "".
				buffer.append("\n");
			} while (line != null);
		} catch (Exception e) {
			Log.e("[ShaderDB.loadSource]", "Could not load shader source", e);
			return null;
		}
		return buffer.toString();
	}

	/**
	 * Replace the template variables of a shader program and recompile it.
	 * @param programName Name of the shader program to alter.
	 * @param variables Variables to alter in the program.
	 */
	public void updateProgramVariables(String programName, Map<String, String> variables) {
		// programName must be defined in programs.txt; otherwise get returns null and the next
		// line throws NullPointerException.
		GLProgram program = programLinkage.get(programName);
		Map<String, String> vars = program.getVariables();
		// This edits the program's own map, so all earlier variables are replaced, not merged.
		vars.clear();
		vars.putAll(variables);
		program.compileShader(vertShaderSource, fragShaderSource);
	}

	/**
	 * Update the value of a single variable in the linkage data of the shader and recompile it.
	 * @param programName Name of program to alter.
	 * @param name Name of the variable to alter
	 * @param value New variable value.
	 */
	public void updateProgramVariable(String programName, String name, String value) {
		GLProgram program = programLinkage.get(programName);
		program.getVariables().put(name, value);
		program.compileShader(vertShaderSource, fragShaderSource);
	}

	/**
	 * Retrieve the ID of the shader program.
	 * @param program The name of the program to retrieve.
	 * @return ID of the shader.
	 */
	public int find(String program) {
		// The result is 0 if the last compile failed or the program was invalidated, and the call
		// throws if the name is unknown.
		return programLinkage.get(program).getProgramId();
	}
}
