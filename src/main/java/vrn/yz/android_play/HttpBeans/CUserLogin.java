/*
 * A Gson bean for the login answer. Its DataBean also has setters, so the same type can be built
 * by hand and stored. Field names mirror the JSON keys, so renaming one makes Gson leave that
 * field null.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cUserLogin. DataBean is also the local user model that a third-party login fills
 * in before it is saved.
 */
public class CUserLogin {

    private CUserLoginBean cUserLogin;

    public CUserLoginBean getCUserLogin() {
        return cUserLogin;
    }

    public static class CUserLoginBean {
        private int code;
        private String message;
        /**
         * A list, so the account is taken from an element of it; null when the key is absent.
         */
        private List<DataBean> data;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            /**
             * All strings, id included; Gson also accepts a JSON number for a string field and
             * stores its text.
             */
            private String id;
            private String manager;
            private String phone;
            private String hall_name;
            private String address;
            private String logo_path;
            /**
             * Has a setter but no getter: code can write it, and only reflection such as Gson's
             * reads it back.
             */
            private String password;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getManager() {
                return manager;
            }

            public void setManager(String manager) {
                this.manager = manager;
            }

            public String getPhone() {
                return phone;
            }

            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getHall_name() {
                return hall_name;
            }

            public void setHall_name(String hall_name) {
                this.hall_name = hall_name;
            }

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public String getLogo_path() {
                return logo_path;
            }

            public void setLogo_path(String logo_path) {
                this.logo_path = logo_path;
            }

            public void setPassword(String password) {
                this.password = password;
            }
        }
    }
}
