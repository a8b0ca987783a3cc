/*
 * A Gson bean that mirrors the answer's nesting: the wrapper key, then code, message, and a list
 * of activities, each with its id, name and creation time.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cGetHistoryScore: the user's uploaded PK activities.
 */
public class CGetHistoryScore {

    private CGetHistoryScoreBean cGetHistoryScore;

    public CGetHistoryScoreBean getCGetHistoryScore() {
        return cGetHistoryScore;
    }

    public static class CGetHistoryScoreBean {
        private int code;
        private String message;
        /**
         * Null when the answer has no data key; an empty JSON array gives an empty list instead.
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
            // Strings, since they are bound with BaseViewHolder.setText(int, CharSequence).
            private String id;
            private String name;
            private String create_time;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getCreate_time() {
                return create_time;
            }
        }
    }
}
