package com.pridalio.android.paycologin.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridalio.android.paycologin.auth.PaycoLoginInstance;
import com.pridalio.android.paycologin.log.Logger;
import com.pridalio.android.paycologin.util.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base shared preference class.
 */
public class BaseSharedPreference {
    /**
     * Log tag for failures that this class catches and logs instead of throwing.
     */
    private static final String TAG = BaseSharedPreference.class.getSimpleName();

    private String prefName;
    private int prefMode = Context.MODE_PRIVATE;

    /** Auto commit. (defalt: true) */
    private boolean autoCommit = true;

    /** Use commit() instead of apply() when writing. (defalt: false) */
    private boolean commitOnUiThread = false;

    /** Data 캐쉬 무시 여부. (defalt: false) */
    private boolean ignoreDataMap = false;

    /** Crypto 적용 여부. (defalt: false) */
    private boolean encrypt = false;

    /** Data 캐시. */
    private Map<String, Object> dataMap;

    /** 수정된 데이터 캐시. */
    private Map<String, Object> dirtyMap;
    
    public BaseSharedPreference() {}
 
    /**
     * Both constructors route through the setters, so a subclass overriding them sees the values.
     */
    public BaseSharedPreference(String prefName, int prefMode) {
        setPrefName(prefName);
        setPrefMode(prefMode);
    }

    public BaseSharedPreference(String prefName, int prefMode, boolean userDependent) {
        setPrefName(prefName);
        setPrefMode(prefMode);
    }

    /**
     * 설정된 preference 명을 반환한다.
     * @return preference name
     */
    public String getPrefName() {
        return prefName;
    }

    /**
     * preference 명을 설정한다.
     * @param prefName preference name
     */
    public void setPrefName(String prefName) {
        this.prefName = prefName;
    }

    /**
     * 설정된 preference mode 를 반환한다.
     * @return preference mode
     */
    public int getPrefMode() {
        return prefMode;
    }

    /**
     * preference mode 를 설정한다.
     * @param prefMode preference mode
     */
    public void setPrefMode(int prefMode) {
        this.prefMode = prefMode;
    }

    /**
     * Auto commit 가능여부를 반환한다.<br>
     * 기본은 Auto commit 가능.
     * @return autocommit
     */
    public boolean getAutoCommit() {
        return this.autoCommit;
    }

    /**
     * Auto commit 가능여부를 설정한다.<br>
     * 기본은 Auto commit 가능.
     * @param autocommit
     */
    public void setAutoCommit(boolean autocommit) {
        this.autoCommit = autocommit;
    }

    /**
     * App context 를 반환한다.
     * @return App context
     */
    public Context getContext() {
        return PaycoLoginInstance.getInstance().getAppContext();
    }

    /**
     * Commit/Apply on ui thread 활성화 여부를 반환한다.
     * @return Flag for enable commit on ui thread
     */
    public boolean getCommitOnUiThread() {
        return this.commitOnUiThread;
    }

    /**
     * Commit/Apply on ui thread 활성화 여부를 설정한다.
     * @param enable Flag for enable commit on ui thread
     */
    public void setCommitOnUiThread(boolean enable) {
        this.commitOnUiThread = enable;
    }

    /**
     * Data 캐시사용 여부를 반환한다.
     * @return Flag for ignore data caching
     */
    public boolean getIgnoreDataMap() {
        return this.ignoreDataMap;
    }

    /**
     * Data 캐시사용 여부를 설정한다.
     * @param ignore Flag for ignore data caching
     */
    public void setIgnoreDataMap(boolean ignore) {
        this.ignoreDataMap = ignore;
    }

    /**
     * 암호화 여부를 반환한다.
     * @return Flag for encrypting
     */
    public boolean getEncrypt() {
        return this.encrypt;
    }

    /**
     * 암호화 여부를 설정한다.
     * @param encrypt Flag for encrypting
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * Shared preferences 객체를 반환한다.
     * @return SharedPreferences 객체
     */
    protected SharedPreferences getSharedPreferences() {
        // The file name and mode come from getPrefName()/getPrefMode(), so a subclass overriding
        // those getters decides which file is read, and the fields are ignored.
        return getContext().getSharedPreferences(getPrefName(), getPrefMode());
    }

    /**
     * 설정된 데이터 맵을 반환한다.
     * @return Data 맵
     */
    protected Map<String, Object> getDataMap() {
        // Created lazily, so setDataMap(null) makes the next call start from an empty cache.
        if (this.dataMap == null) {
            this.dataMap = new HashMap<String, Object>();
        }

        return this.dataMap;
    }

    /**
     * 데이터 맵을 설정한다.
     * @param dataMap
     */
    protected void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
    
    /**
     * 설정된 수정된 데이터 캐시 맵을 반환한다.
     * @return Dirty 데이터 캐시 맵
     */
    protected Map<String, Object> getDirtyMap() {
        // Created lazily, like the data map, so setDirtyMap(null) resets commit() tracking.
        if (this.dirtyMap == null) {
            this.dirtyMap = new HashMap<String, Object>();
        }

        return this.dirtyMap;
    }

    /**
     * 수정된 데이터 캐시 맵을 설정한다.
     * @param dirtyMap
     */
    protected void setDirtyMap(Map<String, Object> dirtyMap) {
        this.dirtyMap = dirtyMap;
    }

    /**
     * 파라미터로 지정한 값을 암호화 하여 반환한다.
     * @param val 암호화 할 값
     * @return 암호화 된 값
     */
    protected String encode(String val) {
        // On any failure the input comes back unchanged, so callers cannot tell an encoded value
        // from a raw one.
        try {
            return CryptoUtils.encode(val);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return val;
    }

    /**
     * 파라미터로 지정한 값을 복호화 하여 반환한다.
     * @param val 복호화 할 값
     * @return 복호화 된 값
     */
    protected String decode(String val) {
        // On any failure the input comes back unchanged, so a value that was never encoded is
        // returned as stored.
        try {
            return CryptoUtils.decode(val);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return val;
    }

    /**
     * Preference 값을 읽는다.
     * @param key Preference key
     * @return Preference value
     */
    public Object get(String key) {
        return get(key, null);
    }

    /**
     * 디폴트 값을 가진 Preference 값을 읽는다.
     * @param key Preference key
     * @param defaultValue default value
     * @return Preference value
     */
    public Object get(String key, Object defaultValue) {
    	// With the cache ignored, every call reads storage, and neither dataMap nor dirtyMap is
    	// touched.
    	if (ignoreDataMap) {
            SharedPreferences pref = getSharedPreferences();
            if (getEncrypt()) {
                // Encrypted values are stored as strings, so they are read untyped and decoded.
                // The type of defaultValue plays no part here.
                Object val =  pref.getAll().get(key);
        		if (val == null) {
        			return defaultValue;
        		} else {
        			return this.decode(val.toString());
        		}
        	} else {
        		// The typed getter is chosen by the default's class. The stored value must have
        		// the same type, or the platform getter throws ClassCastException; String and
        		// Double defaults read the stored value untyped instead.
        		if (defaultValue != null) {
        			if (defaultValue instanceof String) {
        			    // Any stored type is returned as it is, and getString() renders it as text.
        			    return pref.contains(key) ? pref.getAll().get(key) : defaultValue;
        			} else if (defaultValue instanceof Long) {
        			    return pref.getLong(key, (Long)defaultValue);
        			} else if (defaultValue instanceof Integer) {
        			    return pref.getInt(key, (Integer)defaultValue);
        			} else if (defaultValue instanceof Float) {
        			    return pref.getFloat(key, (Float)defaultValue);
        			} else if (defaultValue instanceof Double) {
        			    // SharedPreferences has no double type and put() stores a Double as text, so
        			    // the stored value is returned untyped and getDouble() parses it.
        			    return pref.contains(key) ? pref.getAll().get(key) : defaultValue;
        			}
        		}
        		// A null default, or a type not listed above such as Boolean, ends here: the raw
        		// stored value, or null when the key is absent.
        		return pref.getAll().get(key);
        	}
        } else {
    		// On a cache miss the whole file is loaded into the cache, but only if the key exists
    		// in storage. Keys absent from storage hit storage on every call.
    		if (getDataMap().containsKey(key) == false) {
                SharedPreferences pref = getSharedPreferences();
    			if (pref.contains(key)) {
    				// 스토리지로 부터 읽은 데이터 맵에 반영
    				Map<String, ?> prefData = pref.getAll();
    				for (Map.Entry<String, ?> entry : prefData.entrySet()) {
                        // 한프로세스내 다른 스레드가 저장한 값을 덮어 쓰는 것을 방지하기 위해
                        // 새로 변경된 맵에 값이 있는 경우는 변경하지 않는다.
    					if (getDataMap().containsKey(entry.getKey()) == false) {
	    					Object value = entry.getValue();
                            // Null and empty values are cached as they are, without decoding.
                            if (getEncrypt() && value != null && value.toString().length() > 0) {
                                value = this.decode(value.toString());
                            }

                            getDataMap().put(entry.getKey(), value);
                            // Loaded values are also recorded as dirty, so commit() treats them as
                            // already written and skips them.
                            getDirtyMap().put(entry.getKey(), value);
                        }
    				}
    			}
	        }

	        if (getDataMap().containsKey(key)) {
	            return getDataMap().get(key);
	        } else {
	            return defaultValue;
	        }
        }
    }

    /**
     * Preference 값을 정수로 읽는다.
     * @param key
     * @param defaultValue
     * @return
     */
    public int getInt(String key, int defaultValue) {
        // The int default is boxed to Integer, so the ignore-cache path reads via getInt. Decoded
        // values arrive as strings and are parsed.
        Object value = get(key, defaultValue);
        if (value == null) {
            return defaultValue;
        } else if (value instanceof Integer) {
            return ((Integer)value).intValue();
        } else if (value instanceof Long) {
            // A stored Long is narrowed, keeping only the low 32 bits: 4294967297L -> 1.
            return ((Long)value).intValue();
        } else {
            try {
                return Integer.parseInt(value.toString());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        return defaultValue;
    }

    /**
     * Preference 값을 long 형으로 읽는다.
     * @param key
     * @param defaultValue
     * @return
     */
    public long getLong(String key, long defaultValue) {
        // The long default is boxed to Long. Strings, including decoded ones, are parsed.
        Object lng = get(key, defaultValue);
        if (lng == null) {
            return defaultValue;
        } else if (lng instanceof Integer) {
            return ((Integer)lng).intValue();
        } else if (lng instanceof Long) {
            return ((Long)lng).longValue();
        } else {
            try {
                return Long.parseLong(lng.toString());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        return defaultValue;
    }

    /**
     * Preference 값을 boolean 형으로 읽는다.
     * @param key
     * @return
     */
    public Boolean getBoolean(String key) {
        // Null means absent. Strings other than "true" (case-insensitive) give false, because
        // parseBoolean does not throw.
        Object obj = get(key, null);
        if (obj == null) {
            return null;
        } else if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        } else {
            try {
                return Boolean.parseBoolean(obj.toString());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Preference 값을 float 형으로 읽는다.
     * @param key
     * @param defaultValue
     * @return
     */
    public float getFloat(String key, float defaultValue) {
        // A stored Long is not matched here; it falls through to parsing its text.
        Object flt = get(key, defaultValue);
        if (flt == null) {
            return defaultValue;
        } else if (flt instanceof Float) {
            return ((Float)flt).floatValue();
        } else if (flt instanceof Double) {
            return ((Double)flt).floatValue();
        } else if (flt instanceof Integer) {
            return ((Integer)flt).intValue();
        } else {
            try {
                return Float.parseFloat(flt.toString());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        return defaultValue;
    }

    /**
     * Preference 값을 double 형으로 읽는다.
     * @param key
     * @param defaultValue
     * @return
     */
    public double getDouble(String key, double defaultValue) {
        // A Double stored with put() is text in storage and is parsed back below.
        Object dbl = get(key, defaultValue);
        if (dbl == null) {
            return defaultValue;
        } else if (dbl instanceof Double) {
            return ((Double)dbl).doubleValue();
        } else if (dbl instanceof Float) {
            return ((Float)dbl).floatValue();
        } else if (dbl instanceof Integer) {
            return ((Integer)dbl).intValue();
        } else {
            try {
                return Double.parseDouble(dbl.toString());
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }

        return defaultValue;
    }

    /**
     * Preference 값을 문자열로 읽는다.
     * @param key
     * @param defaultValue
     * @return Preference string value
     */
    public String getString(String key, String defaultValue) {
        // Any non-null value is rendered with toString, so numbers and booleans come back as text.
        Object str = get(key, defaultValue);
        return (str != null)?str.toString():defaultValue;
    }

    /**
     * Preference 값을 설정한다.
     * @param key Preference key
     * @param value Preference value
     */
    public void put(String key, Object value) {
        // In auto-commit mode the value is written through at once. Otherwise it only goes into
        // the cache until commit().
        if (getAutoCommit()) {
            SharedPreferences pref = getSharedPreferences();
            SharedPreferences.Editor editor = pref.edit();

            // Encrypted values are always stored as encoded strings, so their original type is
            // lost and readers parse them back.
            if (getEncrypt() && value != null) {
                putData(editor, key, this.encode(value.toString()));
            } else {
                putData(editor, key, value);
            }
            
            commitEditor(editor);
        }

		// The cache is updated in both modes. dirtyMap is left alone, so commit() sees the key as
		// changed.
		getDataMap().put(key, value);
	}

	public void put(String key, boolean value) {
		put(key, Boolean.valueOf(value));
	}

	public void put(String key, int value) {
		put(key, Integer.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, Long.valueOf(value));
	}
	
    /**
     * Preference 로 부터 저장을 수행한다.
     * @param editor SharedPreference Editor
     */
    private void commitEditor(SharedPreferences.Editor editor) {
        // The default is apply(), which writes asynchronously. Setting commitOnUiThread switches
        // to commit(), which blocks the calling thread until written.
        if (!getCommitOnUiThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Preference 값을 스토리지 영역에 기록한다.
     */
    public void commit() {
        // Only acts in deferred mode. After writing, it switches auto-commit back on, so deferred
        // mode lasts for a single batch.
        if (getAutoCommit()) {
            return;
        }
        
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();

        // Commit all of data
        for (Map.Entry<String, Object> entry : getDataMap().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 마지막 commit 이후 변경된 데이터만 업데이트 한다.
            if (getDirtyMap().containsKey(key) == false || getDirtyMap().get(key) != value) {
                // Encrypted as put() does in auto-commit mode.
                putData(editor, key, getEncrypt() && value != null ? this.encode(value.toString()) : value);

                getDirtyMap().put(key, value);
            }
        }
        
        commitEditor(editor);
        
        setAutoCommit(true);
    }

    /**
     * 설정된 preference 의 전체 값을 제거한다.
     */
    public void clear() {
        SharedPreferences pref = getSharedPreferences();
        SharedPreferences.Editor editor = pref.edit();
        
        editor.clear();
        
        commitEditor(editor);

        // Storage and both caches are emptied, and auto-commit is switched back on.
        getDataMap().clear();
        getDirtyMap().clear();

        setAutoCommit(true);
    }
    
    /**
     * 설정된 키에 해당하는 값의 존재 여부 반환하다.
     * @param key 값을 체크할 키
     * @return 존재여부 값
     */
    public boolean containsValue(String key) {
        // Checks storage only, so a value put in deferred mode before commit() is not seen.
        return getSharedPreferences() != null && getSharedPreferences().contains(key);
    }

    /**
     * 설정된 키에 해당하는 값을 제거한다.
     * @param key 값을 제거할 키
     */
    public boolean removeValue(String key) {
        // Storage and both caches drop the key. The result is true once the removal is handed to
        // the editor.
        boolean bResult = false;
        
        try {
            if (getSharedPreferences() != null) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.remove(key);
                commitEditor(editor);
                getDataMap().remove(key);
                getDirtyMap().remove(key);
                
                bResult = true;
            }
        } catch (Exception ex) {}
        
        return bResult;
    }

    /**
     * Put value to preference.
     * @param editor SharedPreference.Editor
     * @param key Preference key
     * @param value Preference value
     */
    private void putData(SharedPreferences.Editor editor, String key, Object value) {
        // Double and other types fall through to putString as text; getDouble() and the others
        // parse it back.
        if (value instanceof Integer) {
            editor.putInt(key, ((Integer)value).intValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean)value).booleanValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long)value).longValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float)value).floatValue());
        } else {
            if (value != null) {
                editor.putString(key, value.toString());
            } else {
                // Per the SharedPreferences.Editor contract, putString with null is the same as
                // removing the key.
                editor.putString(key, null);
            }
        }
    }
}
