/*
 * Shared constants: server endpoint URLs built from one host prefix, an intent extra key with its
 * launch value, a service class name, result codes, notification IDs and user type codes.
 */
package milo.android.app.base;

public class Constant {
	public static final String URL_APK = "http://203.0.113.1:8081/apk/checkVersion";
	
	public static final String URL_HOST = "http://203.0.113.2:8080/";
	
	/**
	 * Built by concatenation with URL_HOST when the class initializes. These fields are not final,
	 * so they can be reassigned at runtime independently of URL_HOST.
	 */
	public static String URL_VERSION = Constant.URL_HOST + "appserver/revision/get_revision";
	public static String URL_REG = Constant.URL_HOST + "appserver/user/register";
	public static String URL_UPDATE = Constant.URL_HOST + "appserver/user/update_user_profile";
	public static String URL_LOGIN = Constant.URL_HOST + "appserver/user/login";
	
	//公告
	public static String URL_NEWS_LIST = Constant.URL_HOST + "appserver/news/list_news";
	public static String URL_NEWS_COUNT = Constant.URL_HOST + "appserver/news/get_news_count";
	public static String URL_NEWS_DETAIL = Constant.URL_HOST + "appserver/news/get_news_detail";
	
	//评论
	public static String URL_NEWS_COMMENT = Constant.URL_HOST + "appserver/comment/get_comments";
	public static String URL_SEND_COMMENT = Constant.URL_HOST + "appserver/comment/add_comment";
	
	public static final String EXTRA_LAUNCH = "extra_launch";
	public static final int LAUNCH_FROM_NOTIFY = 1;
	
	public static final String OBJ_NAME_READ = "news_has_read";
	
	public static final String SERVICE_LOOPER = "milo.android.app.bshi.server.ServiceLooper";
	
	//恢复返回码
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = -1;
	
	//通知ID
	public static final int ID_NOTIFICATION_UPDATE = 1;
	public static final int ID_NOTIFICATION_PUSH = 2;
	
	//户的类型
	public static final int TYPE_STUDENT = 0;
	public static final int TYPE_TEACHER = 1;
	public static final int TYPE_GRADUATE = 2;
	
}
