// Stand-in for the AEVI SDK's StringListValueResult: a list of strings, or an error.
package com.telbelia.preferences.internal.wrappers;

import com.telbelia.printing.internal.wrappers.RemoteServiceResult;

import java.util.List;

public class StringListValueResult extends RemoteServiceResult<List<String>> {

    public StringListValueResult(List<String> values) {
        super(values);
    }
}
