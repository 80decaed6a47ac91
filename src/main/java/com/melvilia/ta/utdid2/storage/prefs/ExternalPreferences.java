/*
 * Keeps a preference set in memory as a map that is loaded once from a serialized file and written
 * back whole on each commit. Readers query only the in-memory map. An Editor collects puts,
 * removes and a clear flag. Its commit applies the clear first, then the changes, then rewrites
 * the file and records the file's modification time, which isUpToDate compares against the file's
 * current time.
 */
package com.melvilia.ta.utdid2.storage.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a preference set kept as a file, its values typed String,
 * Integer, Long, Float or Boolean (a serialized map).
 */
public class ExternalPreferences {
	private File file;

	private HashMap<String, Object> values = new HashMap<String, Object>();

	/**
	 * Modification time of the file as of the load or the last successful commit.
	 */
	private long readModified = 0L;

	@SuppressWarnings("unchecked")
	ExternalPreferences(File file) {
		this.file = file;
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				this.values = (HashMap<String, Object>) in.readObject();
			} catch (Exception e) {
				// A missing, corrupt or non-HashMap file leaves values as the empty map it was
				// declared with.
				e.printStackTrace();
			}
		}
		// Taken even when the file is absent; File.lastModified gives 0 for a missing file, so
		// isUpToDate stays true until the file appears.
		this.readModified = file.lastModified();
	}

	public String getString(String key, String defValue) {
		Object value = this.values.get(key);
		// A value of another type under the key, such as an Integer, yields defValue instead of a
		// cast error.
		return value instanceof String ? (String) value : defValue;
	}

	public long getLong(String key, long defValue) {
		Object value = this.values.get(key);
		return value instanceof Long ? ((Long) value).longValue() : defValue;
	}

	public Map<String, ?> getAll() {
		// A copy, so callers' changes to the returned map don't reach values.
		return new HashMap<String, Object>(this.values);
	}

	/** Whether the file on disk is still the one this object read or wrote. */
	public boolean isUpToDate() {
		return this.file.lastModified() == this.readModified;
	}

	public Editor edit() {
		return new Editor();
	}

	public class Editor {
		private Map<String, Object> changes = new HashMap<String, Object>();

		private boolean clear = false;

		public Editor putString(String key, String value) {
			this.changes.put(key, value);
			return this;
		}

		public Editor putInt(String key, int value) {
			this.changes.put(key, Integer.valueOf(value));
			return this;
		}

		public Editor putLong(String key, long value) {
			this.changes.put(key, Long.valueOf(value));
			return this;
		}

		public Editor putFloat(String key, float value) {
			this.changes.put(key, Float.valueOf(value));
			return this;
		}

		public Editor putBoolean(String key, boolean value) {
			this.changes.put(key, Boolean.valueOf(value));
			return this;
		}

		/** A null value marks the key removed. */
		public Editor remove(String key) {
			this.changes.put(key, null);
			return this;
		}

		public Editor clear() {
			this.clear = true;
			return this;
		}

		public boolean commit() {
			// The clear runs before the changes, so clear().putString("a", "b") commits a map
			// holding only a.
			if (this.clear) {
				values.clear();
				this.clear = false;
			}
			for (Map.Entry<String, Object> change : this.changes.entrySet()) {
				// changes is a map, so only the last put or remove per key in one editor takes
				// effect.
				if (change.getValue() == null) {
					values.remove(change.getKey());
				} else {
					values.put(change.getKey(), change.getValue());
				}
			}
			this.changes.clear();
			// values is already updated before this write, so if writing throws, commit returns
			// false but the changes stay in memory.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(values);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Recording the new time keeps isUpToDate true after this object's own write.
			readModified = file.lastModified();
			return true;
		}
	}
}
