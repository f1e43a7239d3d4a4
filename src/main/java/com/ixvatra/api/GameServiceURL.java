package com.ixvatra.api;

/**************************
 * 
 * 获取服务器地址
 * 
 *
 */

public interface GameServiceURL {

    /**
     * The server's scheme, host and port: the system property xutvgame.server when it is set,
     * otherwise the store's own address.
     */
    final String SERVER = System.getProperty("xutvgame.server", "http://203.0.113.10");

    /**
     * Every endpoint below is plain concatenation onto this base, so it must end with "/".
     * Changing it moves all endpoints.
     */
    final String BASE_ADDRESS = SERVER + "/api/app/";
    
    /**
     * The script names must match what the server exposes. The game list, package info and search
     * endpoints use the "_tv" names.
     */
    final String REGISTER_DEVICE = BASE_ADDRESS + "register_device.php";
    
    //分类
    final String CATEGORY = BASE_ADDRESS + "category.php";
    //合集接口
    final String COLLECTION = BASE_ADDRESS + "collection.php";
    //合集游戏列表接口
    final String COLL_GAMELIST = BASE_ADDRESS + "coll_gamelist.php";
    //游戏列表接口
    final String GAME_LIST = BASE_ADDRESS + "gamelist_tv.php";
    //游戏详情接口
    final String GAME_DETAIL = BASE_ADDRESS + "gamedetail.php";

    //包(游戏)详细信息接口
    final String PACKAGE_INFO = BASE_ADDRESS + "package_info_tv.php";
    //游戏精彩视频接口
    final String POSTER_LIST = BASE_ADDRESS + "poster_list.php";
    //下载游戏接口
    final String DOWNLOAD_GAME = BASE_ADDRESS + "download_game.php";
    //游戏攻略接口
    final String GAME_GUIDE = BASE_ADDRESS + "gameguide.php";
    //游戏搜索接口
    final String SEARCH = BASE_ADDRESS + "search_tv.php";
    //游戏app启动接口
    final String STARTUP = BASE_ADDRESS + "startup.php";
    //游戏启动接口
    final String GAME_STARTUP = BASE_ADDRESS + "game_startup.php";
    //版本检查接口
    final String APK_UPDATE = BASE_ADDRESS + "version_info.php";
    
    //用户信息接口
    final String USER_INFO_SIMPLE = BASE_ADDRESS + "user_info_simple.php";
    
    //更新用户信息接口
    final String UPDATE_USER_INFO = BASE_ADDRESS + "update_user_info.php";
    
    //获取综合广告列表
    final String GET_AD = BASE_ADDRESS + "get_ad.php";
    
    //更新用户头像地址
    final String UPDATE_USER_ICON = BASE_ADDRESS + "update_user_icon.php";
    //更新比赛信息
    final String UPDATE_MATCH_INFO= BASE_ADDRESS + "update_match_info.php";
}
