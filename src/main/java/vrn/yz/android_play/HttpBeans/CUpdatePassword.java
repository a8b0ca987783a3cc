/*
 * A Gson bean holding just the outcome of a password change, filled from same-named keys;
 * getCUpdatePassword is null if the wrapper key is missing.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of cUpdatePassword: {"cUpdatePassword":{"code":0,"message":"..."}}. Code 0 means success.
 */
public class CUpdatePassword {

    private CUpdatePasswordBean cUpdatePassword;

    public CUpdatePasswordBean getCUpdatePassword() {
        return cUpdatePassword;
    }

    public static class CUpdatePasswordBean {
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
