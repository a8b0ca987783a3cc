/*
 * A Gson bean filled from same-named JSON keys. code and status are separate: code reports the
 * call, while status, on each entry of data, tells whether the account fields after it are
 * meaningful. The account fields match those of CUserLogin.DataBean except password, so they can
 * be copied across one by one.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cThirdLogin. Status 1 means the QQ/WeChat openid is bound to an account, whose
 * fields follow.
 */
public class CThirdLogin {

    private CThirdLoginBean cThirdLogin;

    public CThirdLoginBean getCThirdLogin() {
        return cThirdLogin;
    }

    public static class CThirdLoginBean {
        private int code;
        private List<DataBean> data;

        public int getCode() {
            return code;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            /**
             * An int, not a string, so a missing key reads as 0, never as 1.
             */
            private int status;
            private String id;
            private String manager;
            private String phone;
            private String hall_name;
            private String address;
            private String logo_path;

            public int getStatus() {
                return status;
            }

            public String getId() {
                return id;
            }

            public String getManager() {
                return manager;
            }

            public String getPhone() {
                return phone;
            }

            public String getHall_name() {
                return hall_name;
            }

            public String getAddress() {
                return address;
            }

            public String getLogo_path() {
                return logo_path;
            }
        }
    }
}
