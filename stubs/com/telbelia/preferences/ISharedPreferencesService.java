// Stand-in for the AEVI SDK's ISharedPreferencesService: the remote store of preferences shared
// across apps. Nothing implements it here; the AEVI service would.
package com.telbelia.preferences;

import android.os.RemoteException;

import com.telbelia.preferences.internal.wrappers.SharedPreferenceTypeResult;
import com.telbelia.preferences.internal.wrappers.StringListValueResult;
import com.telbelia.printing.internal.wrappers.RemoteServiceResult;

import java.util.List;

public interface ISharedPreferencesService {

    StringListValueResult getAllKeys() throws RemoteException;

    SharedPreferenceTypeResult getType(String key) throws RemoteException;

    RemoteServiceResult<Integer> getInt(String key) throws RemoteException;

    RemoteServiceResult<Boolean> getBoolean(String key) throws RemoteException;

    RemoteServiceResult<Long> getLong(String key) throws RemoteException;

    RemoteServiceResult<Float> getFloat(String key) throws RemoteException;

    RemoteServiceResult<String> getString(String key) throws RemoteException;

    RemoteServiceResult<List<String>> getStringList(String key) throws RemoteException;

    void setInt(String key, int value) throws RemoteException;

    void setBoolean(String key, boolean value) throws RemoteException;

    void setLong(String key, long value) throws RemoteException;

    void setFloat(String key, float value) throws RemoteException;

    void setString(String key, String value) throws RemoteException;

    void setStringList(String key, List<String> values) throws RemoteException;

    void remove(String key) throws RemoteException;
}
