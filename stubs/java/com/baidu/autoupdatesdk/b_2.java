/* Stand-in for the update SDK's second callback type (see c_2); the stand-in always hands null. */
package com.baidu.autoupdatesdk;

public final class b_2 {
    private b_2() {
    }
}
