/*
 * Gathers the app's fixed identifiers: numeric codes grouped into separate value ranges, broadcast
 * action strings, app IDs, a database file name, and the company category names with their codes.
 * Extending BaseConstants lets callers reach inherited constants through this class too. Within
 * this class no two int constants share a value, so a single switch on a code can tell every one
 * of them apart.
 */
package app.calverio;

import com.zaldevel.baseclass.BaseConstants;

public class GlobalConstants extends BaseConstants { 
    /**
     * The app IDs are Strings, not ints, so compare them with equals.
     */
    public static final String ServerAppID = "200001";    //  服务号APKID
    public static final String ServerRelate = "JzPlatform";    //  服务号APKID--关联应用
    public static final String ForumAppID = "200002";    //  服务号APKID
    
    /**
     * 101 to 103 form their own small block, well below every other code range here.
     */
    public static final int GUIDE_RESULT = 101;		//	进入指南页面
    public static final int WELCOME_RESULT = 102;		//	进入登录页面
    public static final int INITDATA_RESULT = 103;		//	打开关联apk，优先加载基础信息
    
    /**
     * The leading digit marks the source: 1 for camera, 2 for gallery and 3 for crop. The last
     * digit marks the target: 10003 (camera) and 30003 (crop) both end in 3, for the head icon,
     * while 10002 and 20002 end in 2, for apply-for.
     */
    public static final int Activity_Result_SelectPic_Tack_ApplyFor = 10002;    //  设置图片--相机--申请服务
    public static final int Activity_Result_SelectPic_Tack_HeadIcon = 10003;    //  设置图片--相机--个人头像
    public static final int Activity_Result_SelectPic_Crop_HeadIcon = 30003;    //  设置图片--图片剪裁--个人头像
    public static final int Activity_Result_SelectPic_Pick_ApplyFor = 20002;    //  设置图片--图库--申请服务
    public static final int Activity_Result_SelectPic_Pick_HeadIcon = 20003;    //  设置图片--图库--个人头像
    
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 关闭，打开相机或图库
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */  
    public static final int SELECT_PIC_BY_TACK_PHOTO_QYZP = 11001;    //  上传企业照片--相机
    /**
     * Camera codes 11001 to 11006 mirror gallery codes 21001 to 21006, and the same last digit
     * names the same upload target. Adding 10000 turns a camera code into its gallery code, for
     * example 11004 into 21004.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO_ZZRY = 11002;    //  上传资质荣誉--相机
    public static final int SELECT_PIC_BY_TACK_PHOTO_GRZP = 11003;    //  上传个人照片--相机
    public static final int SELECT_PIC_BY_TACK_PHOTO_CPZP = 11004;    //  上传产品照片--相机
    public static final int SELECT_PIC_BY_TACK_PHOTO_PJ = 11005;    //  上传资述评语--相机
    public static final int SELECT_PIC_BY_TACK_PHOTO_DT = 11006;    //  上传动态相片--相机
    
    public static final int SELECT_PIC_BY_PICK_PHOTO_QYZP = 21001;    //  上传企业照片--图库
    public static final int SELECT_PIC_BY_PICK_PHOTO_ZZRY = 21002;    //  上传资质荣誉--图库
    public static final int SELECT_PIC_BY_PICK_PHOTO_GRZP = 21003;    //  上传个人照片--图库
    public static final int SELECT_PIC_BY_PICK_PHOTO_CPZP = 21004;    //  上传产品照片--图库
    public static final int SELECT_PIC_BY_PICK_PHOTO_PJ = 21005;    //  上传资述评语--图库
    public static final int SELECT_PIC_BY_PICK_PHOTO_DT = 21006;    //  上传动态相片--图库
    
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * InputText
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */  
    public static final int INPUT_QYLB = 2001;    //  输入文本--企业类别
    /**
     * Input codes run consecutively from 2001 to 2029, including the two PICK_ codes. The next
     * free value that keeps this block clear of the 3000s is 2030.
     */
    public static final int INPUT_QYZZ = 2002;    //  输入文本--企业资质
    public static final int INPUT_JJNR = 2003;    //  输入文本--简介内容
    public static final int INPUT_QYZY = 2004;    //  输入文本--企业主页
    public static final int INPUT_WXGZH = 2005;    //  输入文本-- 微信公众号
    public static final int INPUT_QYDZ = 2006;    //  输入文本--企业地址
    public static final int INPUT_QYDH = 2007;    //  输入文本--企业电话
    public static final int INPUT_QYJJ = 2008;    //  输入文本--企业简介
    public static final int INPUT_LXFS = 2009;    //  输入文本--联系方式
    public static final int INPUT_XM = 2010;    //  输入文本--姓名
    public static final int INPUT_XB = 2011;    //  输入文本--性别
    public static final int INPUT_CSNY = 2012;    //  输入文本--出生年月
    public static final int INPUT_GXQM = 2013;    //  输入文本--个性签名
    public static final int INPUT_ZY = 2014;    //  输入文本--专业
    public static final int INPUT_GS = 2015;    //  输入文本--公司
    public static final int INPUT_BYYX = 2016;    //  输入文本--毕业院校
    public static final int INPUT_QQ = 2017;    //  输入文本--QQ
    public static final int INPUT_XX = 2018;    //  输入文本--信箱
    public static final int INPUT_BDYY = 2019;    //  输入文本--白底应用
    public static final int INPUT_XQAH = 2020;    //  输入文本--兴趣爱好
    public static final int INPUT_GRSM = 2021;    //  输入文本--个人说明
    public static final int PICK_CITY = 2022;    //  输入文本--城市
    public static final int INPUT_CPLB = 2023;    //  输入文本--产品小类
    public static final int INPUT_PP = 2024;    //  输入文本--品牌
    public static final int INPUT_YXSX = 2025;    //  输入文本--有效时限
    public static final int INPUT_CPSM = 2026;    //  输入文本--产品说明
    public static final int INPUT_DW = 2027;    //  输入文本--单位
    public static final int PICK_CPLB = 2028;    //  选择--产品类别
    public static final int INPUT_PL = 2029;    //  输入文本--评语

    
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 编辑 性能，需求，分享，账户
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */  
    public static final int ETPINFO_FOR_EDIT = 3001;    //  编辑性能，需求，分享，账户--企业信息
    /**
     * 3001 to 3005 sit apart from the 2000s input block and the 4000s APPLYFOR block.
     */
    public static final int PERSONALINFO_FOR_EDIT = 3002;    //  编辑性能，需求，分享，账户--个人信息
    public static final int PRODUCT_FOR_EDIT = 3003;    //  编辑性能，需求，分享，账户--产品信息
    public static final int ADDDYNAMIC_FOR_EDIT = 3004;    //  编辑性能，需求，分享，账户--添加动态
    public static final int EVAL_FOR_EDIT = 3005;    //  编辑性能，需求，分享，账户--发表评论

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 企业类别
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */ 
    public static final String[] QYLBS = new String[]{"房产开发公司","施工企业","专业分包施工企业","劳务分包施工企业","机械供应商","设备供应商","材料供应商","设计单位","造价咨询","监理服务"};
    /**
     * Parallel to QYLBS: the category at index i has its code at index i, so index 0 maps to "11"
     * and index 9 to "20". Both arrays hold ten entries and must be changed together.
     */
    public static final String[] QYLBBMS = new String[]{"11","12","13","14","15","16","17","18","19","20"};
    
    /**
     * Member codes use the 74000s and product codes the 75000s. Each pairs a save-picture code
     * ending in 1 with a state code ending in 2.
     */
    public static final int HANDLER_MEMBER_SAVE_PIC = 74001;    //  申请认证--上传图片
    public static final int HANDLER_MEMBER_SAVE_PIC_STATE = 74002;    //  申请认证--上传图片状态
    public static final int HANDLER_PRODUCT_SAVE_PIC = 75001;    //  产品--上传图片
    public static final int HANDLER_PRODUCT_SAVE_PIC_STATE = 75002;    //  产品--上传图片状态

    /**
     * 4001 to 4003 also begin with 4 but have four digits, so they cannot clash with 74001 and up.
     */
    public static final int APPLYFOR_CARDID = 4001;    //  申请认证，输入名片正面拍照
    public static final int APPLYFOR_PHONE = 4002;    //  申请认证，输入手机拍照
    public static final int APPLYFOR_ADDRESS = 4003;    //  申请认证，输入拍照地址
    /**
     * A receiver must register for exactly these action strings; GlobalApp.onCreate sends
     * Broadcast_JzRunService.
     */
    public static final String Broadcast_JzBootAppCache = "android.intent.action.jzBootAppCache";    // 启动Apk_MainActivity广播
    public static final String Broadcast_JzRunService = "android.intent.action.jzRunService";
    
	public static final String DATABSE_NAME = "jz_data.db"; //数据库名称
}
