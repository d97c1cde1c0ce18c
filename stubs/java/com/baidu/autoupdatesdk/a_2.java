/* Stand-in for the update SDK's version info (see c_2). */
package com.baidu.autoupdatesdk;

/**
 * Immutable update info that c_2 builds from the server's JSON.
 */
public final class a_2 {
    private final String versionName;
    private final String downloadUrl;
    private final long size;
    private final String changeLog;

    a_2(String versionName, String downloadUrl, long size, String changeLog) {
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.size = size;
        this.changeLog = changeLog;
    }

    public String b() {
        return versionName;
    }

    public String d() {
        return downloadUrl;
    }

    public long e() {
        return size;
    }

    public String f() {
        return changeLog;
    }
}
