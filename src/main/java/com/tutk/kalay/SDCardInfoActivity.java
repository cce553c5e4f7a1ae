/*
 * Shows a camera's SD card usage as percentages and lets the user format the card. querySdCardInfo
 * sends a request to the camera matched from the intent extras and starts a 20-second timeout.
 * Replies come back through cameraListener and are applied on the UI thread. A format request
 * shows a loading overlay and starts its own 20-second timeout. Its reply goes through handler to
 * messageCallback, which shows success or failure, hides the overlay and, on success, queries the
 * card again. onDestroy cancels both timeouts and unregisters the listener.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ruidemi.xgafcm.R;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.kalay.camera.CameraDevice;
import com.tutk.kalay.ota.MessageHandler;

public class SDCardInfoActivity extends Activity implements View.OnClickListener {

    private final String tag = SDCardInfoActivity.class.getSimpleName();

    private CameraDevice camera;//摄像头设备
    private RelativeLayout loadingLayout;//加载界面
    private ProgressBar progressBar;//进度条
    private ImageView statusImage;//状态图标
    private TextView statusText;//状态文字

    private TextView totalCapacityText;//SD卡总容量（结果是百分比）
    private TextView freeText;//SD卡剩余容量（结果是百分比）
    private RelativeLayout formatLayout;//格式化SD卡按钮
    private Dialog formatDialog;//格式化SD卡对话框
    /**
     * Set only by a card-info reply with a total other than -1 or 0. It gates the format dialog,
     * so formatting cannot be started before a valid reply has arrived.
     */
    private boolean hasSdCard = false;//是否有SD卡

    /**
     * Must be created before initViews runs, because messageCallback, querySdCardInfo and the
     * format button all post to it.
     */
    private Handler handler = null;

    /**
     * Receives the messages this activity sends through handler: 1 and 2 are its own follow-ups,
     * and 897 carries a format reply forwarded from cameraListener.
     */
    private MessageHandler.MessageCallback messageCallback = new MessageHandler.MessageCallback() {
        @Override
        public void handleMessage(Message message) {
            byte[] data = message.getData().getByteArray("data");
            switch (message.what) {
                // The 1500 ms delay keeps the success or failure icon visible before the overlay
                // closes.
                case 1:
                    //延时隐藏加载视图
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 1500);
                    break;
                // Sent only after a successful format, so the percentages reflect the freshly
                // formatted card.
                case 2:
                    //重新查询SD卡信息
                    querySdCardInfo();
                    break;
                case 897://处理格式化SD卡的回调
                    cancelFormatTimeout();
                    // Byte 4 of the format reply is the status byte: 0 takes the success branch
                    // and any other value takes the failure branch.
                    if (0 == data[4]) {
                        progressBar.setVisibility(View.GONE);
                        statusImage.setVisibility(View.VISIBLE);
                        statusImage.setImageResource(R.drawable.ic_success);

                        statusText.setVisibility(View.GONE);

                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(2);
                    } else {//格式化失败
                        progressBar.setVisibility(View.GONE);
                        statusImage.setVisibility(View.VISIBLE);
                        statusImage.setImageResource(R.drawable.ic_failed);

                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.txt_formating_SDcard_failed));

                        handler.sendEmptyMessage(1);
                    }
                    Log.i(tag, "格式化SD卡：" + (0 == data[4] ? "成功" : "失败"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posted by querySdCardInfo and removed when any card-info reply arrives, so it only shows its
     * toast if no reply comes within 20 seconds.
     */
    private Runnable noSdCardTask = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txt_Cannot_obtain_SDCard), Toast.LENGTH_SHORT).show();
        }
    };//查询SD卡信息超时提示

    /**
     * Posted when formatting starts and removed by cancelFormatTimeout when the format reply
     * arrives; if it runs first, it clears the whole overlay and shows a timeout toast.
     */
    private Runnable formatTimeoutTask = new Runnable() {
        @Override
        public void run() {
            loadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtTimeout), Toast.LENGTH_SHORT).show();
        }
    };//格式化卡超时

    private InterfaceCtrl.SimpleIRegisterIOTCListener cameraListener = new InterfaceCtrl.SimpleIRegisterIOTCListener() {
        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int what, byte[] data) {
            // Format replies are forwarded only when they come from this activity's own camera,
            // and are then handled by messageCallback.
            if (897 == what) {//格式化SD卡
                if (SDCardInfoActivity.this.camera == camera) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("avChannel", avChannel);
                    bundle.putByteArray("data", data);
                    Message message = handler.obtainMessage();
                    message.what = what;
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            } else if (817 == what) {//获取SD卡信息
                // Replies shorter than 48 bytes are ignored, because the two little-endian ints
                // read below occupy bytes 40 to 47.
                if (data == null || data.length < 48)
                    return;

                int offset = 40;
                final int total = Packet.byteArrayToInt_Little(data, offset);
                offset = 44;
                final int available = Packet.byteArrayToInt_Little(data, offset);

                Log.i(tag, "总容量：" + total + "，可用：" + available);
                // View updates are posted to the UI thread, and the pending no-card timeout is
                // cancelled first so its toast cannot follow a reply.
                SDCardInfoActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        cancelNoSdCardTimeout();
                        if (-1 == total) {//说明没有插入内存卡
                            hasSdCard = false;
                            totalCapacityText.setText("0%");
                            freeText.setText("0%");
                        } else if (0 == total) {
                            hasSdCard = false;
                            totalCapacityText.setText("0%");
                            freeText.setText("0%");
                        } else {
                            hasSdCard = true;
                            totalCapacityText.setText("100%");
                            // Integer percentage of free space: with total 2000 and available 500,
                            // this gives 500*100/2000 = 25%. The fraction is truncated, so 1999 of
                            // 2000 shows 99%.
                            freeText.setText(available * 100 / total + "%");
                        }
                    }
                });
            }
        }
    };

    //查询SD卡信息
    private void querySdCardInfo() {
        // The labels show a processing text until a reply replaces them. If no camera matched, no
        // request is sent and the labels stay in this state.
        totalCapacityText.setText(getText(R.string.txt_processing));
        freeText.setText(getText(R.string.txt_processing));

        if (null != camera) {
            //向摄像头请求SD卡信息
            camera.requestSdCardInfo();
            //20秒内没有收到结果则提示
            handler.postDelayed(noSdCardTask, 20 * 1000);
        }
    }

    //初始化页面
    private void initViews() {
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_sdcard_loading);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_sdcard);
        statusImage = (ImageView) findViewById(R.id.img_status);
        statusText = (TextView) findViewById(R.id.tv_status);

        totalCapacityText = (TextView) findViewById(R.id.txtTotalCapacity);
        freeText = (TextView) findViewById(R.id.txtFree);

        formatLayout = (RelativeLayout) findViewById(R.id.layout_format_sdcard);
        formatLayout.setOnClickListener(this);

        // The camera is the first entry in InitCamActivity.cameraDevices whose uuid and uid both
        // match these extras, compared case-insensitively; its listener is registered only when a
        // match is found.
        String uuid = getIntent().getStringExtra("dev_uuid");

        String uid = getIntent().getStringExtra("dev_uid");
        for (CameraDevice c : InitCamActivity.cameraDevices) {
            if (uuid.equalsIgnoreCase(c.getUuid()) && uid.equalsIgnoreCase(c.getUid())) {
                camera = c;
                camera.TK_registerIOTCListener(cameraListener);
                break;
            }
        }
        querySdCardInfo();
    }

    //取消格式化超时
    private void cancelFormatTimeout() {
        // Called when the format reply arrives so the pending timeout toast does not also appear.
        if (null != formatTimeoutTask)
            handler.removeCallbacks(formatTimeoutTask);
    }

    //取消查询SD卡信息超时
    private void cancelNoSdCardTimeout() {
        if (null != noSdCardTask)
            handler.removeCallbacks(noSdCardTask);
    }

    //显示格式化对话框
    public void showFormatDialog() {
        // The dialog's format and cancel buttons use this activity as their click listener, so
        // both are handled in onClick.
        formatDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_format_sdcard, null);
        v.findViewById(R.id.btn_format).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        formatDialog.setContentView(v);
        Window dialogWindow = formatDialog.getWindow();
        if (null == dialogWindow)
            return;
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // With bottom gravity, y lifts the full-width sheet 20 pixels above the bottom edge; if
        // the dialog has no window, it is never shown.
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        formatDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_format_sdcard:
                if (hasSdCard) {
                    showFormatDialog();
                } else {
                    Toast.makeText(SDCardInfoActivity.this, getResources().getString(R.string.txtNoSDCard), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_format:
                // Shows the formatting overlay, and starts the 20-second timeout before sending
                // the command so a reply always finds a timeout to cancel.
                formatDialog.dismiss();
                loadingLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusImage.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.txt_formating_SDcard));
                handler.postDelayed(formatTimeoutTask, 20 * 1000);
                camera.formatSdCard();
                Log.i(tag, "格式化SD卡");
                break;
            case R.id.btn_cancel:
                formatDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar mAb = getActionBar();
        mAb.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mAb.setCustomView(R.layout.titlebar);
        TextView barText = (TextView) findViewById(R.id.bar_text);
        barText.setText(getText(R.string.txtSDCardInformation));

        setContentView(R.layout.sd_card_info);
        // The handler has to exist before initViews, because querySdCardInfo posts the timeout to it.
        handler = new MessageHandler<>(messageCallback);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending tasks and the listener keeps late timeouts and camera replies from
        // touching this activity's views after it is destroyed.
        cancelNoSdCardTimeout();
        cancelFormatTimeout();
        if (null != camera)
            camera.TK_unregisterIOTCListener(cameraListener);
        super.onDestroy();
    }
}
