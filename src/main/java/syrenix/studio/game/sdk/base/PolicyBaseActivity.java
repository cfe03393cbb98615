/*
 * Shows a terms and privacy panel before the game starts, and moves on to the next activity once
 * the user agrees. onCreate sizes the panel. It then either goes straight to agreeClick, for some
 * channel numbers or when an acceptance was stored earlier, or fetches the policy JSON through
 * getPolicyInfo. parseJson fills the text fields, then either builds the clickable agreement text
 * in setSpannerText or agrees at once when isClose is set. A failed request or bad JSON falls back
 * to the bundled asset policy.json. agreeClick may first ask for READ_PHONE_STATE, and
 * startNextActivity stores the acceptance, launches the splash or plugin activity and finishes
 * this one.
 */
package syrenix.studio.game.sdk.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syrenix.game.R;

import syrenix.studio.game.sdk.SdkRoot;
import syrenix.studio.game.sdk.okhttp.IHttpManager;
import syrenix.studio.game.sdk.okhttp.IRequest;
import syrenix.studio.game.sdk.okhttp.OkhttpManager;
import syrenix.studio.game.sdk.utils.PrefsUtils;
import syrenix.studio.game.sdk.utils.ToastUtil;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyBaseActivity extends Activity {

    private String TAG = "PolicyBaseActivity";
    private RelativeLayout policyRelativeLayout;  // 服务协议层
    private TextView titleTextView;     // 标题
    private TextView contentTextView;        // 协议正文
    private TextView agreedContentTextView;  // 同意的内容
    private Button agreeBtn;     // 同意按钮
    private Button refuseBtn;    // 拒绝按钮

    /**
     * These four fields are filled by parseJson and read later by setSpannerText on the UI thread,
     * so parseJson must succeed before the panel text can be built.
     */
    private String title;
    private String bodyTitle;
    private String content;
    private JSONArray agreedContent;

    // boolean isclose 当前是否关闭弹窗，默认否
    private boolean isClose = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById there looks up views
        // in this content view.
        setContentView(R.layout.privacy_terms);
        initView();
        // The channel number comes from application meta-data as a String and is parsed with
        // Integer.parseInt at each comparison; a null value skips every channel-specific branch.
        String channelNo = SdkRoot.GetApplicationMetaDataIntBefore(this,"Syrenix_Channel_No");
        NotchTools notchTools = NotchTools.getFullScreenTools();

        hideNavigationBar();

        if (notchTools.isNotchScreen(getWindow())) {
            Log.i(TAG, "PolicyBaseActivity onCreate set notch screen");
            notchTools.fullScreenDontUseStatus(this);
        } else {
            Log.i(TAG, "PolicyBaseActivity onCreate is not notch screen");
        }
        // 这些渠道不显示协议，直接进入
        if (channelNo != null
                && (Integer.parseInt(channelNo) == 41001 || Integer.parseInt(channelNo) == 47001)) {
            // For channel 41001 or 47001 the panel is never filled or shown. Channel 47001 still
            // passes through agreeClick's permission step, so on Android R and later its user may
            // see only the permission prompt.
            agreeClick();
            return;
        }
        // 判断本地是否有保存agree 信息
        String agreeValue = PrefsUtils.GetWithContext(this, "policy", "isAcceptPolicy");
        // A stored "1" (written by startNextActivity) means the user agreed before; an empty value
        // leads to the network fetch and the panel.
        if (agreeValue.equals("")) {
            getPolicyInfo();    // 未同意,显示协议
        }else {
            agreeClick();       // 已经同意过，直接进入游戏
        }
    }

    /**
     * 隐藏导航栏
     */
    private void hideNavigationBar(){
        // From KITKAT on, immersive sticky mode lets the navigation bar reappear only briefly
        // after an edge swipe. Older versions just hide it, and the system shows it again on the
        // next touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else{
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    }

    //定义界面元素
    private void initView() {
        policyRelativeLayout = findViewById(R.id.policy_relativeLayout);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The panel is sized to 80% of the display in each direction, with truncation by the int
        // cast; for example, 1080x2340 pixels gives 864x1872.
        ViewGroup.LayoutParams layoutParams = policyRelativeLayout.getLayoutParams();
        if (layoutParams != null){
            layoutParams.height = (int) (height * 0.8);
            layoutParams.width = (int) (width * 0.8);
            policyRelativeLayout.setLayoutParams(layoutParams);
        }

        titleTextView = findViewById(R.id.title_TextView);
        contentTextView = findViewById(R.id.content_TextView);
        // With a scrolling movement method, long policy text scrolls inside the TextView instead
        // of being cut off.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        agreedContentTextView = findViewById(R.id.agreedContent_TextView);

        agreeBtn = findViewById(R.id.agree_btn);
        refuseBtn = findViewById(R.id.refuse_btn);

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               agreeClick();
            }
        });

        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseClick();
            }
        });
    }

    /*权限申请回调*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Only the first result is checked, matching the single permission requested. On denial
        // the user stays here, with the panel shown, and can tap agree again to re-request.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startNextActivity();
        }
        else{
            ToastUtil.toast(this, "拒绝权限后将无法获取游戏资源，无法进入游戏！");
            policyRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    // 同意按钮点击
    public void agreeClick() {
        // Only channels 1086 and 47001 check READ_PHONE_STATE, and only on Android R or later; any
        // other case goes straight to startNextActivity. The request code 1 is not checked in
        // onRequestPermissionsResult.
        String channelNo = SdkRoot.GetApplicationMetaDataIntBefore(this,"Syrenix_Channel_No");
        if (channelNo != null && ((Integer.parseInt(channelNo) == 1086) || (Integer.parseInt(channelNo) == 47001))) {      // 这些渠道需要先申请读取手机状态权限
            Log.i(TAG, "agreeClick");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);//权限检查
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 1);
                }
                else{
                    startNextActivity();
                }
            }
            else{
                startNextActivity();
            }
        }
        else{
            Log.i(TAG, "channelNo = " + channelNo);
            startNextActivity();
        }
    }

    //拒绝按钮点击
    public void refuseClick() {
        // Ends the whole process at once, without finishing the activity or running its normal
        // lifecycle callbacks.
        System.exit(0);
    }

    //跳转到下一个Activity
    private void startNextActivity() {
        // Acceptance is stored before any launch is tried, so even if no activity can be started,
        // the next onCreate skips the panel.
        PrefsUtils.SetWithContext(this, "policy", "isAcceptPolicy", "1");
        Class clsSplashActivity = null;
        String channelNo = SdkRoot.GetApplicationMetaDataIntBefore(this,"Syrenix_Channel_No");
        if (channelNo != null && Integer.parseInt(channelNo) == 47001) {
            try {
                // Channel 47001 launches a fixed game activity class looked up by name; if that
                // class is missing, the trace is printed and this activity stays open.
                clsSplashActivity = Class.forName("com.chienhung.tamquoc.SyrenixGamePluginActivity");
                this.startActivity(new Intent(PolicyBaseActivity.this, clsSplashActivity));
                finish();
            }catch (ClassNotFoundException ex){
                ex.printStackTrace();
            }
        }
        else{
            try {
                clsSplashActivity = Class.forName("syrenix.studio.game.sdk.SplashActivity");
                this.startActivity(new Intent(PolicyBaseActivity.this, clsSplashActivity));
                finish();
            }catch (Exception ex){
                ex.printStackTrace();
                // If SplashActivity cannot be loaded or started, the package named by the
                // "Syrenix_Package_name" meta-data is scanned. The first class assignable to
                // PluginActivity, in dex entry order, is launched; if none matches, this activity
                // stays open.
                List<Class<?>> completeClassList = getClassesFromPackage(this, SdkRoot.GetApplicationMetaDataBefore(this,"Syrenix_Package_name"));
                Log.d("startNextActivity", "class length = " + completeClassList.size());
                for (Class cls: completeClassList) {
                    Log.d("startNextActivity", "class = " + cls.getName());
                    // 查找继承自PluginActivity的类
                    if (PluginActivity.class.isAssignableFrom(cls)) {
                        this.startActivity(new Intent(this, cls));
                        finish();
                        break;
                    }
                }
            }
        }
    }

    //设置协议文本
    private void setSpannerText() {
        // parseJson can be reached from the HTTP callback, whose thread is not set here, so all
        // view updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    titleTextView.setText(title);
                    contentTextView.setText(content);

                    //用SpannableString来进行协议字符串的拼接
                    StringBuffer agreedString = new StringBuffer();
                    agreedString.append(bodyTitle);
                    JSONObject jsonObject;
                    for(int i=0; i<agreedContent.length(); i++){
                        jsonObject = agreedContent.getJSONObject(i);
                        String info = jsonObject.getString("content");
                        agreedString.append(info);
                    }
                    SpannableString spanTxt = new SpannableString(agreedString);

                    //bodyTitle 颜色变换 #678295
                    spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#678295")), agreedString.indexOf(bodyTitle),agreedString.indexOf(bodyTitle) + bodyTitle.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    //重新构建橙色协议字符串，并添加点击事件
                    String channelNo = SdkRoot.GetApplicationMetaDataIntBefore(PolicyBaseActivity.this,"Syrenix_Channel_No");
                    // A second pass over the same array adds link and orange color spans, now that
                    // the full string exists and offsets can be found.
                    for(int i=0; i< agreedContent.length(); i++){
                        jsonObject = agreedContent.getJSONObject(i);
                        String info = jsonObject.getString("content");
                        String dataUrl = jsonObject.getString("url");
                        // URL placeholders: every '#' becomes the channel number (empty when none is
                        // set), '^' the versionName, '~' the package name. Example: "x/#/^" with
                        // channel 1086 and version 1.2.0 gives "x/1086/1.2.0".
                        if (dataUrl.contains("#")) {
                            dataUrl = dataUrl.replace("#", channelNo != null ? channelNo : "");
                        }
                        if (dataUrl.contains("^")) {
                            dataUrl = dataUrl.replace("^", getVersionName(PolicyBaseActivity.this));
                        }
                        if (dataUrl.contains("~")) {
                            dataUrl = dataUrl.replace("~", PolicyBaseActivity.this.getPackageName());
                        }
                        //如果没有该字符串，则indexInfo为-1
                        NoLineClickSpan clickSpan = new NoLineClickSpan(dataUrl);
                        // indexOf returns the first match, so two items with the same content
                        // text, or content that also appears in bodyTitle, all put their spans on
                        // that first match. In the example above, "Terms" gets [12, 17).
                        int indexInfo = agreedString.indexOf(info);
                        spanTxt.setSpan(clickSpan, indexInfo, indexInfo + info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#ff8d00")),agreedString.indexOf(info),agreedString.indexOf(info) + info.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    agreedContentTextView.setText(spanTxt);
                    // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent
                    // highlight hides the selection color shown while a link is pressed.
                    agreedContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    agreedContentTextView.setHighlightColor(Color.TRANSPARENT);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The terms panel becomes visible after the text is set. If anything above throws,
                // it shows what was set, so agree and refuse stay reachable.
                policyRelativeLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 重写ClickableSpan，由于它是抽象类，所以重写updateDrawState与onClick.
     */
    private class NoLineClickSpan extends ClickableSpan {
        String text;
        /**
         * @param text 点击后打开的链接
         */
        public NoLineClickSpan(String text) {
            super();
            this.text = text;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The paint keeps its link color and drops the underline that ClickableSpan draws by
            // default.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false); //去掉下划线
        }

        @Override
        public void onClick(View widget) {
            //创建Uri对象
            Uri uri = Uri.parse(text);
            //创建Intent
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            //跳转到浏览器
            startActivity(intent);
        }
    }

    // 获取协议数据
    private void getPolicyInfo() {
        String packageName = getPackageName();
        // The package name, with dots turned into dashes, names the folder of the remote policy
        // file; for example "com.a.b" becomes "com-a-b".
        String configFileName = packageName.replace(".", "-");
        String cfg_url = "https://res.example/privacy/" + configFileName + "/privacy.txt";
        OkhttpManager httpManager = new OkhttpManager();
        httpManager.asyncGet(cfg_url, null, new IHttpManager.Callback() {
            @Override
            public void onRequest(IRequest request) {

            }

            @Override
            public void onResponse(String data) {
                parseJson(data);
            }

            @Override
            public void onError(String errorMsg) {
                // On a network error the bundled asset is parsed instead, so the panel can still
                // appear offline.
                Log.i("onError", errorMsg);
                parseJson(getJson(PolicyBaseActivity.this, "policy.json"));
            }
        });
    }

    /**
     * Parses policy JSON from the network or from the asset. Missing keys or malformed text drop
     * into the catch, which retries with the asset.
     */
    private void parseJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // isClose is optional and defaults to false. When it is true the dialog is skipped and
            // treated as agreed. The four fields below are still required, because
            // getString/getJSONArray throw when a key is missing, and then the bundled asset
            // policy.json is parsed instead.
            if (jsonObject.has("isClose")) {
                isClose = jsonObject.getBoolean("isClose");
            }
            title = jsonObject.getString("title");
            bodyTitle = jsonObject.getString("bodyTitle");
            content = jsonObject.getString("content");
            agreedContent = jsonObject.getJSONArray("agreedContent");
            if (!isClose) {
                setSpannerText();
            }else {
                agreeClick();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            String assetJson = getJson(this, "policy.json");
            // This check stops the retries. The asset is parsed only if it differs from the text
            // that just failed, so a bad asset ends after one try and the panel stays hidden. An
            // unreadable asset gives "", which fails once and then stops.
            if (!assetJson.equals(jsonStr)) {
                parseJson(assetJson);   // 数据无效时使用本地协议
            }
        }
    }


    private void confirmDialog() {

    }

    /**
     * Falls back to "1.0.0" only when the package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "1.0.0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取指定包名下的所有类
     *
     * @param context
     * @param packageName
     * @return
     */
    public List<Class<?>> getClassesFromPackage(Context context, String packageName) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String[] paths;
        // sourceDir, the base APK that holds the code, is scanned first, then any split APKs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Split APK paths exist only from LOLLIPOP on; before that, only sourceDir is scanned.
            paths = context.getApplicationInfo().splitSourceDirs;
        } else {
            paths = null;
        }
        if (paths == null || paths.length == 0) {
            paths = new String[]{context.getApplicationInfo().sourceDir};
        } else {
            List<String> allPaths = new ArrayList<String>(Arrays.asList(paths));
            allPaths.add(0, context.getApplicationInfo().sourceDir);
            paths = allPaths.toArray(new String[0]);
        }
        // Both catch blocks sit outside the entry loop. A class that fails to load stops the scan
        // of that APK, and an unreadable APK is skipped. The finally block closes each DexFile
        // either way.
        for (String path : paths) {
            DexFile dexFile = null;
            try {
                dexFile = new DexFile(path);
                Enumeration<String> entries = dexFile.entries();
                while (entries.hasMoreElements()) {
                    String className = entries.nextElement();
                    // A plain prefix match, so "com.a" also matches classes in "com.ab".
                    if (className.startsWith(packageName)) {
                        classes.add(Class.forName(className));
                    }
                }
            } catch (ClassNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (dexFile != null) {
                    try {
                        dexFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return classes;
    }

    /**
     * @param context  上下文
     * @param fileName 文件名
     * @return json数据
     */
    public static String getJson(Context context, String fileName) {
        StringBuilder stringBuilder = new StringBuilder();
        //获取assets资源管理器
        AssetManager assetManager = context.getAssets();
        //通过管理器打开文件并读取
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName), "utf-8"))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "PolicyBaseActivity destory");
    }
}
