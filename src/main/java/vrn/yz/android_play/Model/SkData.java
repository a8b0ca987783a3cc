/*
 * Holds a name, two visibility flags, a power level, a total score string, a list of per-time
 * score strings and a CommonAdapter over strings. Every field except the adapter starts from a
 * non-null default.
 */
package vrn.yz.android_play.Model;

import com.zhy.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

public class SkData {

    private String Name="";
    private Boolean isPowerShow=false;
    /**
     * Stays -1 until setPowerLevel is called, which keeps it apart from any level of 0 or above.
     */
    private  int powerLevel=-1;
    private Boolean isBleShow=false;
    private  String TotalScore="";
    /**
     * getTimesScore returns this same list rather than a copy, so changes made through it show
     * here. setTimesScore replaces the reference and may store null.
     */
    private List<String> TimesScore=new ArrayList<>();
    private CommonAdapter<String> mAdapter=null;


    public SkData(){



    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public Boolean getPowerShow() {
        return isPowerShow;
    }

    public void setPowerShow(Boolean powerShow) {
        isPowerShow = powerShow;
    }

    public Boolean getBleShow() {
        return isBleShow;
    }

    public void setBleShow(Boolean bleShow) {
        isBleShow = bleShow;
    }

    public String getTotalScore() {
        return TotalScore;
    }

    public void setTotalScore(String totalScore) {
        TotalScore = totalScore;
    }

    public List<String> getTimesScore() {
        return TimesScore;
    }

    public void setTimesScore(List<String> timesScore) {
        TimesScore = timesScore;
    }

    public int getPowerLevel() {
        return powerLevel;
    }

    public void setPowerLevel(int powerLevel) {
        this.powerLevel = powerLevel;
    }

    public CommonAdapter<String> getmAdapter() {
        return mAdapter;
    }

    public void setmAdapter(CommonAdapter<String> mAdapter) {
        this.mAdapter = mAdapter;
    }
}
