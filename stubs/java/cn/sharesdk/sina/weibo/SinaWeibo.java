/* Stand-in for the SDK's SinaWeibo platform (see cn.sharesdk.framework.ShareSDK): its name. */
package cn.sharesdk.sina.weibo;

public final class SinaWeibo {
    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
