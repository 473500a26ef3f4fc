/*
 * Holds the four strings that describe an app update: the download link, the latest version, the
 * minimum supported version and the upgrade text. It only stores and returns them; nothing here
 * compares versions or checks the values.
 */
package com.taltavik.athome.avs.modelBean;

public class AppUpdateInfoBean {
    //下载链接
    private String DownloadUrl;
    //最新版本
    private String LatestVersion;
    //当前支持的最低版本
    private String MinimumVersion;
    //升级内容
    private String UpgradeInfo;

    /**
     * Each getter returns null until its setter has been called.
     */
    public String getDownloadUrl() {
        return DownloadUrl;
    }

    public String getLatestVersion() {
        return LatestVersion;
    }

    public String getMinimumVersion() {
        return MinimumVersion;
    }

    public String getUpgradeInfo() {
        return UpgradeInfo;
    }

    public void setDownloadUrl(String downloadUrl) {
        DownloadUrl = downloadUrl;
    }

    public void setLatestVersion(String latestVersion) {
        LatestVersion = latestVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        MinimumVersion = minimumVersion;
    }

    public void setUpgradeInfo(String upgradeInfo) {
        UpgradeInfo = upgradeInfo;
    }
}
