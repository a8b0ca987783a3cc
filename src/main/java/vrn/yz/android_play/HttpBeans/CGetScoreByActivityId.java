/*
 * A Gson bean with two levels named data. The outer data is one object, DataBeanX, holding the
 * activity's name and address, and its own data is the list of rows. Reading the rows therefore
 * takes getCGetScoreByActivityId().getData().getData(). Field names must match the JSON keys
 * exactly, including group and create_time.
 */
package vrn.yz.android_play.HttpBeans;

import java.util.List;

/**
 * Response of cGetScoreByActivityId: one activity with the PK rows uploaded by cUploadScore.
 */
public class CGetScoreByActivityId {

    private CGetScoreByActivityIdBean cGetScoreByActivityId;

    public CGetScoreByActivityIdBean getCGetScoreByActivityId() {
        return cGetScoreByActivityId;
    }

    public static class CGetScoreByActivityIdBean {
        private int code;
        private String message;
        /**
         * A single object here, unlike the lists in the other answers; Gson fails to parse a JSON
         * array in its place.
         */
        private DataBeanX data;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public DataBeanX getData() {
            return data;
        }

        public static class DataBeanX {
            private String activity_name;
            private String address;
            private List<DataBean> data;

            public String getActivity_name() {
                return activity_name;
            }

            public String getAddress() {
                return address;
            }

            public List<DataBean> getData() {
                return data;
            }

            public static class DataBean {
                // Strings, since they are bound with BaseViewHolder.setText(int, CharSequence).
                private String rounds;
                private String group;
                private String number;
                private String seconds;
                private String level;
                private String score;
                /**
                 * Text like every row value, so rankings compared as strings put "10" before "2";
                 * parse rounds, seconds, level, score and ranking before ordering or arithmetic.
                 */
                private String ranking;
                private String create_time;

                public String getRounds() {
                    return rounds;
                }

                public String getGroup() {
                    return group;
                }

                public String getNumber() {
                    return number;
                }

                public String getSeconds() {
                    return seconds;
                }

                public String getLevel() {
                    return level;
                }

                public String getScore() {
                    return score;
                }

                public String getRanking() {
                    return ranking;
                }

                public String getCreate_time() {
                    return create_time;
                }
            }
        }
    }
}
