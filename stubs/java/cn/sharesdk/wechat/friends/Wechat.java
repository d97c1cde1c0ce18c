/* Stand-in for the SDK's Wechat platform (see cn.sharesdk.framework.ShareSDK): its name. */
package cn.sharesdk.wechat.friends;

public final class Wechat {
    public static final String NAME = "Wechat";

    private Wechat() {
    }
}
