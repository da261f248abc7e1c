/*
 * Holds the fixed server URLs the app requests: most endpoints are a path appended to one http
 * base built from the domain name, while the version check and the APK download use their own
 * absolute addresses.
 */
package com.zenvibex.ldwxygy.and.others;

/**
 * Des：入口参数
 */

public class Const {

    private static final String ip_dev = "203.0.113.20";
    private static final String port_dev = "80";
    private static final String ip_inner = "192.168.0.64";
    private static final String port_inner = "80";
    private static final String domain_name = "www.spotmap.example";

    /**
     * Changing the host here moves the login, user, spot, region, area-range and stage endpoints
     * together; the ip and port constants above do not enter it.
     */
    private static final String ip_port = "http://" + domain_name;

    //获取版本号
    public static final String getVersion = "http://203.0.113.10:1581/ludiweixingyaoganyun/getVersion";

    //登录
    public static final String login = ip_port + "/api/usercenter/v1/userinfo/login";

    //用户详情
    public static final String userInfo = ip_port + "/api/usercenter/v1/userinfo/detail";

    //获取地块层级数据
    public static final String polygonList = ip_port + "/api/spot/v1/spotmeta";

    //获取地块详情
    public static final String polygonDetail = ip_port + "/api/spot/v1/spotmeta/id";

    //获取行政区详情
    public static final String regionInfo = ip_port + "/api/region/v1/region/id";

    //更新apk下载
    public static final String apkUrl = "https://apk-storage.example/app/ludiweixingyaoganyun.apk";

    //获取日期范围
    public static final String userAreaRange = ip_port + "/api/usercenter/v1/arearange/userid";

    //地块阶段
    public static final String stageInfo = ip_port + "/api/system/v1/dic/code/SPOT_META_STAGE/item/s";

}
