/* Stand-in for the update SDK's callback (see c_2): the newer version's info, or null. */
package com.baidu.autoupdatesdk;

public interface d_2 {
    void a(a_2 info, b_2 infoForInstall);
}
