/*
 * Shows the signed-in user's summary and a medal grid. onCreate builds six fixed medals into a
 * four-column grid. onResume reloads the icon, hall name, points and phone from local storage each
 * time, so changes made in UserInfoActivity appear on return. Any RESULT_OK coming back from a
 * child screen closes this one with RESULT_OK too, passing the signal up the chain.
 */
package vrn.yz.android_play.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.HttpBeans.MedalBean;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.ImageLoader;
import vrn.yz.android_play.adapter.MedalAdapter;

public class UserCenterActivity extends BaseActivty implements View.OnClickListener {
    private MedalAdapter adapter;
    ImageView iv_icon;
    TextView tv_user_club;
    TextView tv_user_phone;
    TextView tv_user_point;
    RelativeLayout rl_user;
    RecyclerView mRecycler;

    /**
     * Request code 0; the caller gets RESULT_OK only when a child screen finished with it.
     */
    public static void startForResult(Activity context){
        Intent starter = new Intent(context, UserCenterActivity.class);
        context.startActivityForResult(starter,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initView();
        List<MedalBean> list = new ArrayList<>();
        // The first flag is true for the first two medals and false for the rest. With four
        // columns, the six medals fill one row of four and a second row of two.
        list.add(new MedalBean(true,getString(R.string.integral1),R.drawable.selector_xunzhang_ktxx));
        list.add(new MedalBean(true,getString(R.string.integral2),R.drawable.selector_xunzhang_xsnd));
        list.add(new MedalBean(false,getString(R.string.integral3),R.drawable.selector_xunzhang_xymq));
        list.add(new MedalBean(false,getString(R.string.integral4),R.drawable.selector_xunzhang_bdbz));
        list.add(new MedalBean(false,getString(R.string.integral5),R.drawable.selector_xunzhang_llw));
        list.add(new MedalBean(false,getString(R.string.integral6),R.drawable.selector_xunzhang_sdw));
        mRecycler.setLayoutManager(new GridLayoutManager(UserCenterActivity.this,4));
        adapter = new MedalAdapter(list);
        mRecycler.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 从本地获取基本的用户数据
        String user_icon_url = getLocalUserLogoPath();
        String hall_name = getLocalHallName();
        // Concatenating with an empty string turns whatever getLocalUserPoint returns into text.
        String user_point = ""+getLocalUserPoint();
        String user_mable = getLocalUserPhone();
        ImageLoader.withCircle(this,iv_icon,user_icon_url);
        tv_user_club.setText(hall_name);
        tv_user_point.setText(getString(R.string.integral_)+user_point);


        // Masks the phone as the first three characters, six asterisks and the last two:
        // 12345678901 becomes 123******01. An empty number, or one of three characters or fewer,
        // leaves the label as it was; a four-character 1234 gives 123******34.
        if(!TextUtils.isEmpty(user_mable) && user_mable.length()>3){
            tv_user_phone.setText(user_mable.substring(0,3)+"******"+user_mable.substring(user_mable.length()-2,user_mable.length()));
        }
    }

    private void initView() {
        iv_icon = findViewById(R.id.iv_icon);
        tv_user_club = findViewById(R.id.tv_user_club);
        tv_user_phone = findViewById(R.id.tv_user_phone);
        tv_user_point = findViewById(R.id.tv_user_point);
        rl_user = findViewById(R.id.rl_user);
        mRecycler = findViewById(R.id.recycler);

        findViewById(R.id.back).setOnClickListener(this);
        // Tapping the user row opens UserInfoActivity for a result, which onActivityResult
        // handles.
        rl_user.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.rl_user:
                UserInfoActivity.startForResult(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is ignored, so any child returning RESULT_OK closes this screen and forwards
        // RESULT_OK without data; other results keep it open.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
