package com.alipay.zoloz.smile2pay;

/**
 * Several strings here repeat ZolozConfig strings ("deviceNum", "merchantId"), so the two files
 * must change together.
 */
public class ZolozConstants {
    /*******************************************************************************/
    /********************* BEGIN, ZIM(Zoloz-Industry-Module) config **********************/

    //merchant config handle when init/preVerify/start
    //@keep
    public static final String KEY_MERCHANT_INFO_DEVICE_NUM = "deviceNum"; // String : oversea self-define
    public static final String KEY_MERCHANT_INFO_ISV_PID = "isvPid"; //String
    public static final String KEY_MERCHANT_INFO_ISV_NAME = "isvName"; //String
    /**
     * Equal to ZolozConfig.MERCHANT_INFO_PID.
     */
    public static final String KEY_MERCHANT_INFO_MERCHANT_ID = "merchantId"; //String
    public static final String KEY_MERCHANT_INFO_MERCHANT_NAME = "merchantName"; //String
    public static final String KEY_MERCHANT_INFO_MERCHANT_PAY_PID = "merchantPayPid"; //String
    public static final String KEY_MERCHANT_INFO_PARTNER_ID = "partnerId"; //String
    /**
     * "groupID" and "logicGroupID" end in a capital ID, unlike the camelCase of the other keys,
     * and must be matched exactly.
     */
    public static final String KEY_GROUP_ID = "groupID"; //String
    public static final String KEY_LOGIC_GROUP_ID = "logicGroupID"; //String
    public static final String KEY_INDUSTRY_BIZ_TYPE = "industryBizType"; //string
    public static final String KEY_AUTH_TOKEN = "authToken"; //String : init when face auth from server , refresh when preVerify
    public static final String KEY_ENABLE_OFF_FTOKEN = "enableOffFtoken"; //Boolean: TokenProvider is handled or not

    //response info
    public static final String KEY_FACE_SDK_INFO = "faceSDKInfo"; //String
    public static final String KEY_CODE_VERSION = "codeVersion"; //String
    public static final String KEY_MODEL_VERSION = "modelVersion"; //String
    public static final String KEY_MODEL_3D_VERSION = "model3DVersion"; //String
    public static final String KEY_MODEL_IR_VERSION = "modelIRVersion"; //String
    //for toyger
    public static final String KEY_MAX_FACE_COUNT = "maxFaceCount"; //int




    //Description: zim result
    //@keep
    public static final String KEY_BEHAVIOR_LOG = "behaviorLog"; //String[]
    //@keep
    public static final String KEY_FACE_VERIFY_RESULT = "faceVerifyResult"; //String: JSON , business
    //@keep
    public static final String KEY_FEATURE_RESULT = "featureResult"; //String: JSON , business
    //@keep
    public static final String KEY_VERFIY_EXT_RESULT = "verifyExtResult"; //String: JSON , business
    //@keep
    public static final String KEY_AVATAR_RESULT = "avatarResult"; //String
    //@keep
    public static final String KEY_PAY_PAGE_RESULT = "payPageResult"; //String : JSON , business

    //@keep
    public static final int TYPE_LIVE_2_PAY = 1;

    /**
     * for merchant query sdk state
     */
    public static final String KEY_QUERY_SYNC_TYPE = "querySyncType";  // String
    /**
     * These are values for KEY_QUERY_SYNC_TYPE, not keys.
     */
    public static final String VAL_QUERY_SMILE_STATE = "querySmileState"; // value;
    public static final String VAL_QUERY_SMILE_FEATURE = "querySmileFeature"; // value;
    public static final String VAL_QUERY_ZIMID_PREPARE_INFO = "queryZimIdPrepareInfo"; // value;

    public static final String KEY_SMILE_STATE = "smileState"; // String
    public static final String KEY_SMILE_FEATURE = "smileFeature"; // String
    /**
     * "zimIdInfo" has no "prepare" in it, unlike VAL_QUERY_ZIMID_PREPARE_INFO; match the string,
     * not the constant name.
     */
    public static final String KEY_PREPARE_ZIMID_INFO = "zimIdInfo";

    /********************* END, ZIM(Zoloz-Industry-Module) config **********************/
    /*******************************************************************************/
}
