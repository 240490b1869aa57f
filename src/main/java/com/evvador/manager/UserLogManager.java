package com.evvador.manager;

import android.content.Context;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;

/**
 * Holds the operator logged in for the whole process. A null log means nobody is logged in.
 */
public class UserLogManager {
    // You shouldn't need to get the instance more than once since it will not change.
    // Thus there is no need to make it volatile.
    private static UserLogManager mInstance;

    private UserLog log;

    private UserLogManager() { }

    // thread safe
    public static synchronized UserLogManager getInstance() {
        // For the first initialization
        if(mInstance == null) {
            mInstance = new UserLogManager();
        }
        return mInstance;
    }

    public UserLog getLog() {
        return log;
    }

    /**
     * Passing null logs out silently. The toast appears only when a user is set.
     */
    public void setLog(Context context, UserLog newLog) {
        this.log = newLog;
        if(UserLogManager.getInstance().getLog() != null)
            Toast.makeText(context, String.format(context.getString(R.string.logged), UserLogManager.getInstance().getLog().getFullName()), Toast.LENGTH_SHORT).show();
    }

}
