/*
 * A Gson bean in which the top-level code is the request status and data.code is the digits that
 * were sent; the two are easy to confuse.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of the SMS service, not wrapped: {"code":0,"message":"...","data":{"code":"123456"}}.
 * data.code is the verification code sent to the phone; the app compares the user's input with it.
 */
public class GetSMS {

    private int code;
    private String message;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * A string, so leading zeros as in 012345 survive.
         */
        private String code;

        public String getCode() {
            return code;
        }
    }
}
