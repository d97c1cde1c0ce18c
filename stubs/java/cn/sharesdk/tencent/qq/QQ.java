/* Stand-in for the SDK's QQ platform (see cn.sharesdk.framework.ShareSDK): its name. */
package cn.sharesdk.tencent.qq;

public final class QQ {
    public static final String NAME = "QQ";

    private QQ() {
    }
}
