/*
 * Shows one page of up to four game tiles, each an animated GIF with a label, built from the
 * drawable IDs and names passed to newInstance. onCreate reads those arrays back from the
 * arguments, onCreateView sets labels and click listeners for the tiles present, and onResume
 * loads the GIFs. A click goes through a one-second debounce shared by all instances and then to
 * goNext with the tile's drawable ID. goNext stops the home music, logs an analytics event with
 * the stored user id and starts the activity tied to that drawable.
 */
package vrn.yz.android_play.HomePage.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vrn.yz.android_play.Activity.DGWActivity;
import vrn.yz.android_play.Activity.GradedActivity;
import vrn.yz.android_play.Activity.JSBActivity;
import vrn.yz.android_play.Activity.JudgeActivity;
import vrn.yz.android_play.Activity.PKActivity;
import vrn.yz.android_play.Activity.PassMainActivty;
import vrn.yz.android_play.Activity.PsActivity;
import vrn.yz.android_play.Activity.QuickLegActivityCompetition;
import vrn.yz.android_play.Activity.SkillMatchNewTestActivity;
import vrn.yz.android_play.Base.BaseApplication;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.SharedPreUtils;

/**
 * 完成游戏界面的界面搭建(GIF + 文字多变)
 */

public class HomePagerFragment extends Fragment implements View.OnClickListener {

    private GifImageView iv_pic1, iv_pic2, iv_pic3, iv_pic4;
    private TextView tv_name1, tv_name2, tv_name3, tv_name4;
    /**
     * Drawable IDs of the tiles in order; each ID both supplies the tile's GIF and picks the
     * target activity in goNext. Only the first four are used.
     */
    private int[] drawables;
    /**
     * Labels aligned with drawables by index; it needs at least as many entries as drawables, up
     * to four.
     */
    private String[] names;
    /**
     * Static, so the debounce window is shared by every instance of this fragment, including those
     * on other pages.
     */
    private static long lastClickTime;

    // 构建碎片的具体数据
    public static HomePagerFragment newInstance(int[] resId, String[] names) {
        // The arrays travel in the arguments bundle under "drawables" and "names", so they come
        // back when the system recreates the fragment.
        Bundle args = new Bundle();
        HomePagerFragment fragment = new HomePagerFragment();
        args.putIntArray("drawables", resId);
        args.putStringArray("names", names);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only newInstance supplies these arguments, and onCreateView and onResume rely on
        // drawables being set here.
        if (getArguments() != null) {
            drawables = getArguments().getIntArray("drawables");
            names = getArguments().getStringArray("names");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_pager, container, false);
        iv_pic1 = (GifImageView) view.findViewById(R.id.iv_pic1);
        iv_pic2 = (GifImageView) view.findViewById(R.id.iv_pic2);
        iv_pic3 = (GifImageView) view.findViewById(R.id.iv_pic3);
        iv_pic4 = (GifImageView) view.findViewById(R.id.iv_pic4);
        tv_name1 = (TextView) view.findViewById(R.id.tv_name1);
        tv_name2 = (TextView) view.findViewById(R.id.tv_name2);
        tv_name3 = (TextView) view.findViewById(R.id.tv_name3);
        tv_name4 = (TextView) view.findViewById(R.id.tv_name4);
        // The loop is bounded by drawables.length, so with two drawables only tiles 1 and 2 get a
        // listener and text while the others stay blank and unclickable; indices past 3 match no
        // case.
        for (int i = 0; i < drawables.length; i++) {
            switch (i) {
                case 0:
                    iv_pic1.setOnClickListener(this);
                    tv_name1.setText(names[0]);
                    break;
                case 1:
                    iv_pic2.setOnClickListener(this);
                    tv_name2.setText(names[1]);
                    break;
                case 2:
                    iv_pic3.setOnClickListener(this);
                    tv_name3.setText(names[2]);
                    break;
                case 3:
                    iv_pic4.setOnClickListener(this);
                    tv_name4.setText(names[3]);
                    break;
            }
        }

        return view;
    }

    /**
     * 加载GIF
     * @param file GIF对应的Drawable资源ID
     * @param icon icon to set the gif image
     */
    public void loadGif(int file, GifImageView icon) {
        try {
            // Decodes the GIF resource; an IOException is only printed, and the view keeps
            // whatever image it had.
            GifDrawable gifFromResource = new GifDrawable(getResources(), file);
            gifFromResource.start();
            // In this GIF library a loop count of 0 makes the animation repeat without end.
            gifFromResource.setLoopCount(0);
            icon.setImageDrawable(gifFromResource);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int len = drawables.length;
        // 设置GIF
        for (int i = 0; i < len; i++) {
            switch (i) {
                case 0:
                    loadGif(drawables[i], iv_pic1);
                    break;
                case 1:
                    loadGif(drawables[i], iv_pic2);
                    break;
                case 2:
                    loadGif(drawables[i], iv_pic3);
                    break;
                case 3:
                    loadGif(drawables[i], iv_pic4);
                    break;
            }
        }
    }

    public static boolean isFastClick() {
        // Returns true when less than 1000 ms have passed since the previous call. lastClickTime
        // is updated even on rejected calls, so with taps at t, t+600 and t+1200 ms only the first
        // passes, because each later gap is 600 ms.
        boolean flag = true;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= 1000) {
            flag = false;
        }
        lastClickTime = currentClickTime;
        return flag;
    }

    @Override
    public void onClick(View v) {
        // A click inside the debounce window is dropped; otherwise the tile's view id picks its
        // index into drawables, in the same order used in onCreateView.
        if (!isFastClick()) {
            switch (v.getId()) {
                case R.id.iv_pic1:
                    goNext(drawables[0]);
                    break;
                case R.id.iv_pic2:
                    goNext(drawables[1]);
                    break;
                case R.id.iv_pic3:
                    goNext(drawables[2]);
                    break;
                case R.id.iv_pic4:
                    goNext(drawables[3]);
                    break;
            }
        }
    }

    /**
     * 根据Drawable资源值跳转到对应的游戏页面
     * @param resID 对应的Drawable的Res值
     */
    public void goNext(int resID) {
        // 停止背景音乐
        BaseApplication.getInstance().stopHomeBgMusic();
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", getLocalUserId()); //参数为String类型,uid为用户id.
        // Each case puts a game label in the map, logs "game_interview_event" to MobclickAgent
        // with uid and game, then starts the matching activity. An ID with no case still stops the
        // music but logs and starts nothing.
        switch (resID) {
            // 功力赛
            case R.drawable.main_item_gls:
                map.put("game", "GAME_\u529f\u529b\u8d5b");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                Intent intent = new Intent(getActivity(), SkillMatchNewTestActivity.class);
                startActivity(intent);
                break;
            // 品势
            case R.drawable.main_item_ps:
                map.put("game", "GAME_\u54c1\u52bf");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                // intent is declared in the first case and reassigned here, since all switch cases
                // share one scope.
                intent = new Intent(getActivity(), PsActivity.class);
                startActivity(intent);
                break;
            case R.drawable.main_item_dgw:
                map.put("game", "GAME_\u6253\u602a\u7269");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), DGWActivity.class);
                startActivity(intent);
                break;

            case R.drawable.main_item_ktwzb:
                map.put("game", "GAME_\u5feb\u817f\u738b\u4e89\u9738");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), PKActivity.class);
                startActivity(intent);
                break;
            //快腿王争霸赛
            case R.drawable.main_item_ktwzbs:
                map.put("game", "GAME_\u5feb\u817f\u738b\u4e89\u9738\u8d5b");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), QuickLegActivityCompetition.class);
                startActivity(intent);
                break;

            // 实战竞技
            case R.drawable.main_item_jj:
                map.put("game", "GAME_\u5b9e\u6218\u7ade\u6280");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), JudgeActivity.class);
                startActivity(intent);
                break;

            case R.drawable.main_item_jsb:
                // 竞赛宝
                map.put("game", "GAME_\u7ade\u8d5b\u5b9d");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), JSBActivity.class);
                startActivity(intent);
                break;

            // 闯关
            case R.drawable.main_item_zhcg:
                map.put("game", "GAME_\u7efc\u5408\u95ef\u5173");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), PassMainActivty.class);
                startActivity(intent);
                break;

            // 考级
            case R.drawable.main_item_kj:
                map.put("game", "GAME_\u8003\u7ea7");
                MobclickAgent.onEvent(getActivity(), "game_interview_event", map);
                intent = new Intent(getActivity(), GradedActivity.class);
                startActivity(intent);
                break;

        }
    }

    public String getLocalUserId() {
        // Reads "user_id" through the host activity; goNext sends it as the uid in every analytics
        // event.
        SharedPreUtils sharedPreUtils = new SharedPreUtils(getActivity());
        return sharedPreUtils.getString("user_id");
    }


}
