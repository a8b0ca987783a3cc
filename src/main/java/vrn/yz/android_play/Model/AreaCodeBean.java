/*
 * Has no constructor arguments or setters, so its values come only from a reflective parser
 * reading the keys zh and code.
 */
package vrn.yz.android_play.Model;

/**
 * A dialling-code row: the area's Chinese name and its code.
 */
public class AreaCodeBean {

    private String zh;
    private String code;

    public String getZh() {
        return zh;
    }

    public String getCode() {
        return code;
    }
}
