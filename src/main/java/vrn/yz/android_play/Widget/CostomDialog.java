/*
 * Builds one of several popup dialogs, chosen by which constructor is called. Each constructor
 * stores its own texts and a type code, and most also size and shift the window right away. On
 * first show, onCreate calls init, which inflates the layout for that type code and hands it to
 * setView to fill texts and wire buttons. init then sets the window width to widthrate of the
 * screen width and raises the window by offsetY scaled pixels. Button taps go through
 * clickListener to the ClickListenerInterface, and device-row taps go to the ClickItemInterface.
 */
package vrn.yz.android_play.Widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import vrn.yz.android_play.Model.DeviceData;
import vrn.yz.android_play.R;
import vrn.yz.android_play.Utils.GetQImg;

/**
 * 普通Dialog.
 */
public class CostomDialog extends Dialog {
    /**
     * Public type codes are set by the constructors; init and setView switch on them to pick the
     * layout and the method that fills it.
     */
    public static final int DIALOG_PASS_REQUIRE = 1;//过关要求
    public static final int DIALOG_BLE_DEVICELIST = 2;//蓝牙设备
    public static final int DIALOG_BLE_NOCONNECT = 3;//无脚环提示
    public static final int DIALOG_EndOneGame = 4;//结束一局提示
    public static final int Show_Tips = 5;//提示
    public static final int DIALOG_BACKSURE = 6;//退出确认提示
    public static final int UPLOAD_SUCCESS = 7;//上传成功提示
    public static final int RECORD_BREAKING = 8;//纪录刷新
    private static final int DIALOG_LOADING = 10;//加载动画
    private static final int DIALOG_NOPASS = 12;
    /**
     * Read by both switches in init and setView to pick the layout and its binding method.
     */
    private int dialog_type = 0;
    private ClickListenerInterface clickListenerInterface;
    private ClickItemInterface clickItemInterface;
    private List<DeviceData> mDatas;//蓝牙列表
    private CommonAdapter<DeviceData> mDeviceAdapter;//蓝牙列表

    private String promptStr;//标题
    private String passdegree;//过关时候的难度
    private boolean isred;//是否红色
    private String title;//dialog提示tips
    private String content;//dialog提示tips
    private String qr_str;
    private int score;//纪录刷新
    /**
     * Upward shift in scaled pixels; it is multiplied by scaledDensity before being applied to the
     * window.
     */
    private int offsetY;//偏移量y
    /**
     * Fraction of the screen width used for the dialog; the first three constructors keep this 0.5
     * default, and the others take it from the caller.
     */
    private double widthrate = 0.5;//宽度比例
    private Context context;//上下文

    /**
     * 基础
     *
     * @param context
     */
    public CostomDialog(@NonNull Context context) {
        // Every constructor passes R.style.dialog, so all types share one window theme.
        super(context, R.style.dialog);
        this.context = context;
        // Keeps the back key from dismissing the dialog; only the record and upload constructors
        // allow that.
        setCancelable(false);
        // Default lift of 30 scaled pixels; at scaledDensity 2.0 the window rises 60 px.
        offsetY = 30;
    }

    /**
     * 依赖上下文,偏移量.
     *
     * @param context
     * @param promptStr  信息
     * @param passdegree 过关的难度
     * @param offsetY    偏移量
     * @param isred      是否红色
     */
    public CostomDialog(Context context, String promptStr, String passdegree, int offsetY, boolean isred) {
        super(context, R.style.dialog);
        this.context = context;
        this.passdegree = passdegree;
        this.promptStr = promptStr;
        this.offsetY = offsetY;
        // passdegree must not be null, because setPassView switches on it and a switch on a null
        // String throws NullPointerException.
        this.dialog_type = DIALOG_PASS_REQUIRE;
        this.isred = isred;
        setCancelable(false);
    }

    /**
     * @param context
     * @param mDatas
     * @param offsetY
     */
    public CostomDialog(Context context, List<DeviceData> mDatas, int offsetY) {
        super(context, R.style.dialog);
        this.context = context;
        // The list is held by reference; rows read from this field at bind time, so a caller's
        // edits show up after notifyAdapter.
        this.mDatas = mDatas;
        this.offsetY = offsetY;
        this.dialog_type = DIALOG_BLE_DEVICELIST;
        setCancelable(false);
    }

    /**
     * 无脚环dialog
     *
     * @param context
     * @param content
     * @param offsetY 偏移量
     */
    public CostomDialog(Context context, String content, int offsetY, double widthrate) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.content = content;
        // Selected by the (Context, String, int, double) signature; the Show_Tips and exit-confirm
        // constructors take the same arguments plus a trailing boolean or int, and that extra
        // argument's type alone decides which dialog is built.
        this.dialog_type = DIALOG_BLE_NOCONNECT;

        // Width and offset set here are applied right away, and init applies them again when the
        // dialog is first shown.
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        // Example: widthPixels 1080 and widthrate 0.8 give lp.width 864; the cast drops any
        // fraction.
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        // Subtracting lp.y plus the shift leaves lp.y at minus the truncated shift, whatever it
        // held before. With offsetY 30 at scaledDensity 2.0 and lp.y starting at 0, y is 60 and
        // lp.y becomes -60. A second pass then computes y = 0 and leaves lp.y at -60.
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        // The edited width and y reach the window only through this setAttributes call.
        dialogWindow.setAttributes(lp);
        setCancelable(false);
    }

    /**
     * 结束一局
     *
     * @param context
     * @param content
     * @param title
     * @param offsetY 偏移量
     */
    public CostomDialog(Context context, String content, String title, int offsetY, double widthrate) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.content = content;
        this.title = title;
        // Takes content before title, the reverse order of the record and upload constructors.
        this.dialog_type = DIALOG_EndOneGame;
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        dialogWindow.setAttributes(lp);
        setCancelable(false);
    }

    /**
     * 提示脚环信息
     *
     * @param context
     * @param content
     * @param offsetY 偏移量
     */
    public CostomDialog(Context context, String content, int offsetY, double widthrate, boolean issureshoe) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.content = content;
        // Reached by adding a trailing boolean to the no-device dialog's arguments; the type code
        // set here, not that boolean, decides the layout.
        this.dialog_type = Show_Tips;
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        dialogWindow.setAttributes(lp);
        setCancelable(false);
    }
    /**
     * 退出确认
     *
     * @param context
     * @param content
     * @param offsetY 偏移量
     */
    public CostomDialog(Context context, String content, int offsetY, double widthrate,int nothing) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.content = content;
        // Reached by adding a trailing int to those same arguments, which selects the exit-confirm
        // type.
        this.dialog_type = DIALOG_BACKSURE;
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        dialogWindow.setAttributes(lp);
        setCancelable(false);
    }
    /**
     * 纪录刷新.标题,偏移量
     *
     * @param context
     * @param title
     * @param content
     * @param offsetY
     */
    public CostomDialog(Context context, String title, String content, int score, int offsetY, double widthrate) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.title = title;
        this.content = content;
        this.score = score;
        // Told apart from the upload constructor by the int score in fourth place, where that one
        // takes a String.
        this.dialog_type = RECORD_BREAKING;
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        dialogWindow.setAttributes(lp);
        setCancelable(true);
    }

    /**
     * 上传成功
     *
     * @param context
     * @param title
     * @param offsetY 偏移量
     */
    public CostomDialog(Context context, String title, String content, String qrText, int offsetY, double widthrate) {
        super(context, R.style.dialog);
        this.context = context;
        this.offsetY = offsetY;
        this.title = title;
        this.content = content;
        // qr_str is read only later, when showUploadSuccessView builds the view.
        this.qr_str = qrText;
        this.dialog_type = UPLOAD_SUCCESS;
        this.widthrate = widthrate;
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例
        int y = (int) (lp.y + offsetY * d.scaledDensity);
        lp.y -= y;
        dialogWindow.setAttributes(lp);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs on the first show, so init uses whatever the fields hold at that point;
        // later changes to the texts are not redrawn.
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = null;
        switch (dialog_type) {
            case DIALOG_PASS_REQUIRE:
                view = inflater.inflate(R.layout.dialog_pass_require_new, null);
                break;
            case DIALOG_BLE_DEVICELIST:
                view = inflater.inflate(R.layout.dialog_ble_devicelisttest, null);
                break;
            case DIALOG_BLE_NOCONNECT:
                // No break here: control falls into the DIALOG_LOADING case and stops at its
                // break, so view keeps this layout.
                view = inflater.inflate(R.layout.dialog_nobleconnect, null);

            case DIALOG_LOADING:
                break;
            // DIALOG_NOPASS, DIALOG_BACKSURE, DIALOG_EndOneGame and Show_Tips share the no-device
            // layout; the binding methods then show or hide its cancel button, divider and confirm
            // button per type.
            case DIALOG_NOPASS:
                view = inflater.inflate(R.layout.dialog_nobleconnect, null);
                break;
            case DIALOG_BACKSURE:
                view = inflater.inflate(R.layout.dialog_nobleconnect, null);
                break;

            case DIALOG_EndOneGame:
                view = inflater.inflate(R.layout.dialog_nobleconnect, null);
                break;

            case Show_Tips:
                view = inflater.inflate(R.layout.dialog_nobleconnect, null);
                break;
            case UPLOAD_SUCCESS:
                view = inflater.inflate(R.layout.dialog_upload_success, null);
                break;
            case RECORD_BREAKING:
                view = inflater.inflate(R.layout.dialog_record_breaking, null);
                break;
        }
        // Texts and listeners are bound into the freshly inflated view before the window is
        // resized.
        setView(view, dialog_type);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸

        lp.width = (int) (d.widthPixels * widthrate); // 宽度按屏幕宽度比例,未给出时为一半

        int y = (int) (lp.y + offsetY * d.scaledDensity);
        // onCreate runs after the constructor and keeps the widthrate width the constructor set.
        lp.y -= y;

        dialogWindow.setAttributes(lp);
    }

    //Dialog展示View
    private void setView(View view, int dialog_type) {
        // Content is set first; the binding methods then look up children on the same view object.
        setContentView(view);
        switch (dialog_type) {
            case DIALOG_PASS_REQUIRE:
                setPassView(view);
                break;
            case DIALOG_BLE_DEVICELIST:
                setBleDeviceView(view);
                break;
            case DIALOG_BLE_NOCONNECT:
                setBleNoConnectView(view);
                break;
            case DIALOG_EndOneGame:
                setEndOneGameView(view);
                break;
            case Show_Tips:
                setTipsView(view);
                break;
            case DIALOG_BACKSURE:
                showBackView(view);
                break;
            case UPLOAD_SUCCESS:
                showUploadSuccessView(view);
                break;
            case RECORD_BREAKING:
                showRecordBreakingView(view);
                break;
            case DIALOG_LOADING:
                break;
        }
    }

    private void showRecordBreakingView(View view) {
        TextView tv_score = (TextView) view.findViewById(R.id.tv_score);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_des = (TextView) view.findViewById(R.id.tv_des);
        // String.valueOf is needed because TextView.setText(int) treats an int as a string
        // resource id, not as text.
        tv_score.setText(String.valueOf(score));
        tv_title.setText(title);
        tv_des.setText(content);
    }

    private void showUploadSuccessView(View view) {
        TextView title1 = (TextView) view.findViewById(R.id.title1);
        TextView title2 = (TextView) view.findViewById(R.id.title2);
        ImageView iv_qr = (ImageView) view.findViewById(R.id.iv_qr);
        title1.setText(title);
        title2.setText(content);
        // qr_str is passed with 400 and 400 to GetQImg.Create2DCode, and the returned bitmap is
        // shown as it is.
        Bitmap qrBitmap = GetQImg.Create2DCode(qr_str, 400, 400);
        iv_qr.setImageBitmap(qrBitmap);


    }

    //结束提示
    private void setEndOneGameView(View view) {
        // Title goes to passtitle and body to content in the shared layout; only the confirm
        // button gets a listener, so a tap calls doConfirm.
        TextView titletv = (TextView) view.findViewById(R.id.passtitle);
        TextView sure = (TextView) view.findViewById(R.id.sure);
        titletv.setText(title);
        TextView contenttv = (TextView) view.findViewById(R.id.content);
        contenttv.setText(content);
        sure.setOnClickListener(new clickListener());
    }

    //无脚环提示
    private void setBleNoConnectView(View view) {
        // Only the confirm button is wired; the cancel button and its divider stay as inflated.
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView contenttv = (TextView) view.findViewById(R.id.content);
        contenttv.setText(content);
        sure.setOnClickListener(new clickListener());
    }

    //退出确认
    private void showBackView(View view) {

        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView contenttv = (TextView) view.findViewById(R.id.content);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        TextView suredivider = (TextView) view.findViewById(R.id.sureright);
        // The shared layout's cancel button and divider are made visible only here, giving
        // exit-confirm two buttons: cancel maps to doCancel and sure to doConfirm.
        suredivider.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
        contenttv.setText(content);
        cancel.setOnClickListener(new clickListener());
        sure.setOnClickListener(new clickListener());

    }

    //提示信息
    private void setTipsView(View view) {
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView contenttv = (TextView) view.findViewById(R.id.content);
        View passdivider = view.findViewById(R.id.passdivider);
        contenttv.setText(content);
        // Hides the confirm button and its divider and wires no listener, so this tip shows no
        // button.
        sure.setVisibility(View.GONE);
        passdivider.setVisibility(View.GONE);
    }

    //过关提示
    private void setPassView(View view) {
        //标题
        TextView mPasstitle = (TextView) view.findViewById(R.id.passtitle);
        mPasstitle.setText(promptStr);

        //难度view
        ImageView iv_diff1 = (ImageView) view.findViewById(R.id.iv_diff1);
        ImageView iv_diff2 = (ImageView) view.findViewById(R.id.iv_diff2);
        ImageView iv_diff3 = (ImageView) view.findViewById(R.id.iv_diff3);
        ImageView iv_diff4 = (ImageView) view.findViewById(R.id.iv_diff4);
        // Each known label lights the first one to four bars green and leaves the rest white; any
        // other string keeps the layout's own backgrounds.
        switch (passdegree) {
            case "难度简单":
                iv_diff1.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff2.setBackgroundResource(R.drawable.pass_dia_dif_white);
                iv_diff3.setBackgroundResource(R.drawable.pass_dia_dif_white);
                iv_diff4.setBackgroundResource(R.drawable.pass_dia_dif_white);
                break;
            case "难度轻松":
                iv_diff1.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff2.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff3.setBackgroundResource(R.drawable.pass_dia_dif_white);
                iv_diff4.setBackgroundResource(R.drawable.pass_dia_dif_white);
                break;
            case "难度一般":
                iv_diff1.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff2.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff3.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff4.setBackgroundResource(R.drawable.pass_dia_dif_white);
                break;
            case "难度难":
                iv_diff1.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff2.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff3.setBackgroundResource(R.drawable.pass_dia_dif_green);
                iv_diff4.setBackgroundResource(R.drawable.pass_dia_dif_green);
                break;
        }
        TextView mPassDegree = (TextView) view.findViewById(R.id.passdegree);
        // Shows at most the first two characters, e.g. a four-character label keeps its first two;
        // the field keeps the shortened text afterwards.
        if (passdegree.length() > 2) {
            passdegree = passdegree.substring(0, 2);
        }
        mPassDegree.setText(passdegree);
        //是否红色
        if (isred) {
            mPassDegree.setTextColor(context.getResources().getColor(R.color.colorRed));
        } else {
            mPassDegree.setTextColor(context.getResources().getColor(R.color.colorYellow));
        }

        // Both buttons go through clickListener; back maps to doCancel and sure to doConfirm.
        view.findViewById(R.id.sure).setOnClickListener(new clickListener());
        view.findViewById(R.id.back).setOnClickListener(new clickListener());
    }

    //蓝牙设备列表
    private void setBleDeviceView(View view) {
        view.findViewById(R.id.deviceCancle).setOnClickListener(new clickListener());
        view.findViewById(R.id.deviceSure).setOnClickListener(new clickListener());
        RecyclerView mDeviceRecyclerView = (RecyclerView) view.findViewById(R.id.mDeviceRecyclerView);
        mDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Rows use item_device_list; the name comes from this dialog's mDatas at the row position,
        // and the check mark comes from the device object the adapter passes in.
        mDeviceAdapter = new CommonAdapter<DeviceData>(context, R.layout.item_device_list, mDatas) {

            @Override
            protected void convert(ViewHolder holder, DeviceData device, final int position) {
                TextView textView = holder.getView(R.id.devicename);
                textView.setText(mDatas.get(position).getDeviceName());
                if (device.getChoosed()) {
                    // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether
                    // or not a device is chosen.
                    holder.getView(R.id.choosedevice).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.choosedevice).setVisibility(View.INVISIBLE);
                }
            }
        };

        mDeviceRecyclerView.setAdapter(mDeviceAdapter);

        mDeviceAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Row taps go to the ClickItemInterface, which must be set with
                // setClickItemInterface first or this call dereferences null.
                clickItemInterface.cliclItem(view, viewHolder, position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
    }

    /**
     * mDeviceAdapter exists only once a DIALOG_BLE_DEVICELIST dialog has run onCreate; call this
     * after editing the list passed to the constructor.
     */
    public void notifyAdapter() {
        mDeviceAdapter.notifyDataSetChanged();
    }

    //dialog按钮
    private class clickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Dispatches on the tapped view's id, so one class serves every button. sure and
            // deviceSure confirm, while back, cancel and deviceCancle cancel; other ids are
            // ignored. Neither path dismisses the dialog here, which leaves that to the interface.
            int id = v.getId();
            switch (id) {
                case R.id.sure:
                case R.id.deviceSure:
                    clickListenerInterface.doConfirm();
                    break;
                case R.id.back:
                case R.id.cancel:
                case R.id.deviceCancle:
                    clickListenerInterface.doCancel();
                    break;
            }
        }
    }

    /**
     * Must be called before any wired button is tapped, since onClick calls the interface without
     * a null check.
     */
    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    public void setClickItemInterface(ClickItemInterface clickItemInterface) {
        this.clickItemInterface = clickItemInterface;
    }

    //按钮接口
    public interface ClickListenerInterface {

        /**
         * Called for sure and deviceSure taps.
         */
        void doConfirm();

        /**
         * Called for back, cancel and deviceCancle taps.
         */
        void doCancel();
    }

    //设备列表点击接口
    public interface ClickItemInterface {
        /**
         * Receives the row view, its holder and the adapter position of a tapped device row.
         */
        void cliclItem(View view, RecyclerView.ViewHolder viewHolder, int position);

    }
}
