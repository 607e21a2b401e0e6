/*
 * Declares the query action codes, the parameter and result map keys, and the error codes with
 * their messages that a query uses. Callers implement onQuery and onError to receive either a data
 * map or a code and message pair.
 */
package com.alipay.zoloz.smile2pay;

import java.util.Map;

public abstract class QueryCallback {
    /**
     * Each action is a distinct power of two (1, 2, 4), so no two actions share a bit; for example
     * ACTION_USER_INFO | ACTION_ZIMID_INFO gives 6, a value distinct from every single action.
     */
    public static final class Action {

        public static final int ACTION_FACE_DB                      = 1;

        /**
         * 用户信息
         *
         * @see Param#PARAM_UID
         * @see Result#RESULT_UID
         * @see Result#RESULT_USER_NAME
         * @see Result#RESULT_FACE_ID
         */
        public static final int ACTION_USER_INFO                    = 1 << 1;

        /**
         * 获取 zimId 相关信息
         */
        public static final int ACTION_ZIMID_INFO                   = 1 << 2;



    }

    /**
     * Key names for entries in the param map that goes with a query.
     */
    public static final class Param {
        public static final String PARAM_UID                  = "uid";
    }

    /**
     * Key names for entries in the data map; the Action docs link user info to RESULT_UID,
     * RESULT_USER_NAME and RESULT_FACE_ID.
     */
    public static final class Result {
        public static final String RESULT_UID                 = "uid";
        public static final String RESULT_FACE_ID             = "faceId";
        public static final String RESULT_USER_NAME           = "userName";
        public static final String RESULT_FACE_DB_UPDATETIME  = "dbUpdateTime";
        public static final String RESULT_FACE_DB_UPDATE_COUNT= "dbUpdateCount";
        public static final String RESULT_FACE_DB_COUNT       = "dbCount";

        /**
         * {@link Action#ACTION_ZIMID_INFO}
         */
        public static final String KEY_PREPARE_ZIMID_INFO     = "zimIdInfo";
    }

    /**
     * Each negative error code is declared next to the message string that pairs with it, as the
     * two arguments of onError.
     */
    public static final int     EVENT_CODE_SERVICE_ERROR    = -1;
    public static final String  EVENT_MSG_SERVICE_ERROR     = "smile服务连接异常";

    public static final int     EVENT_CODE_DB_ERROR         = -2;
    public static final String  EVENT_MSG_DB_ERROR          = "db查询异常";

    public static final int     EVENT_CODE_PARAM_ERROR      = -3;
    public static final String  EVENT_MSG_PARAM_ERROR       = "查询参数错误";

    public abstract void onQuery(Map<String, Object> data);
    public abstract void onError(int code, String msg);
}
