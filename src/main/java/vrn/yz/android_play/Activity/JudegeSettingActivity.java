/*
 * Judge settings screen with six wheels: action timeout, winning score, weight, play time, pause
 * time and rest time. onCreate restores each wheel's position from SharedPreUtils, and this
 * activity serves as the single value-change listener, with onValueChange sorting updates by
 * picker id into fields. Most fields hold positions in BleConstant tables, not the values
 * themselves. On back, the positions are saved, converted to real values through those tables into
 * a JudgeSetModel, and returned with the pause and rest positions as the RESULT_OK intent.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.Constant.BleConstant;
import vrn.yz.android_play.Model.JudgeSetModel;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

public class JudegeSettingActivity extends BaseActivty implements View.OnClickListener,NumberPickerView.OnValueChangeListener{

    private Context context;
    JudgeSetModel jusetmodel;
    SharedPreUtils sharedPreUtils;
    /**
     * pos_timeout, pos_score, pos_palytime, pauseTimesPosition and restTimesPosition are indexes
     * into the matching BleConstant arrays. weight is both the kilogram value and the index into
     * BleConstant.weightDiff.
     */
    private int pos_timeout = 0;
    private int pos_score = 0;
    private int weight = 0;
    private int pos_palytime = 0;
    private int pauseTimesPosition;
    private int restTimesPosition;
    /**
     * Weight label such as "72kg". It is saved alongside weight, and it is what positions the
     * weight wheel at startup.
     */
    private String kg_weight;
    private NumberPickerView npv_a,npv_b,npv_weights,npv_d, npv_pause,npv_rest;
    final String[] timeoutArr = new String[BleConstant.timeout.length];
    final String[] winoutArr = new String[BleConstant.winout.length];
    final String[] weightsArr = new String[401];
    final String[] playtimeArr = new String[BleConstant.playtimeout.length];
    final String[] pauseTimesArr = new String[BleConstant.pausetime.length];
    final String[] restTimesArr = new String[BleConstant.pausetime.length];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judegeset);
        context = this;
        if (sharedPreUtils == null) {
            sharedPreUtils = new SharedPreUtils(context);
        }
        kg_weight = sharedPreUtils.getString("kg_weight");
        pos_timeout = sharedPreUtils.getInteger("Judge_TimeOut");
        pos_score = sharedPreUtils.getInteger("Judge_Score");
        weight = sharedPreUtils.getInteger("Judge_Weight");
        pos_palytime = sharedPreUtils.getInteger("Judge_PlayTime");
        pauseTimesPosition = sharedPreUtils.getInteger("pauseTimesPosition",0);
        restTimesPosition = sharedPreUtils.getInteger("restTimesPosition",0);

        // The model starts with the stored indices. onClick overwrites these four values with the
        // looked-up real values before returning it, so only the converted values reach the
        // caller.
        jusetmodel = new JudgeSetModel(pos_timeout,pos_score,weight,pos_palytime);
        initViews();
        Log.d("DHY", "onActivityResult : pos_score.pos = " + pos_score);
    }

    private void initPicker() {
            for (int i = 0; i < timeoutArr.length; i++) {
                timeoutArr[i] = BleConstant.timeout[i] + "s";
            }
            npv_a.setDisplayedValues(timeoutArr);
            npv_a.setMaxValue(timeoutArr.length - 1);
            npv_a.setMinValue(0);
            // The saved index must still be inside the table's range. It comes straight from a
            // previous session's preferences.
            npv_a.setValue(pos_timeout);
            npv_a.setOnValueChangedListener(this);

            for (int i = 0; i < winoutArr.length; i++) {
                winoutArr[i] = BleConstant.winout[i] + "分";
            }
            npv_b.setDisplayedValues(winoutArr);
            npv_b.setMaxValue(winoutArr.length - 1);
            npv_b.setMinValue(0);
            npv_b.setValue(pos_score);
            npv_b.setOnValueChangedListener(this);

            for (int i = 0; i < playtimeArr.length; i++) {
                playtimeArr[i] = BleConstant.playtimeout[i] + "s";
            }
            npv_d.setDisplayedValues(playtimeArr);
            npv_d.setMaxValue(playtimeArr.length - 1);
            npv_d.setMinValue(0);
            npv_d.setValue(pos_palytime);
            npv_d.setOnValueChangedListener(this);

            for (int i = 0; i < weightsArr.length; i++) {
                weightsArr[i] = i + "kg";
            }

            // The weight wheel is positioned from kg_weight, not from the weight int. If kg_weight
            // is empty, the wheel shows 0 while weight keeps its stored value until the wheel is
            // moved. A label such as "72kg" becomes index 72 once the last two characters are
            // dropped.
            int kg = 0;
            if(!TextUtils.isEmpty(kg_weight)){
                kg = Integer.parseInt(kg_weight.substring(0, kg_weight.length() - 2));
            }
            npv_weights.setDisplayedValues(weightsArr);
            npv_weights.setMaxValue(400);
            npv_weights.setMinValue(0);
            npv_weights.setValue(kg);
            npv_weights.setOnValueChangedListener(this);

            for (int i = 0; i < pauseTimesArr.length; i++) {
                pauseTimesArr[i] = BleConstant.pausetime[i] + "s";
            }

            npv_pause.setDisplayedValues(pauseTimesArr);
            npv_pause.setMaxValue(pauseTimesArr.length - 1);
            npv_pause.setMinValue(0);
            npv_pause.setValue(pauseTimesPosition);
            npv_pause.setOnValueChangedListener(this);

        for (int i = 0; i < restTimesArr.length; i++) {
            restTimesArr[i] = BleConstant.resttime[i] + "s";
        }

        npv_rest.setDisplayedValues(restTimesArr);
        npv_rest.setMaxValue(restTimesArr.length - 1);
        npv_rest.setMinValue(0);
        npv_rest.setValue(restTimesPosition);
        npv_rest.setOnValueChangedListener(this);

    }

    @Override
    public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
        switch (picker.getId()){
            case R.id.npv_a:
                pos_timeout = newVal;
                break;
            case R.id.npv_b:
                pos_score = newVal;
                break;
            case R.id.npv_weights:
                // Label and index are updated together, so the saved string and the saved int
                // describe the same weight.
                kg_weight = weightsArr[newVal];
                weight = newVal;
                break;
            case R.id.npv_d:
                pos_palytime = newVal;
                break;
            case R.id.npv_pause:
                pauseTimesPosition = newVal;
                break;
            case R.id.npv_rest:
                restTimesPosition = newVal;
                break;
        }
    }

    private void initViews(){
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.indicator).setRotation(45);
        npv_a = (NumberPickerView)findViewById(R.id.npv_a);
        npv_b = (NumberPickerView)findViewById(R.id.npv_b);
        npv_weights = (NumberPickerView)findViewById(R.id.npv_weights);
        npv_d = (NumberPickerView)findViewById(R.id.npv_d);
        npv_pause = (NumberPickerView) findViewById(R.id.npv_pause);
        npv_rest = (NumberPickerView) findViewById(R.id.npv_rest);

        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        npv_a.setContentTextTypeface(typeFace);
        npv_b.setContentTextTypeface(typeFace);
        npv_weights.setContentTextTypeface(typeFace);
        npv_d.setContentTextTypeface(typeFace);
        npv_pause.setContentTextTypeface(typeFace);
        npv_rest.setContentTextTypeface(typeFace);

        initPicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                StoreCurSet();
                // Turns each position into its table value. weightDiff must have an entry for
                // every index the weight wheel can reach (0 to 400), or this line throws
                // ArrayIndexOutOfBoundsException.
                jusetmodel.setTimeout(BleConstant.timeout[pos_timeout]);
                jusetmodel.setWinout(BleConstant.winout[pos_score]);
                jusetmodel.setWeight(BleConstant.weightDiff[weight]);
                jusetmodel.setPlaytime(BleConstant.playtimeout[pos_palytime]);
                jusetmodel.setIsfinish(1);
                Log.d("DHY", "back : BleConstant.winout[pos_score](value) = " + BleConstant.winout[pos_score]);
                Intent intent = new Intent();
                // This putExtra overload compiles only because JudgeSetModel is Serializable or
                // Parcelable. The receiver reads it back under "set_data".
                intent.putExtra("set_data",jusetmodel);
                // Pause and rest are returned as positions, not seconds. The receiver has to look
                // them up in the BleConstant tables itself.
                intent.putExtra("pauseTimesPosition",pauseTimesPosition);
                intent.putExtra("restTimesPosition",restTimesPosition);
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
        }
    }

    /**
     * Writes to the same keys onCreate reads, so the next time this screen opens, every wheel is
     * restored to where the user left it.
     */
    private void StoreCurSet() {
        if (sharedPreUtils == null) {
            sharedPreUtils = new SharedPreUtils(context);
        }
        sharedPreUtils.setInteger("Judge_Score", pos_score);
        sharedPreUtils.setInteger("Judge_TimeOut", pos_timeout);
        sharedPreUtils.setInteger("Judge_Weight", weight);
        sharedPreUtils.setInteger("Judge_PlayTime", pos_palytime);
        sharedPreUtils.setString("kg_weight", kg_weight);
        sharedPreUtils.setInteger("pauseTimesPosition", pauseTimesPosition);
        sharedPreUtils.setInteger("restTimesPosition", restTimesPosition);
        Log.d("DHY", "StoreCurSet : Judge_Score receive =  " + pos_score);
    }
}
