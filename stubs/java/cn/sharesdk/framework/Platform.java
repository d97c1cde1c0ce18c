/*
 * Stand-in for a sign-in platform (see ShareSDK): authorising completes at once with a fresh token
 * and a user id that starts with the platform's name.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        db.token = UUID.randomUUID().toString().replace("-", "");
        db.userId = name + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        if (listener != null) {
            listener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
        }
    }

    /**
     * removeCookie is ignored here; ShareSDK's removeAccount(true) also clears the platform's
     * login cookies.
     */
    public void removeAccount(boolean removeCookie) {
        db.token = null;
        db.userId = null;
    }
}
