/*
 * A Gson bean whose field names mirror the JSON keys; the integral is read from the elements of
 * data.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cAddIntegral: {"cAddIntegral":{"code":0,"data":[{"integral":n}]}}.
 */
public class CAddIntegral {

    private CAddIntegralBean cAddIntegral;

    public CAddIntegralBean getCAddIntegral() {
        return cAddIntegral;
    }

    public static class CAddIntegralBean {
        private int code;
        /**
         * Null when the data key is absent, so it must be checked before an element is read.
         */
        private List<DataBean> data;

        public int getCode() {
            return code;
        }

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private int integral;

            public int getIntegral() {
                return integral;
            }
        }
    }
}
