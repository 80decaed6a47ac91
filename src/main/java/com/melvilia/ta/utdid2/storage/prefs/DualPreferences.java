/*
 * Mirrors one named preference set between the app's private SharedPreferences and an
 * ExternalPreferences copy kept in a folder on external storage. The constructor reads the storage
 * state, opens both sides and copies the whole set from one side to the other, choosing the
 * direction by the "t" write stamps or, in multi-process mode, by the "t2" stamps. putString and
 * remove only stage changes on the two editors, and nothing reaches storage until commit().
 * commit() also stamps "t", reloads both sides and opens the external copy if storage was mounted
 * after construction. getString reads the local side first and falls back to the external one.
 */
package com.melvilia.ta.utdid2.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.melvilia.ta.utdid2.util.text.StringUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a set of preferences both in the app's SharedPreferences and in a
 * copy on external storage, syncing whichever side is newer.
 */
public class DualPreferences {
	/**
	 * Name of the preference set, used for both the local SharedPreferences and the external copy.
	 */
	private String prefName = "";

	/**
	 * Folder under the external storage root that holds the external copy; when empty, the
	 * constructor opens no external copy.
	 */
	private String dirName = "";

	private boolean enabled = false;

	/**
	 * Both storage flags are set only in the constructor and are not updated when the storage
	 * state changes later.
	 */
	private boolean externalMounted = false;

	private boolean externalWritable = false;

	/**
	 * Replaced with a fresh instance after each copy into it and after each commit, so later reads
	 * see the stored data.
	 */
	private SharedPreferences localPrefs = null;

	private ExternalPreferences externalPrefs = null;

	/**
	 * Created once by prepareEditors and kept across commits, so staged edits accumulate until the
	 * next commit().
	 */
	private SharedPreferences.Editor localEditor = null;

	private ExternalPreferences.Editor externalEditor = null;

	private Context mContext = null;

	/**
	 * Assigned as a side effect of getExternalStore; commit() reloads the external copy through
	 * it.
	 */
	private ExternalPreferencesStore externalStore = null;

	/**
	 * When true, commit() does not write "t" and the constructor syncs by "t2" instead of "t".
	 */
	private boolean multiProcess = false;

	public DualPreferences(Context context, String dirName, String prefName,
			boolean enabled, boolean multiProcess) {
		this.enabled = enabled;
		this.multiProcess = multiProcess;
		long tsLocal = 0;
		long tsExternal = 0;
		this.prefName = prefName;
		this.dirName = dirName;
		this.mContext = context;
		if (this.mContext != null) {
			this.localPrefs = this.mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			// A missing "t" reads as 0, meaning this side was never committed in single-process
			// mode.
			tsLocal = this.localPrefs.getLong("t", 0L);
		}
		String state = null;
		// A thrown exception leaves state null, which the next check treats like unmounted
		// storage.
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Mounted gives both flags true, mounted read-only gives only the mounted flag, and any
		// other or unreadable state gives both false.
		if (!StringUtil.isEmpty(state))
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				this.externalWritable = true;
				this.externalMounted = true;
			} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				this.externalMounted = true;
				this.externalWritable = false;
			} else {
				this.externalWritable = false;
				this.externalMounted = false;
			}
		else {
			this.externalWritable = false;
			this.externalMounted = false;
		}
		// The external copy is opened only with a Context and a non-empty folder name; any
		// exception while opening or syncing it is swallowed below, leaving tsExternal at whatever
		// was read.
		if ((this.externalMounted) || (this.externalWritable))
			if ((this.mContext != null)
					&& (!StringUtil.isEmpty(dirName))) {
				this.externalStore = getExternalStore(dirName);
				if (this.externalStore != null) {
					try {
						this.externalPrefs = this.externalStore.getPreferences(prefName, Context.MODE_PRIVATE);
						tsExternal = this.externalPrefs.getLong("t", 0L);
						// Example: local t=200 and external t=100 copies local over external,
						// while local 100 and external 200 copies the other way; the side copied
						// into is reopened afterwards.
						if (!multiProcess) {
							// the side with the newer "t" timestamp wins
							if (tsLocal > tsExternal) {
								copyPrefs(this.localPrefs, this.externalPrefs);
								this.externalPrefs = this.externalStore.getPreferences(
										prefName, Context.MODE_PRIVATE);
							} else if (tsLocal < tsExternal) {
								copyPrefs(this.externalPrefs, this.localPrefs);
								this.localPrefs = this.mContext
										.getSharedPreferences(prefName, Context.MODE_PRIVATE);
							} else if (tsLocal == tsExternal) {
								// Equal stamps also copy local over external, so two sides with
								// the same write time still get the external copy rebuilt from
								// local.
								copyPrefs(this.localPrefs, this.externalPrefs);
								this.externalPrefs = this.externalStore.getPreferences(
										prefName, Context.MODE_PRIVATE);
							}

						} else {
							// in multi-process mode the "t2" creation stamps decide
							tsLocal = this.localPrefs.getLong("t2", 0L);
							// Here the side with the smaller non-zero "t2" is the source: local
							// 100 and external 300 copy local over external. A 0 stamp counts as
							// unset, so that side takes the other side's data; both 0 falls to the
							// equal case and copies local over external.
							tsExternal = this.externalPrefs.getLong("t2", 0L);
							if ((tsLocal < tsExternal) && (tsLocal > 0L)) {
								copyPrefs(this.localPrefs, this.externalPrefs);
								this.externalPrefs = this.externalStore.getPreferences(
										prefName, Context.MODE_PRIVATE);
							} else if ((tsLocal > tsExternal)
									&& (tsExternal > 0L)) {
								copyPrefs(this.externalPrefs, this.localPrefs);
								this.localPrefs = this.mContext
										.getSharedPreferences(prefName, Context.MODE_PRIVATE);
							} else if ((tsLocal == 0L) && (tsExternal > 0L)) {
								copyPrefs(this.externalPrefs, this.localPrefs);
								this.localPrefs = this.mContext
										.getSharedPreferences(prefName, Context.MODE_PRIVATE);
							} else if ((tsExternal == 0L) && (tsLocal > 0L)) {
								copyPrefs(this.localPrefs, this.externalPrefs);
								this.externalPrefs = this.externalStore.getPreferences(
										prefName, Context.MODE_PRIVATE);
							} else if (tsLocal == tsExternal) {
								copyPrefs(this.localPrefs, this.externalPrefs);
								this.externalPrefs = this.externalStore.getPreferences(
										prefName, Context.MODE_PRIVATE);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		long now = System.currentTimeMillis();
		// Writes a fresh "t2" to both sides when the compared stamps differ or are both 0, and in
		// multi-process mode only when both are 0. Example: single-process with local t=50 and
		// external t=80 gets a new "t2" on both sides after the copy; equal non-zero stamps get
		// none.
		if (((tsLocal != tsExternal) || ((tsLocal == 0L) && (tsExternal == 0L)))
				&& ((!this.multiProcess) || ((this.multiProcess)
						&& (tsLocal == 0L) && (tsExternal == 0L)))) {
			if (this.localPrefs != null) {
				SharedPreferences.Editor editor = this.localPrefs.edit();
				editor.putLong("t2", now);
				editor.commit();
			}
			try {
				if (this.externalPrefs != null) {
					ExternalPreferences.Editor externalEditor = this.externalPrefs
							.edit();
					externalEditor.putLong("t2", now);
					externalEditor.commit();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null when getExternalDir gives no folder; on success it also stores the new store in
	 * externalStore, which commit() later relies on.
	 */
	private ExternalPreferencesStore getExternalStore(String dirName) {
		ExternalPreferencesStore store = null;
		File extDir = getExternalDir(dirName);
		if (extDir != null) {
			this.externalStore = new ExternalPreferencesStore(extDir.getAbsolutePath());
			store = this.externalStore;
		}
		return store;
	}

	private File getExternalDir(String dirName) {
		File externalDir = Environment.getExternalStorageDirectory();
		File dir = null;
		if (externalDir != null) {
			// The path is the external storage root, the platform separator and dirName; the
			// folder is created when it does not exist yet.
			dir = new File(String.format("%s%s%s",
					externalDir.getAbsolutePath(), File.separator, dirName));
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * Makes dst a copy of src: dst is cleared, then every String, Integer, Long, Float and Boolean
	 * entry is written and committed, including the "t" and "t2" stamps. Entries of other types
	 * are dropped. A null side or editor leaves dst untouched.
	 */
	private void copyPrefs(SharedPreferences src, ExternalPreferences dst) {
		if ((src == null) || (dst == null)) {
			return;
		}
		ExternalPreferences.Editor dstEditor = dst.edit();
		if (dstEditor == null) {
			return;
		}
		dstEditor.clear();
		Map<String, ?> map = src.getAll();
		Iterator<String> keys = map.keySet().iterator();
		String key = "";
		Object value = null;
		while (keys.hasNext()) {
			key = keys.next();
			value = map.get(key);
			if ((value instanceof String)) {
				dstEditor.putString(key, (String) value);
			} else if ((value instanceof Integer)) {
				dstEditor.putInt(key, ((Integer) value).intValue());
			} else if ((value instanceof Long)) {
				dstEditor.putLong(key, ((Long) value).longValue());
			} else if ((value instanceof Float)) {
				dstEditor.putFloat(key, ((Float) value).floatValue());
			} else if ((value instanceof Boolean))
				dstEditor.putBoolean(key, ((Boolean) value).booleanValue());
		}
		dstEditor.commit();
	}

	/**
	 * The same copy in the other direction, from the external copy into SharedPreferences, with
	 * the same clearing and type filter.
	 */
	private void copyPrefs(ExternalPreferences src, SharedPreferences dst) {
		if ((src == null) || (dst == null)) {
			return;
		}
		SharedPreferences.Editor dstEditor = dst.edit();
		if (dstEditor == null) {
			return;
		}
		dstEditor.clear();
		Map<String, ?> map = src.getAll();
		Iterator<String> keys = map.keySet().iterator();
		String key = null;
		Object value = null;
		while (keys.hasNext()) {
			key = keys.next();
			value = map.get(key);
			if ((value instanceof String)) {
				dstEditor.putString(key, (String) value);
			} else if ((value instanceof Integer)) {
				dstEditor.putInt(key, ((Integer) value).intValue());
			} else if ((value instanceof Long)) {
				dstEditor.putLong(key, ((Long) value).longValue());
			} else if ((value instanceof Float)) {
				dstEditor.putFloat(key, ((Float) value).floatValue());
			} else if ((value instanceof Boolean))
				dstEditor.putBoolean(key, ((Boolean) value).booleanValue());
		}
		dstEditor.commit();
	}

	/**
	 * Returns the external copy's isUpToDate result, or false when there is no external copy. When
	 * it is not up to date, commit() runs, which writes any staged edits and reloads both sides.
	 */
	private boolean syncEditor() {
		boolean result = false;
		if (this.externalPrefs != null) {
			result = this.externalPrefs.isUpToDate();
			if (!result)
				commit();
		}
		return result;
	}

	/**
	 * Editors are created on first use only; the external one also needs external storage to have
	 * been writable at construction.
	 */
	private void prepareEditors() {
		if (this.localEditor == null) {
			if (this.localPrefs != null) {
				this.localEditor = this.localPrefs.edit();
			}
		}
		if (this.externalWritable) {
			if (this.externalEditor == null) {
				if (this.externalPrefs != null) {
					this.externalEditor = this.externalPrefs.edit();
				}
			}
		}
		// Runs before a new edit is staged, so an out-of-date external copy causes earlier staged
		// edits to be committed first.
		syncEditor();
	}

	public boolean commit() {
		// One timestamp is taken per commit and written as "t" only in single-process mode.
		long ts = System.currentTimeMillis();
		// Stays true unless the local editor or an existing external editor reports a failed
		// commit.
		boolean commitOk = true;
		if (this.localEditor != null) {
			if (!this.multiProcess) {
				if (this.localPrefs != null) {
					this.localEditor.putLong("t", ts);
				}
			}
			commitOk = this.localEditor.commit();
		}
		if (this.localPrefs != null) {
			if (this.mContext != null) {
				this.localPrefs = this.mContext.getSharedPreferences(
						this.prefName, Context.MODE_PRIVATE);
			}
		}
		String state = null;
		try {
			state = Environment.getExternalStorageState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!StringUtil.isEmpty(state)) {
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				// Storage mounted after construction: the external copy is opened here and filled
				// from local in single-process mode, or local is filled from it in multi-process
				// mode. Its editor is created but not committed on this pass.
				if (this.externalPrefs == null) {
					ExternalPreferencesStore store = getExternalStore(this.dirName);
					if (store != null) {
						this.externalPrefs = store.getPreferences(
								this.prefName, Context.MODE_PRIVATE);
						if (!this.multiProcess) {
							copyPrefs(this.localPrefs, this.externalPrefs);
						} else {
							copyPrefs(this.externalPrefs, this.localPrefs);
						}
						this.externalEditor = this.externalPrefs.edit();
					}
				} else if ((this.externalEditor != null)
						&& (!this.externalEditor.commit())) {
					commitOk = false;
				}
			}
			// Reloads the external copy through externalStore so later reads see what was just
			// committed.
			if ((state.equals(Environment.MEDIA_MOUNTED))
					|| ((state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) && (this.externalPrefs != null))) {
				try {
					if (this.externalStore != null) {
						this.externalPrefs = this.externalStore.getPreferences(
								this.prefName, Context.MODE_PRIVATE);
					}
				} catch (Exception e) {
				}
			}
		}

		return commitOk;
	}

	public String getString(String name) {
		// May trigger commit() when the external copy is out of date, so pending edits are written
		// before reading.
		syncEditor();
		String retString = "";
		if (this.localPrefs != null) {
			retString = this.localPrefs.getString(name, "");
			// An empty local value counts as missing: local "" and external "abc" returns "abc",
			// and a key absent on both sides returns "".
			if (!StringUtil.isEmpty(retString)) {
				return retString;
			}
		}
		if (this.externalPrefs != null) {
			return this.externalPrefs.getString(name, "");
		}
		return "";
	}

	public void putString(String name, String value) {
		// "t" is reserved for commit's timestamp and empty names are ignored; the value is only
		// staged until commit().
		if ((StringUtil.isEmpty(name)) || (name.equals("t"))) {
			return;
		}
		prepareEditors();
		if (this.localEditor != null) {
			this.localEditor.putString(name, value);
		}
		if (this.externalEditor != null)
			this.externalEditor.putString(name, value);
	}

	public void remove(String name) {
		// Same guards as putString; the removal is staged on both editors and takes effect on
		// commit().
		if ((StringUtil.isEmpty(name)) || (name.equals("t"))) {
			return;
		}
		prepareEditors();
		if (this.localEditor != null) {
			this.localEditor.remove(name);
		}
		if (this.externalEditor != null)
			this.externalEditor.remove(name);
	}
}
