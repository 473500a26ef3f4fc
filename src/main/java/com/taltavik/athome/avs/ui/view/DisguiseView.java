/*
 * Shows a cover over the host screen that stays until the user draws a lock pattern. With no saved
 * pattern it runs a two-step setup: a first drawing of at least four cells is encoded and held,
 * and a matching second drawing is saved to shared preferences. With a saved pattern, each drawing
 * is checked against it. Once a pattern exists, the unlocked content loads a locale-chosen web
 * page whose full load requests an interstitial ad, and tapping the action text shows an overlay
 * that gesture message 1004 hides again. The host must call bindViews before the view hides, since
 * hiding makes the five bound controls clickable.
 */
package com.taltavik.athome.avs.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.henleylee.lockpattern.Cell;
import com.henleylee.lockpattern.OnPatternChangedListener;
import com.henleylee.lockpattern.PatternLockerView;
import com.henleylee.lockpattern.PatternUtils;
import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.utils.GestureTouchListener;
import com.taltavik.athome.avs.utils.WindowUtils;

import java.util.List;
import java.util.Locale;

/**
 * 伪装控件类
 *
 */
public class DisguiseView extends FrameLayout implements View.OnClickListener, OnPatternChangedListener {
    private PatternLockerView patternLocker;

    private LinearLayout setGestureContent;
    private LinearLayout unlockedContent;
    private LinearLayout resetLayout;

    private TextView firstText;
    private TextView thirdText;
    private TextView titleText;
    private TextView tipText;
    private TextView actionText;

    private LinearLayout firstLayout;
    private LinearLayout secondLayout;

    private Button skipButton;
    private Button secondButton;

    private ProgressBar progressBar;
    private WebView webView;
    private RelativeLayout overlayLayout;

    /**
     * True while drawings are being recorded rather than checked. It is set when no pattern is
     * saved, and again on reset.
     */
    private boolean isShowSetGesture;
    private boolean isAdReady = false;

    /**
     * Holds either the saved encoded pattern or, during setup, the first drawing awaiting
     * confirmation. Empty means no first drawing has been taken yet.
     */
    private String gesturePassword;
    private String pageUrl;

    private Context context;

    private InterstitialAdLoader interstitialAd;

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. The gesture
     * listener on the overlay gets this handler, and code 1004 is the only message acted on.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any other message code falls through with no effect.
            if (msg.what == 1004) {
                hideOverlay();
            }
        }
    };

    /**
     * Starts true, so skipping during first-run setup hides the whole view.
     */
    private boolean isReturnToHome = true;

    public DisguiseView(Context context) {
        this(context, null);
    }

    public DisguiseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisguiseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(PatternLockerView view, List<Cell> pattern) {
    }

    /**
     * Order matters: views must be found before initData toggles them and may start the web view,
     * and before setListeners attaches to them. The inflated tree is added last.
     */
    private void initView(Context context) {
        this.context = context;
        // Inflating with a null root means the layout's own root params are dropped, and addView
        // then applies default FrameLayout params.
        View contentView = LayoutInflater.from(context).inflate(R.layout.ipc_disguisee_layout, null);
        findViews(contentView);
        initData();
        setListeners();
        addView(contentView);
    }

    private void initData() {
        // Only the language code is compared, so every Chinese locale, whatever its region, gets
        // the first page.
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            pageUrl = "https://cn.vendor.example/aipages/domestic/disguise/index.html";
        } else {
            pageUrl = "https://www.vendor.example/aipages/abroad/disguise/index.html";
        }
        // A missing key yields the empty default, which is read as no pattern saved.
        gesturePassword = context.getSharedPreferences("GUESTURECODE", Context.MODE_PRIVATE).getString("GUESTURECODEVALUE", "");
        isShowSetGesture = TextUtils.isEmpty(gesturePassword);
        String tag = "initData->gesturePwd: " + gesturePassword + "->isShowSetGesture: " + isShowSetGesture;
        // The first branch shows the setup screen with skip; the second shows the unlocked screen
        // with reset and starts the page.
        if (isShowSetGesture) {
            setGestureContent.setVisibility(View.VISIBLE);
            unlockedContent.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.set_gesture_text));
        } else {
            setGestureContent.setVisibility(View.GONE);
            unlockedContent.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
            actionText.setVisibility(VISIBLE);
            initWebView();
        }
    }

    private void findViews(View contentView) {
        resetLayout = contentView.findViewById(R.id.reset_gesture_layout);
        skipButton = contentView.findViewById(R.id.action_btn);
        skipButton.setText(context.getResources().getString(R.string.skip));
        titleText = contentView.findViewById(R.id.title_text);
        patternLocker = contentView.findViewById(R.id.pattern_locker);
        tipText = contentView.findViewById(R.id.tip_text);
        setGestureContent = contentView.findViewById(R.id.set_layout);
        unlockedContent = contentView.findViewById(R.id.content_layout);
        webView = contentView.findViewById(R.id.web_view);
        progressBar = contentView.findViewById(R.id.progress_bar);
        actionText = contentView.findViewById(R.id.unlocked_action_text);
        overlayLayout = contentView.findViewById(R.id.overlay_layout);
    }

    private void initWebView() {
        webView.loadUrl(pageUrl);
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 设置可以使用localStorage
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            // Below 100 the value drives the bar. At 100 the bar hides and an ad load is
            // requested, and this happens every time a load reaches full progress.
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    isAdReady = true;
                    progressBar.setVisibility(GONE);
                    getInterstitialAd();
                } else {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String tag = "onReceivedTitle->title: " + title;
            }
        });
        // The remaining arguments are user agent, content disposition, MIME type and length. All
        // are ignored: only the URL is passed to an external browsable activity through
        // ACTION_VIEW.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Context is cast to Activity, so the view must be built with an Activity context. The value
     * 40 goes to WindowUtils.setAlpha, and the window goes fullscreen while the overlay is up.
     */
    private void showOverlay() {
        WindowUtils.setAlpha((Activity) context, 40);
        overlayLayout.setVisibility(VISIBLE);
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reached from the handler on message 1004. It hides the overlay and drops the fullscreen
     * flag.
     */
    private void hideOverlay() {
        overlayLayout.setVisibility(GONE);
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setListeners() {
        skipButton.setOnClickListener(this);
        patternLocker.setOnPatternChangedListener(this);
        resetLayout.setOnClickListener(this);
        actionText.setOnClickListener(this);
        // Touches on the overlay go to this listener, which holds the handler that hides the
        // overlay.
        GestureTouchListener gestureTouchListener = new GestureTouchListener();
        gestureTouchListener.init(context, handler);
        overlayLayout.setOnTouchListener(gestureTouchListener);
    }

    /**
     * side is the grid's side count, and it is passed to the encoder together with the cells.
     */
    @Override
    public void onPatternComplete(PatternLockerView view, List<Cell> pattern) {
        String tag = "onPatternComplete->isShowSetGesture: " + isShowSetGesture;
        if (isShowSetGesture) {
            setGesturePattern(view.getSide(), pattern);
        } else {
            verifyPattern(view.getSide(), pattern);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Reset drops the current pattern in memory only, so the saved preference stays until a
        // new pattern is confirmed.
        if (id == R.id.reset_gesture_layout) {
            unlockedContent.setVisibility(GONE);
            setGestureContent.setVisibility(VISIBLE);
            tipText.setText(getResources().getString(R.string.reset_pattern_tip));
            titleText.setText(context.getResources().getString(R.string.reset_pattern_tip));
            tipText.setTextColor(context.getResources().getColor(R.color.noaml_drawable));
            resetLayout.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            actionText.setVisibility(View.GONE);
            // A reset records a new pattern from its first drawing. isReturnToHome decides what the
            // skip button does next: after a reset it returns to the unlocked content instead of
            // hiding the whole view.
            isShowSetGesture = true;
            gesturePassword = "";
            isReturnToHome = false;
        } else if (id == R.id.action_btn) {
            titleText.setText(context.getResources().getString(R.string.already_text));
            if (isReturnToHome) {
                setVisibility(View.GONE);
                enableClickables();
            } else {
                skipButton.setVisibility(View.GONE);
                unlockedContent.setVisibility(View.VISIBLE);
                setGestureContent.setVisibility(View.GONE);
                resetLayout.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.unlocked_action_text) {
            showOverlay();
        }
    }

    /**
     * Needs bindViews first, or these fields are null and the first call throws
     * NullPointerException.
     */
    private void enableClickables() {
        firstText.setClickable(true);
        secondLayout.setClickable(true);
        firstLayout.setClickable(true);
        secondButton.setClickable(true);
        thirdText.setClickable(true);
    }

    /**
     * 设置手势密码
     *
     * @param side    九宫格边数
     * @param pattern 手势数组
     */
    private void setGesturePattern(int side, List<Cell> pattern) {
        // Status 1 is applied at the start of every attempt, and the failure paths below switch it
        // to 2.
        patternLocker.setPatternStatus(1);
        // First drawing. For example, three cells is rejected with a red tip formatted with 4,
        // while five cells is encoded and kept, and the view waits for the second drawing.
        if (TextUtils.isEmpty(gesturePassword)) {
            if (pattern == null || pattern.size() < 4) {
                patternLocker.setPatternStatus(2);
                tipText.setTextColor(Color.RED);
                String tipStr = String.format(context.getString(R.string.pattern_tip), 4);
                tipText.setText(tipStr);
            } else {
                gesturePassword = PatternUtils.encode(side, pattern);
                tipText.setTextColor(Color.DKGRAY);
                tipText.setText(getResources().getString(R.string.gesture_verifying_tip));
            }
        } else {
            // The second drawing is encoded the same way and compared with the held one. A
            // mismatch keeps the first drawing, so the user can retry the confirmation without
            // starting over.
            if (TextUtils.equals(gesturePassword, PatternUtils.encode(side, pattern))) {
                // commit writes synchronously, so the pattern is stored before the screen switches
                // and the page starts loading.
                context.getSharedPreferences("GUESTURECODE", Context.MODE_PRIVATE).edit().putString("GUESTURECODEVALUE", gesturePassword).commit();
                setGestureContent.setVisibility(View.GONE);
                unlockedContent.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.GONE);
                resetLayout.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.VISIBLE);
                initWebView();
            } else {
                patternLocker.setPatternStatus(2);
                tipText.setTextColor(Color.RED);
                tipText.setText(getResources().getString(R.string.inconsistent_gesture_tip));
            }
        }

    }

    /**
     * 验证手势密码
     *
     * @param side    九宫格边数
     * @param pattern 手势数组
     */
    private void verifyPattern(int side, final List<Cell> pattern) {
        // There is no attempt limit: each wrong drawing only shows the red error tip, and the view
        // stays.
        if (TextUtils.equals(gesturePassword, PatternUtils.encode(side, pattern))) {
            setVisibility(GONE);
            enableClickables();
        } else {
            patternLocker.setPatternStatus(2);
            tipText.setTextColor(Color.RED);
            tipText.setText(context.getResources().getString(R.string.gesture_error_tip));
        }

    }

    /**
     * The host passes in its own controls, which enableClickables turns clickable when this cover
     * hides, together with the device admin objects.
     */
    public void bindViews(TextView firstText, LinearLayout firstLayout, LinearLayout secondLayout,
                          Button secondButton, TextView thirdText, DevicePolicyManager devicePolicyManager,
                          ComponentName adminComponent) {
        this.firstText = firstText;
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
        this.secondButton = secondButton;
        this.thirdText = thirdText;
        this.devicePolicyManager = devicePolicyManager;
        this.adminComponent = adminComponent;
    }

    private void getInterstitialAd() {
        // The loader is created once and reused, but load runs on every call, so each full page
        // load asks for a fresh ad.
        if (null == interstitialAd) {
            interstitialAd = new InterstitialAdLoader();
        }
        interstitialAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }
}
