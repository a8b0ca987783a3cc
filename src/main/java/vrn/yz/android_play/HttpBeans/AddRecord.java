/*
 * A Gson bean: the private fields are filled from matching JSON key names, and getAddRecord is
 * null when the addRecord key is absent.
 */
package vrn.yz.android_play.HttpBeans;

/**
 * Response of addRecord: {"addRecord":{"code":0,...}}. Code 0 means the record was stored.
 */
public class AddRecord {

    private AddRecordBean addRecord;

    public AddRecordBean getAddRecord() {
        return addRecord;
    }

    public static class AddRecordBean {
        private int code;

        public int getCode() {
            return code;
        }
    }
}
