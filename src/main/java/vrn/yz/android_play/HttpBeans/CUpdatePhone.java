/*
 * A Gson bean with the outcome of a phone change, code and message only; the new number itself is
 * not part of the answer.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of cUpdatePhone: {"cUpdatePhone":{"code":0,"message":"..."}}. Code 0 means success.
 */
public class CUpdatePhone {

    private CUpdatePhoneBean cUpdatePhone;

    public CUpdatePhoneBean getCUpdatePhone() {
        return cUpdatePhone;
    }

    public static class CUpdatePhoneBean {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
