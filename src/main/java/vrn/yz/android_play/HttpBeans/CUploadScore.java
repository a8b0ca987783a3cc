/*
 * A Gson bean; the id comes back inside a list, so it is read as getData().get(0).getActivity_id()
 * once code and data have been checked.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cUploadScore: the id of the activity the rows were stored under.
 */
public class CUploadScore {

    private CUploadScoreBean cUploadScore;

    public CUploadScoreBean getCUploadScore() {
        return cUploadScore;
    }

    public static class CUploadScoreBean {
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
             * A string, so it is passed on as received, without any number parsing.
             */
            private String activity_id;

            public String getActivity_id() {
                return activity_id;
            }
        }
    }
}
