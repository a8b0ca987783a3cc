/*
 * A Gson bean holding only the outcome of a bind, code and message, filled from the same-named
 * keys; no account fields come back with it.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of cThirdBind: {"cThirdBind":{"code":0,"message":"..."}}. Code 0 means success.
 */
public class CThirdBind {

    private CThirdBindBean cThirdBind;

    public CThirdBindBean getCThirdBind() {
        return cThirdBind;
    }

    public static class CThirdBindBean {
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
