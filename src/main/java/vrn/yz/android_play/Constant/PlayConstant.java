/*
 * Holds app-wide static values shared by the app's classes: string keys under which game, judge
 * and level-filter settings are stored, a resource URI prefix, and mutable fields for a WiFi
 * socket link and the addresses it uses. The fields that are not final are process-wide state, so
 * any class can read or replace them at any time.
 */
package vrn.yz.android_play.Constant;

import java.net.ServerSocket;
import java.net.Socket;

public class PlayConstant {
//    一些共有变量
    public static final String ResTop = "res://vrn.yz.android_play/";
    /**
     * 用于设置打地鼠游戏和培生游戏总时间的key
     */
    public static final String PS_game_time = "ps_config_time";
    /**
     * 用于设置打地鼠游戏和培生游戏游戏时间段的key
     */
    public static final String PS_game_section = "ps_config_section";
    /**
     * 用于设置裁判打靶WiFi连接服务端
     */
    public static ServerSocket serverSocket;
    /**
     * The thread and sockets sit beside serverSocket as static state, so whichever class opens the
     * link can leave it here for others to reach.
     */
    public static Thread serverThread;
    public static Socket clientSocket;

    /**
     * Both flags start false and are plain static fields, so nothing here stops both from being
     * set to true.
     */
    public static boolean isServer = false;
    public static boolean isClient = false;
    /**
     * 上一次自动连接的Wifi的ip地址
     */
    public static String LastIp = "";
    /**
     * These addresses start as empty strings, not null, so callers can compare or concatenate them
     * before any value is stored.
     */
    public static String BiancaiOne = "";
    public static String BiancaiTwo = "";
    public static String BiancaiThree = "";
    public static String ServerIp = "";
    /**
     * A mutable default of 50 that any class may overwrite for the rest of the process.
     */
    public static int Play_zdms = 50;



    /**
     * Both score arrays hold five strings each, and as non-final static arrays their elements can
     * be changed by any caller.
     */
    public static String[] scorered = {
            "113", "103", "211", "111", "101"
    };
    public static String[] scoreyellow = {
            "213", "203", "111", "211", "201"
    };

    //判断是否是初次进入裁判积分
    public static final String isFirst = "isFirst";

    //阈值
    public static final String Judge_Weight = "Judge_Weight";
    //存入的阈值的类型
    public static final String Judge_Score = "Judge_Score";
    //整组的持续时间
    public static final String Judge_PlayTime = "Judge_PlayTime";
    //每达到一个分数有时间限制
    public static final String Judge_TimeOut = "Judge_TimeOut";
    //初始没有数据的时候的默认阈值
    public static final String Default_SET = "default_set";


    //关卡筛选
    public static final String Pass_One = "Pass_One";
    /**
     * The twelve pass keys differ only in their suffix, and Cur_Psss names the key that stores
     * which one is selected.
     */
    public static final String Pass_two = "Pass_two";
    public static final String Pass_three = "Pass_three";
    public static final String Pass_four = "Pass_four";
    public static final String Pass_five = "Pass_five";
    public static final String Pass_six = "Pass_six";
    public static final String Pass_seven = "Pass_seven";
    public static final String Pass_eight = "Pass_eight";
    public static final String Pass_nine = "Pass_nine";
    public static final String Pass_ten = "Pass_ten";
    public static final String Pass_eleven = "Pass_eleven";
    public static final String Pass_twelve = "Pass_twelve";
    //筛选条目的选择
    public static final String Cur_Psss = "Cur_Psss";

}
