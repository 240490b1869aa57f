// Stand-in for the AEVI SDK's SharedPreferenceType: the type of a value in the shared preferences
// service.
package com.telbelia.preferences.internal;

public enum SharedPreferenceType {
    INT,
    BOOLEAN,
    LONG,
    FLOAT,
    STRING,
    STRING_LIST
}
