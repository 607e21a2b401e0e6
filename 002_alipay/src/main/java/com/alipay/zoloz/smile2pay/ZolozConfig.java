package com.alipay.zoloz.smile2pay;

/**
 * Only key strings and value codes live here. Renaming a constant stays local, but changing a
 * string value changes the key that every sender and reader must agree on.
 */
public class ZolozConfig {
    /**
     * Same string as ZolozConstants.KEY_MERCHANT_INFO_DEVICE_NUM, so changing one without the
     * other splits a single key into two.
     */
    public static final String MERCHANT_INFO_DEVICE_NUM = "deviceNum"; //String : oversea self-define
    /**
     * Same "appId" string as KEY_VERIFY_EXT_APP_ID; one Bundle or JSONObject holding both keeps
     * only the value written last.
     */
    public static final String MERCHANT_APP_ID = "appId";
    public static final String MERCHANT_INFO_STORE_CODE = "storeCode";
    public static final String MERCHANT_INFO_ALIPAY_STORE_CODE = "alipayStoreCode";
    /**
     * The string is "merchantId", not a pid, and equals
     * ZolozConstants.KEY_MERCHANT_INFO_MERCHANT_ID.
     */
    public static final String MERCHANT_INFO_PID = "merchantId";
    public static final String KEY_INIT_RESP_NAME = "zim.init.resp"; //String
    public static final String KEY_PHONE_NUMBER = "phone_number"; //String
    /**
     * Takes a VerifyMode int from 0 to 3; 0 is REMOTE_VERIFY.
     */
    public static final String KEY_VERIFY_MODE = "verifyMode";  //int : (@see VerifyMode)
    /**
     * Takes a CommandCode int from 0 to 6; 0 is EXIT.
     */
    public static final String KEY_COMMAND_CODE = "commandCode"; //int : (@see CommandCode)
    /**
     * Takes a CaptureUIMode int; 6 names two modes, so this value alone cannot distinguish them.
     */
    public static final String KEY_CAPTURE_UI_MODE = "captureUIMode"; //int : (@see CaptureUIMode)

    public static final String KEY_SMILE_MODE = "smile_mode";  //int : (@see SmileMode)

    /**
     * whether enable ladybird ui.
     */
    public static final String KEY_LADYBIRD_ENABLE = "ladyBirdEnable";

    public static final String KEY_INSTALL_MAX_TIME = "installMaxTime"; // long, max time to receive install callback
    public static final String KEY_ZOLOZ_CONFIG = "zolozConfig";     //JSONObject: common config
    public static final String KEY_UI_CONFIG = "uiConfig";           //JSONObject: common config
    public static final String KEY_VERIFY_EXT_PARAMS = "verifyExtParams"; //JSONObject: temperature
    public static final String KEY_RISK_DECISION = "riskDecision";
    public static final String KEY_KEYBOARD_EVENT_ENABLED = "keyboardEventEnabled"; //boolean: whether to listen keyboard event

    public static final String KEY_PREPARE_ZIMID_ENABLED =  "prepareZimIdEnabled"; //boolean
    public static final String KEY_VERIFY_INIT_CONFIG = "verifyInitConfig"; //JSONObject
    public static final String KEY_PREPARE_ZIMID_CONFIG = "prepareZimIdConfig"; //JSONObject

    public static final String KEY_SUPPORT_ZIMDID_OFFLINE_MODE = "supportZimIdOfflineMode";  //boolean: whether offline mode is supported


    /****************************** BEGIN, Ladybird config ****************************/
    //whether show camera preview
    public static final String LADYBIRD_SHOW_CAMERA_PREVIEW = "ladybird_show_camera_preview";

    //for factory test, to show the avatar
    public static final String LADYBIRD_SHOW_AVATAR = "ladybird_show_avatar";


    // for liveness, the value is true, liveness detection one frame without secondly checking.
    // for normal scene the value is false to keep improving accuracy.
    public static final String LADYBIRD_ONLY_DETECT_ENTRY = "only_detect_entry";

    // interval rate for ladybird, less more faster
    public static final String LADYBIRD_INTERVAL_RATE = "interval_rate";

    // callback face tracking data in each frame
    public static final String LADYBIRD_CALLBACK_FACE_TRACKING = "callback_face_tracking";


    /****************************** END, Ladybird config ****************************/

    //in ZolozConfig.KEY_ZOLOZ_CONFIG, common option for all type of UI(include ladybird).
    public static final String KEY_STOP_DETECT = "stopDetectType";
    /**
     * The only value declared here for KEY_STOP_DETECT.
     */
    public static final String VALUE_STOP_DETECT_OTHER_PAY = "stopDetectType_OtherPay";

    // oversea, need or not to detect face region.
    public static final String KEY_NEED_FACE_REGION = "needFaceRegion"; //String : oversea self-define
    public static final String ZIM_MODE = "zimMode"; //(@see ZimMode)
    public static final String SERVICE_ID = "serviceId";  //String (@see ServiceId)
    public static final String SERVICE_PARAMS = "serviceParams"; //String
    public static final String SOURCE = "source"; //String
    public static final String BIZ_TYPE = "bizType"; //long
    // complete idle detect task in [startTime] ms
    public static final String KEY_IDLE_UPLOAD_START_TIME = "idleUploadStartTime";       //long idleUploadTime
    // fire an idle task in every 'intervalTime' ms
    public static final String KEY_IDLE_UPLOAD_INTERVAL = "idleUploadInterval";        //long idleUploadInterval
    // upload rate per idle task
    public static final String KEY_IDLE_UPLOAD_RATE = "idleUploadRate";           //double idleUploadRate


     /* SDK 集成定制 */
    /**
     * KEY_MODE 所有ZIM定义模式
     */
     // Face mode config
    public static final String KEY_MODE_FACE_MODE = "faceMode"; // (@see FaceMode)
    /**
     * Takes a DegradeMode int, while KEY_MODE_FACE_MODE above takes a FaceMode string, so the two
     * keys carry different value types.
     */
    public static final String KEY_MODE_DEGRADE_MODE = "degradeMode"; // (@see DegradeMode)
    /**
     * 光场、双目、uface、三维， 算法相关能力配置 params 的 key
     */
    // limit region of interest
    public static final String KEY_ALGORITHM_ROI_RECT = "roiRect"; //int[] region
    // rgb camera quality threshold, ~QualityThreshold
    public static final String KEY_ALGORITHM_QUALITY_THRESHOLD = "qualityThreshold";  // int
    // ir camera quality threshold ~IRCameraQualityThreshold
    public static final String KEY_ALGORITHM_IR_QUALITY_THRESHOLD = "irQualityThreshold";   //int
    public static final String KEY_ALGORITHM_STACK_TIME = "stackTime"; // int
    public static final String KEY_ALGORITHM_MAX_DETECT_DISTANCE = "maxDetectDistance"; // float
    public static final String KEY_ALGORITHM_MIN_IOD = "minIod"; //int
    public static final String KEY_ALGORITHM_MAX_IOD = "maxIod"; //int
    public static final String KEY_ALGORITHM_DETECT_SPEED = "detectSpeed"; // int
    /**
     * Each Bundle in the list names a LivenessFeature string; these are plain case-sensitive
     * strings.
     */
    public static final String KEY_ALGORITHM_LIVENESS_COMBINATIONS = "livenessCombination"; // List<Bundle> (@see LivenessFeature)
    public static final String KEY_ALGORITHM_LIVENESS_THRESHOLD = "livenessThreshold"; // float[] (三维活体专用)
    public static final String KEY_ALGORITHM_FEATURE_EXTRACTOR_COMBINATION = "featureExtractorCombination"; // String


    public static final String KEY_FACE_SEARCH_SECURITY_LEVEL = "securityLevel"; // int
    public static final String KEY_FACE_SEARCH_TOP_N = "topN"; // int

    /****************************** BEGIN, Task Flow Config *************************/
    public static final String KEY_TASK_FLOW_CAPACITY = "capacity"; // int,(@see Capacity)
    /**
     * The three power-mode keys are separate, so each task flow can take its own PowerMode value
     * from 0 to 2.
     */
    public static final String KEY_TASK_FLOW_LIVENESS_POWER_MODE = "livenessPowerMode"; // int,(@see PowerMode)
    public static final String KEY_TASK_FLOW_FEATURE_POWER_MODE = "featurePowerMode"; //int,(@see PowerMode)
    public static final String KEY_TASK_FLOW_TOYGER_POWER_MODE = "toygerPowerMode"; //int,(@see PowerMode)
    // Refresh some tasks when faceId changed(Liveness)
    public static final String KEY_TASK_FLOW_CARE_FACEID_CHANGED = "careFaceIdChanged"; //boolean
    // Refresh some tasks when recognizedId changed(face search)
    public static final String KEY_TASK_FLOW_CARE_RECOGNIZEDID_CHANGED = "careRecognizedIdChanged"; //boolean
    // automatically recognize(toyger)
    public static final String KEY_TASK_FLOW_NEED_AUTO_RECOGNIZE = "needAutoRecognize"; // boolean
    public static final String KEY_TASK_FLOW_DETECT_QUEUE_SIZE = "detectQueueSize"; // int
    // predict age and gender(toyger)
    public static final String KEY_TASK_FLOW_NEED_PREDICT_AGE_AND_GENDER = "needPredictAgeAndGender"; // boolean
    public static final String KEY_TASK_FLOW_NEED_REID = "needReid";  //boolean
    public static final String KEY_TASK_FLOW_NEED_FACEID_RISK = "needFaceIdRisk"; //boolean
    /****************************** END, Task Flow Config  ***************************/

    /**
     * sync pc mode send rpc timeout
     */
    public static final String KEY_MERCHANT_REQRPC_TIMEOUTSECONT = "merchantReqRpcTimeout";
    /**
     * when auth, app can set switch status
     */
    public static final String KEY_SETCURRENT_SCANMODE = "setCurrentScanMode";

    /**
     * EXIT is 0, so a reader that defaults an absent int to 0 sees a missing command code as EXIT.
     */
    public static final class CommandCode {
        public static final int EXIT = 0;
        public static final int KEY_CODE = 1;
        /**
         * DETECT_PAUSE and DETECT_CONTINUE form a pair, as do START_PRE_VERIFY and
         * STOP_PRE_VERIFY.
         */
        public static final int DETECT_PAUSE = 2;
        public static final int DETECT_CONTINUE = 3;
        public static final int START_PRE_VERIFY = 4;
        public static final int STOP_PRE_VERIFY = 5;
        public static final int STOP_PREPARE_ZIMID = 6;
    }

    /**
     * The codes are not contiguous: 4 is unused, 6 is taken twice and 7 follows, so no value can
     * be treated as an index.
     */
    public static final class CaptureUIMode {
        public static final int ORANGE = 0;
        /*内置UI*/
        public static final int FULL = 1;
        /*内置裁剪UI*/
        public static final int FLOAT = 2;
        /*雷电UI*/
        public static final int THUNDER = 3;
        /*一键启动UI*/
        public static final int CLICK = 5;
        /*支持两种UI，快速启动、启动、调用，可以通过KEY_ZOLOZ_CONFIG来配置*/
        public static final int THUNDER_ROCKET = 6;
        /**
         * Equal to THUNDER_ROCKET (6), so a receiver cannot tell the two apart, and one switch
         * cannot list both as case labels.
         */
        public static final int AUTO_ROCKET = 6;
        public static final int CLICK_ROCKET = 7;
    }

    /**
     * REMOTE_VERIFY is 0, so an unset mode read with a 0 default becomes a remote verify.
     */
    public static final class VerifyMode {
        public static final int REMOTE_VERIFY = 0;   // common verify by remote server
        public static final int LOCAL_VERIFY = 1;   // verify with uvt upload (ABT local check on upload)
        public static final int ENCLOSED_REMOTE_VERIFY = 2; // with md5 uploaded(no upload resource), just for offline payment
        public static final int REMOTE_CAPTURE = 3; // capture only(just for smile2capture), no verify at end
    }

    /**
     * Values mix lowercase and camelCase ("certAuth", "certCapture"), so they must be matched
     * exactly as written.
     */
    public static final class FaceMode {
        public static final String FACEPAY = "facepay"; // 二级链路,face_pay
        public static final String ENTRANCE = "entrance"; // 二级链路,face_pay
        public static final String SIGN = "sign"; // 二级链路,face_pay
        public static final String CAPTURE = "capture"; // 对齐二维链路capture
        public static final String IDVERIFY = "idverify"; // 对齐二维链路capture
        public static final String GATEPAY = "gatepay"; // 线下支付联通
        public static final String CERT_AUTH = "certAuth"; // 对齐二维链路capture
        public static final String CERT_CAPTURE = "certCapture"; // 对齐二维链路capture
    }

    /**
     * DEGRADE_MODE_DEFAULT is 0, which is also what an absent int reads as under a 0 default.
     */
    public static final class DegradeMode {
        public static final int DEGRADE_MODE_DEFAULT = 0;
        public static final int DEGRADE_MODE_RGB = 1;
		public static final int DEGRADE_MODE_DEPTH_RGB = 2;
        public static final int DEGRADE_MODE_IR_RGB = 3;
    }

    /**
     * Every value except INVALID is a distinct power of two, so each takes its own bit and values
     * can be combined with |. For example, DETECTION | LIVENESS | FEATURE = 1 + 2 + 4 = 7, and (7
     * & VERIFY) == 0. INVALID (0) sets no bits.
     */
    public static final class Capacity {
        public static final int INVALID = 0;
        public static final int DETECTION = 1;
        public static final int LIVENESS = 1 << 1;
        public static final int FEATURE = 1 << 2;
        public static final int VERIFY = 1 << 3;
        /**
         * 1 << 4 = 16, the highest flag, so all five flags together make 31.
         */
        public static final int VERIFY_TEE = 1 << 4;
    }

    /**
     * "FireFlyLiveness" spells Fly with a capital F even though the constant is FIREFLY; match the
     * string, not the name.
     */
    public static final class LivenessFeature {
        public static final String DRAGONFLY_LIVENESS = "DragonflyLiveness";
        public static final String BAT_LIVENESS = "BatLiveness";
        public static final String FIREFLY_LIVENESS = "FireFlyLiveness";
        public static final String FEATURE_2D_EXTRACTOR = "Feature2D";
        public static final String FEATURE_3D_EXTRACTOR = "Feature3D";
        public static final String FEATURE_IR_EXTRACTOR = "FeatureIR";
    }

    /**
     * Values rise with power: LOW 0 < MIDDLE 1 < HIGH 2.
     */
    public static final class PowerMode {
        public static final int POWER_MODE_LOW = 0;
        public static final int POWER_MODE_MIDDLE = 1;
        public static final int POWER_MODE_HIGH = 2;
    }

    /**
     * 0 selects the default display, so an unset mode read as 0 stays on it.
     */
    public static final class SmileMode {
        public static final int SMILE_MODE_DEFAULT_DISPLAY =  0;
        public static final int SMILE_MODE_EXT_DISPLAY = 1;
    }

    /**
     * 0 means VALIDATE, not SUCCESS; a reader defaulting to 0 treats a missing decision as still
     * to be validated.
     */
    public static final class RiskDecision {
        public static final int RISK_DECISION_VALIDATE = 0;
        public static final int RISK_DECISION_SUCCESS = 1;
        public static final int RISK_DECISION_FAILED = 2;
    }

    /**
     * Values go under ZIM_MODE as lowercase strings.
     */
    public static final class ZimMode {
        //正常视频链路
        public static final String NORMAL = "normal";
        // 极速链路
        public static final String LITE = "lite";
        // 无视频链路
        public static final String NONE = "none";
    }


    /**
     * Ints 0 to 3, used as the value of KEY_UI_FLOAT_CAPTURE_DECORATOR.
     */
    public static final class FloatCaptureDecorator {
        // 经典模型，圆形，不带气泡，即第一次返回先出现红圈提示框，第二次返回后出现ving动画，
        // 需要 ladybird ui 支持
        public static final int CLASSIC = 0;

        // 简洁版视频链路
        public static final int SIMPLE = 1;

        // 现阶段脸+活体融合的效果。
        public static final int COOL = 2;

        // 支持组件定制化的覆盖
        public static final int OVERLAY = 3;
    }


    /**
     * Values go under SERVICE_ID; some are camelCase ("shotMember", "enclosedPay", "iotCapture"),
     * so they must be matched exactly.
     */
    public static final class ServiceId {
        public static final String SERVICE_ID_PAY = "pay";
        public static final String SERVICE_ID_XLIGHT = "xlight";
        public static final String SERVICE_ID_AUTH = "auth";
        public static final String SERVICE_ID_MEDICAL = "medical";
        public static final String SERVICE_ID_SHOTMEMBER = "shotMember";
        public static final String SERVICE_ID_CREDITLIVE = "creditlive";
        public static final String SERVICE_ID_ENCLOSED_PAY = "enclosedPay";
        public static final String SERVICE_ID_IOT_CAPTURE = "iotCapture";
    }

    /**
     * String codes in their own space, separate from the int CaptureUIMode codes; a UIMode string
     * does not convert to a CaptureUIMode int by itself.
     */
    public static final class UIMode {
        public static final String ORANGE = "orange";
        public static final String GARFIE = "garfie";
        // 雷电外置UI
        public static final String THUNDER = "thunder";
        // 一键行动外置UI
        public static final String CLICK = "click";
        public static final String EDGE = "edge";
        //快速一键行动
        public static final String ROCKET_CLICK = "rocket_click";
        //快速雷电
        public static final String ROCKET_AUTO = "rocket_auto";
        /*支付宝内置UI，无需外层UI*/
        public static final String FULL = "full";

        /*模型一，双气泡*/
        public static final String FLOAT_CLASSIC = "float_classic";
        /*模型二，改造双气泡*/
        public static final String FLOAT_SIMPLE = "float_simple";
        /*模型三，经典款*/
        public static final String FLOAT_COOL = "float_cool";
        /*外部接入的模型*/
        public static final String FLOAT_OVERlAY = "float_overlay";
    }

    /*拍照支付回调类型*/
    public static final class CallType {
        //支付回调
        public static final String PAY_RESULT = "payResult";
        //支付错误信息回调
        public static final String ERROR_RESULT = "errorResult";
        //默认回调
        public static final String DEFAULT_RESULT = "defaultResult";
        //更新脸部Rect
        public static final String TYPE_UPDATE_FACE_INFO = "updateFaceInfo";
    }

    /**
     * Same "payResult" string as CallType.PAY_RESULT, so the string alone does not say which of
     * the two classes it came from.
     */
    public static final class CancelType {
        //支付回调
        public static final String PAY_RESULT = "payResult";
    }

    /**
     * SCAN_HD_TYPE interval_scan_hd_type取值
     */
    public static final class ScanHdType {
        /**
         * Values are 0, 1, 10 and 11, not a range; the two INDEPENDENT variants jump from 1 to 10.
         */
        public static final int SCAN_HD_MULTIPLEX = 0;
        public static final int SCAN_HD_INDEPENDENT = 1;
        public static final int SCAN_HD_INDEPENDENT_1 = 10;
        public static final int SCAN_HD_INDEPENDENT_2 = 11;
    }

    /**
     * SCAN_DATA_TYPE interval_scan_data_type取值
     */
    public static final class ScanDataType {
        /**
         * 0 selects frame data and 1 selects code data.
         */
        public static final int SCAN_DATA_FRAME = 0;
        public static final int SCAN_DATA_CODE = 1;
    }


    // 以下字段协议：需要data里包含对应的kay
    //pay ui show
    public static final String KEY_UI_PAY_AMOUNT = "payAmount";  // String / double
    /**
     * Typed as Number, so a sender may pass any numeric type here.
     */
    public static final String KEY_UI_SHOW_CLOCK_TIME = "showClockTime";  //Number
    public static final String KEY_UI_ENABLE_TIME_OUT = "enableTimeout"; //Boolean
    public static final String KEY_UI_COUNT_DOWN_TIME = "countDownTime"; //Number
    public static final String KEY_UI_SHOW_PAYMENT_CODE = "showPaymentCode"; //Boolean
    public static final String KEY_UI_CONFIRM_TEXT = "confirmText"; //String
    public static final String KEY_UI_CONFIRM_DISPLAY_TIME = "confirmDisplayTime";  //Number

    //代客收银屏信息，平板
    public static final String KEY_UI_GUEST_SCREEN_RECT = "guestScreenRect";      // string (平板）
    public static final String KEY_UI_OPERATION_SCREEN_RECT = "operationScreenRect";

    /**
     * Add for ladybird， float UI
     */
    //定义浮动摄像头框的形状
    public static final String KEY_UI_FLOATING_CAMERA_FRAME_SHAPE = "floatingCameraShape"; //int
    //定义是否显示浮动摄像头框里的人体轮廓提示
    public static final String KEY_UI_SHOW_BODY_OUTLINE = "showBodyOutline"; //boolean
    //显示动画类型，check @see FloatCaptureDecorator
    public static final String KEY_UI_FLOAT_CAPTURE_DECORATOR = "floatCaptureDecorator";
    //定义拍摄组件是否freeze
    public static final String KEY_UI_CAPTURE_FREEZE_TIME = "captureFreezeTime";
    //定义拍摄组件是否重试恢复
    public static final String KEY_UI_CAPTURE_MAX_RETRY_TIMES = "captureMaxRetryTimes";



    /**
     * These keys sit inside the KEY_VERIFY_EXT_PARAMS object, not at top level.
     */
    public static final String KEY_VERIFY_EXT_ENABLE_TEMPERATURE = "enableTemperature"; // boolean
    public static final String KEY_VERIFY_EXT_ENV_TEMPERATURE = "envTemperature";       // number
    /**
     * Same "appId" string as MERCHANT_APP_ID; it stays distinct only because it sits inside
     * KEY_VERIFY_EXT_PARAMS.
     */
    public static final String KEY_VERIFY_EXT_APP_ID = "appId";                         // String
    public static final String KEY_VERIFY_EXT_UNIQUE_ID = "uniqueId";



    public static final String PARAM_CONTENT_DATA = "contentData"; // JSONObject interface2参数


    public static final String KEY_SHOW_PAY_PAGE = "showPayPage";       //boolean
    /**
     * A Bundle, unlike the JSONObject values of KEY_ZOLOZ_CONFIG, KEY_UI_CONFIG and
     * KEY_VERIFY_EXT_PARAMS.
     */
    public static final String KEY_PAY_PAGE_PARAMS = "payPageParams";   //bundle
    /**
     * when these is transactionId or authToken with no error
     */
    public static final String KEY_UI_CAPTURE_PLAY_FACE_ENTER_SOUND = "payFaceEnterSound"; //Boolean

    /**
     * when use rocket mode, app can update notify gateway face current status
     */
    public static final String KEY_CALL_TYPE_UPDATE_FACE_TIMEOUT = "updateFaceTimeout";

    /**
     * SCAN error callback
     */
    @Deprecated
    public static final String KEY_SCAN_ERROR_CALLBACK_V2 = "scanErrorCallbackV2";

    /**
     * SCAN result callback
     */
    public static final String KEY_SCAN_RESULT_CALLBACK_V2 = "scanResultCallbackV2";

    /**
     * interval_scan_hd_type
     */
    public static final String KEY_SCAN_HD_TYPE = "scanHdType";
    /**
     * interval_scan_data_type
     */
    public static final String KEY_SCAN_DATA_TYPE = "scanDataType";
}
