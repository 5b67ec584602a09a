/*
 * Loads every asset under Models whose name contains .mdl through one ModelLoader, and keys each
 * result by the name the model reports, not by its file name. The remaining methods forward GPU
 * and memory lifecycle calls to every loaded model.
 */
package com.renneza.engine3d;

import android.content.res.AssetManager;
import android.util.Log;

import com.renneza.engine3d.model.Model;
import com.renneza.engine3d.model.ModelLoader;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ModelLibrary {
	private Map<String, Model> modelMap = new TreeMap<String, Model>();

	public void loadFromAssets(AssetManager assets) {
		// The map is cleared first, so if listing the assets fails the library stays empty.
		modelMap.clear();
		try {
			String[] files = assets.list("Models");
			ModelLoader modelLoader = new ModelLoader();
			for (String name : files) {
				// Ignore directories
				if (!(new File(name).isDirectory())) {
					// Find any .mdl file
					if (name.contains(".mdl")) {
						try {
							Model model = modelLoader.loadModel(assets, name);
							modelMap.put(model.getName(), model);
						} catch (Exception ex) {
							// A file that fails to load is logged and skipped, and the rest still
							// load.
							Log.e("ModelLibrary.loadFromAssets",
									String.format("Could not load model: %s",
											name));
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("ModelLibrary.loadFromAssets",
					"Failed to access assets list.");
		}
	}

	public void cacheModels() {
		for (Model model : modelMap.values()) {
			model.cacheMeshes();
		}
	}

	public void invalidateModels() {
		for (Model model : modelMap.values()) {
			model.invalidateMeshes();
		}
	}

	public void releaseGpu() {
		for (Model model : modelMap.values()) {
			model.releaseGpu();
		}
	}

	public void releaseSystem() {
		for (Model model : modelMap.values()) {
			model.releaseSystem();
		}
	}

	public Model findModel(String name) {
		return modelMap.get(name);
	}

	public Collection<Model> getAllModels() {
		// Returns the map's live values view, in name order.
		return modelMap.values();
	}
}
