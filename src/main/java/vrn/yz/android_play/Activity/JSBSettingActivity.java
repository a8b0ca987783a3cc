/*
 * Settings screen that reuses the judge-settings layout but keeps only two wheels: play time in
 * seconds and weight in kilograms. onCreate loads the saved jsb_time and jsb_weight from
 * SharedPreUtils before initViews, because initPicker uses those values to place the wheels. The
 * wheel listeners update the fields as the user scrolls. Tapping back saves both values and
 * returns them as RESULT_OK extras named jsb_time and jsb_weight.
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
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

public class JSBSettingActivity extends BaseActivty implements View.OnClickListener{

    private Context context;
    SharedPreUtils sharedPreUtils;
    private int pos_score = 0;
    private int jsb_time = 0;
    private String jsb_weight;
    /**
     * Index into BleConstant.playtimeout that matches jsb_time. It is kept in step with jsb_time
     * by the play-time wheel.
     */
    private int pos;
    private NumberPickerView npv_a,npv_b,npv_weights,npv_d;
    final String[] timeoutArr = new String[BleConstant.timeout.length];
    final String[] winoutArr = new String[BleConstant.winout.length];
    /**
     * 401 labels from "0kg" to "400kg", so a wheel index equals its weight in kilograms.
     */
    final String[] weightsArr = new String[401];
    final String[] playtimeArr = new String[BleConstant.playtimeout.length];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judegeset);
        context = this;
        if (sharedPreUtils == null) {
            sharedPreUtils = new SharedPreUtils(context);
        }
        jsb_weight = sharedPreUtils.getString("jsb_weight");
        // 60 is passed as the fallback play time when nothing has been saved yet. The value is in
        // seconds, not a wheel index.
        jsb_time = sharedPreUtils.getInteger("jsb_time",60);

        initViews();
        Log.d("DHY", "onActivityResult : pos_score.pos = " + pos_score);
    }

    private void initPicker() {
        // Builds the "Ns" labels and looks for the entry equal to the saved time. If no entry
        // matches, pos keeps its starting value of 0, so the wheel shows the first entry.
        for (int i = 0; i < playtimeArr.length; i++) {
            if (jsb_time == BleConstant.playtimeout[i]) {
                pos = i;
            }
            playtimeArr[i] = BleConstant.playtimeout[i] + "s";
        }
        npv_d.setDisplayedValues(playtimeArr);
        npv_d.setMaxValue(playtimeArr.length - 1);
        npv_d.setMinValue(0);
        npv_d.setValue(pos);
        npv_d.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // Unlike the judge screen, this stores the actual seconds value from the table,
                // not the wheel position.
                pos = newVal;
                jsb_time = BleConstant.playtimeout[pos];
            }
        });
        for (int i = 0; i < weightsArr.length; i++) {
            weightsArr[i] = i + "kg";
        }
        int kg = 0;
        if (!TextUtils.isEmpty(jsb_weight)) {
            // jsb_weight holds a label such as "72kg". Dropping the last two characters leaves
            // "72", which becomes the wheel index. A stored string in any other form makes
            // parseInt throw NumberFormatException.
            kg = Integer.parseInt(jsb_weight.substring(0, jsb_weight.length() - 2));
        }
        npv_weights.setDisplayedValues(weightsArr);
        npv_weights.setMaxValue(400);
        npv_weights.setMinValue(0);
        npv_weights.setValue(kg);
        npv_weights.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // Stores the label text, not the number, which is why the startup parse above
                // strips the "kg" suffix.
                jsb_weight = weightsArr[newVal];
            }
        });
    }

    private void initViews(){
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.indicator).setRotation(45);
        // Hides the rows of the shared layout that this screen does not use.
        findViewById(R.id.judgeset_a).setVisibility(View.GONE);
        findViewById(R.id.judgeset_b).setVisibility(View.GONE);
        findViewById(R.id.judgeset_e).setVisibility(View.GONE);
        findViewById(R.id.judgeset_f).setVisibility(View.GONE);
        npv_a = (NumberPickerView)findViewById(R.id.npv_a);
        npv_b = (NumberPickerView)findViewById(R.id.npv_b);
        npv_weights = (NumberPickerView)findViewById(R.id.npv_weights);
        npv_d = (NumberPickerView)findViewById(R.id.npv_d);

        // Typeface.createFromAsset throws if this font file is missing from assets.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RTWSYueGoTrial-Regular.otf");
        npv_a.setContentTextTypeface(typeFace);
        npv_b.setContentTextTypeface(typeFace);
        npv_weights.setContentTextTypeface(typeFace);
        npv_d.setContentTextTypeface(typeFace);
        initPicker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                // The values are saved before the result is built, so the caller gets the same
                // values that the next opening of this screen will restore. If the weight was
                // never saved or changed, jsb_weight is null here.
                StoreCurSet();
                Log.d("DHY", "back : BleConstant.winout[pos_score](value) = " + BleConstant.winout[pos_score]);
                Intent intent = new Intent();
                intent.putExtra("jsb_time",jsb_time);
                intent.putExtra("jsb_weight", jsb_weight);
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
        }
    }

    private void StoreCurSet() {
        if (sharedPreUtils == null) {
            sharedPreUtils = new SharedPreUtils(context);
        }
        sharedPreUtils.setInteger("jsb_time", jsb_time);
        sharedPreUtils.setString("jsb_weight", jsb_weight);
        Log.d("DHY", "StoreCurSet : Judge_Score receive =  " + pos_score);
    }
}
