/*
 * A Gson bean: each private field takes the value of the JSON key with the same name, and there
 * are no setters, so instances come only from parsing.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cGetAllRecord: the hall's best records. Type "1" is a power record (level), type
 * "2" a speed record (seconds and limit); score is a decimal string.
 */
public class CGetAllRecord {

    private CGetAllRecordBean cGetAllRecord;

    public CGetAllRecordBean getCGetAllRecord() {
        return cGetAllRecord;
    }

    public static class CGetAllRecordBean {
        private int code;
        private String message;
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
             * All values are strings, so a level or a time must be parsed before numeric use. A
             * field that does not fit the record's type, such as level on a speed record, stays
             * null if the server omits it.
             */
            private String type;
            private String level;
            private String seconds;
            private String limit;
            private String score;

            public String getType() {
                return type;
            }

            public String getLevel() {
                return level;
            }

            public String getSeconds() {
                return seconds;
            }

            public String getLimit() {
                return limit;
            }

            public String getScore() {
                return score;
            }
        }
    }
}
