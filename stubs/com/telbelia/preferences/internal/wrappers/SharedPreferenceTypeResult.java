// Stand-in for the AEVI SDK's SharedPreferenceTypeResult: the type of a key, or an error.
package com.telbelia.preferences.internal.wrappers;

import com.telbelia.preferences.internal.SharedPreferenceType;
import com.telbelia.printing.internal.wrappers.RemoteServiceResult;

public class SharedPreferenceTypeResult extends RemoteServiceResult<SharedPreferenceType> {

    public SharedPreferenceTypeResult(SharedPreferenceType type) {
        super(type);
    }
}
