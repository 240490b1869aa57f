package com.telbelia.preferences;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stages changes in a copy of the current values and, on commit, sends only the differences to the
 * remote service and writes them into the current values, before the listeners hear of them.
 */
class AeviSharedPreferencesEditor implements SharedPreferences.Editor {

    private static final String TAG = AeviSharedPreferencesEditor.class.getSimpleName();

    private final ISharedPreferencesService service;
    private final Map<String, Object> currentValues;
    private final Map<String, Object> newValues;
    private List<SharedPreferences.OnSharedPreferenceChangeListener> changeListeners;
    private SharedPreferences sharedPreferences;

    AeviSharedPreferencesEditor(ISharedPreferencesService service, Map<String, Object>
            currentValues, List<SharedPreferences.OnSharedPreferenceChangeListener> changeListeners, SharedPreferences sharedPreferences) {
        this.service = service;
        this.currentValues = currentValues;
        this.changeListeners = changeListeners;
        this.sharedPreferences = sharedPreferences;
        // Starts as a full copy, so remove and clear take effect only when commit diffs this map
        // against currentValues.
        this.newValues = new HashMap<>(currentValues);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        if (value == null) {
            newValues.remove(key);
        } else {
            newValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        if (values == null) {
            newValues.remove(key);
        } else {
            newValues.put(key, values);
        }
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        newValues.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        newValues.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        newValues.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        newValues.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        newValues.remove(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        newValues.clear();
        return this;
    }

    @Override
    public void apply() {
        // Runs commit synchronously on the calling thread and discards its result.
        commit();
    }

    @Override
    public boolean commit() {
        // Takes the union of both key sets so that keys present only in currentValues, which are
        // removed ones, are still visited.
        Set<String> allKeys = new HashSet<>(newValues.keySet());
        allKeys.addAll(currentValues.keySet());

        try {
            for (String key : allKeys) {
                // An unchanged value causes no write and no listener call.
                if (newValues.containsKey(key) && currentValues.containsKey(key) && !newValues.get(key).equals(currentValues.get(key))) {
                    Log.d(TAG, "Updating key " + key);

                    // Updated key.
                    writeValue(key, newValues.get(key));
                    currentValues.put(key, newValues.get(key));
                    notifyListeners(key);
                }

                if (newValues.containsKey(key) && !currentValues.containsKey(key)) {
                    Log.d(TAG, "Creating key " + key);
                    // New key added.
                    writeValue(key, newValues.get(key));
                    currentValues.put(key, newValues.get(key));
                    notifyListeners(key);
                }

                // A key missing from newValues was removed or cleared since the editor was
                // created.
                if (!newValues.containsKey(key)) {
                    Log.d(TAG, "Deleting key " + key);
                    // Delete key.
                    service.remove(key);
                    currentValues.remove(key);
                    notifyListeners(key);
                }
            }
        } catch (RemoteException e) {
            // The first RemoteException stops the loop. Keys handled before it stay written, and
            // their listeners have already been called.
            return false;
        }

        return true;
    }

    private void notifyListeners(String key) {
        for (SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener : changeListeners) {
            onSharedPreferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    private void writeValue(String key, Object value) throws RemoteException {
        if (value instanceof Integer) {
            service.setInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            service.setBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            service.setLong(key, (Long) value);
        } else if (value instanceof Float) {
            service.setFloat(key, (Float) value);
        } else if (value instanceof String) {
            service.setString(key, (String) value);
        } else if (value instanceof Set) {
            // The service stores string lists, so the set is sent as a list whose order follows
            // the set's iteration order.
            service.setStringList(key, new ArrayList((Set<String>) value));
        } else {
            throw new IllegalArgumentException(String.format("value of type %s is not recognized", value.getClass()));
        }
    }
}
