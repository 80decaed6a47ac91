package com.melvilia.ta.utdid2.storage.prefs;

import java.io.File;

/**
 * A folder of preference sets, each kept in a file named after its set.
 */
public class ExternalPreferencesStore {
	private File dir;

	public ExternalPreferencesStore(String dirPath) {
		this.dir = new File(dirPath);
	}

	/** Reads the set anew from its file; mode is kept for SharedPreferences' form. */
	public ExternalPreferences getPreferences(String name, int mode) {
		return new ExternalPreferences(new File(this.dir, name));
	}
}
