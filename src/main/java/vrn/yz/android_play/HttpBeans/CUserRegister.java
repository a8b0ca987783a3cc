/*
 * A Gson bean; data is an Object because its shape is never read, and Gson fills such a field with
 * a map, list, string, number or boolean matching the JSON.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of cUserRegister. The caller only checks that data is present.
 */
public class CUserRegister {

    private CUserRegisterBean cUserRegister;

    public CUserRegisterBean getCUserRegister() {
        return cUserRegister;
    }

    public static class CUserRegisterBean {
        private int code;
        private String message;
        private Object data;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public Object getData() {
            return data;
        }
    }
}
