package com.pelbevik.braina.util.account;

import com.pelbevik.braina.App;
import com.pelbevik.braina.data.model.AccountInfo;

/**
 * Fills AccountInfo from the stored credential.
 */
public class AccountInfoGrabber {
    /** Reads the stored credential, which also sets App.userName. */
    public static void init() {
        App.loadCredentials();
        AccountInfo.setUserName(App.userName);
    }

    public static void clear() {
        AccountInfo.setUserName("");
    }
}
