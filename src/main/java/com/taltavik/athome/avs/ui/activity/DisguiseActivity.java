/*
 * Runs a two-step gesture pattern setup. The first completed drawing must cover at least four
 * cells and is kept in encoded form; the second drawing must encode to the same string. On a match
 * the code is saved to private SharedPreferences and the screen closes. On a mismatch an error
 * shows and the first pattern stays, so the user can retry the confirmation. The pattern view
 * reports each finished drawing to onPatternComplete, which forwards it to handlePattern, and
 * firstPattern is the only state carried between the steps.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.henleylee.lockpattern.PatternLockerView;
import com.henleylee.lockpattern.Cell;
import com.henleylee.lockpattern.OnPatternChangedListener;
import com.henleylee.lockpattern.PatternUtils;
import com.taltavik.athome.avs.R;

import java.util.List;

public class DisguiseActivity extends BaseActivity implements OnPatternChangedListener {
    private TextView titleView, messageView;
    private LinearLayout layoutContainer;
    private boolean isSetupMode = true;
    private String firstPattern;
    private PatternLockerView patternLocker;
    private Button cancelButton, resetButton;

    /**
     * side comes from the view's getSide and is passed into both encode calls, so the first and
     * the confirming drawings are encoded the same way.
     */
    private void handlePattern(int side, List<Cell> pattern) {
        patternLocker.setPatternStatus(1);

        // An empty firstPattern means this is the first drawing; it is set only after a valid
        // first drawing, so a 3-cell drawing leaves it empty and the next drawing is again treated
        // as the first.
        if (TextUtils.isEmpty(firstPattern)) {
            //先判断是否达到设置的最小点数，没达到就显示错误信息
            if (pattern == null || pattern.size() < 4) {
                //设置手势视图状态为错误
                patternLocker.setPatternStatus(2);
                messageView.setTextColor(Color.RED);
                // The same constant 4 fills the format argument, so the shown minimum matches the
                // check above.
                String errorText = String.format(getResources().getString(R.string.disguise_min_dots), 4);
                messageView.setText(errorText);
                return;
            }

            //第一次绘制图案成功,跳转到确定绘制图案
            firstPattern = PatternUtils.encode(side, pattern);
            messageView.setTextColor(getResources().getColor(R.color.disguise_hint));
            messageView.setText(getResources().getString(R.string.disguise_draw_again));
        } else { //确认图案
            //判断两次是否相同
            if (TextUtils.equals(firstPattern, PatternUtils.encode(side, pattern))) {
                //记录一下本次绘制成功的手势图案
                SharedPreferences sp = getSharedPreferences("GUESTURECODE", MODE_PRIVATE);
                // commit writes synchronously, so the value is stored before finish closes the
                // screen.
                sp.edit().putString("GUESTURECODEVALUE", firstPattern).commit();
                finish();  //关闭此界面
            } else {
                //密匙不符合
                patternLocker.setPatternStatus(2);
                messageView.setTextColor(Color.RED);
                messageView.setText(getResources().getString(R.string.disguise_patterns_differ));
            }
        }
    }

    /**
     * 更新按钮视图状态
     */
    private void updateButtons() {
        // Runs once from onCreate; nothing later in this class changes these visibilities.
        cancelButton.setVisibility(View.VISIBLE);  //设置设置手势界面的取消按钮可见
        resetButton.setVisibility(View.GONE); //设置的重绘按钮不可见
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, and findViews must run before
        // updateButtons and setListeners because both use the fields it fills.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disguise);
        findViews();
        updateButtons();
        setListeners();
    }

    /**
     * 控件初始化
     */
    private void findViews() {
        resetButton = (Button) findViewById(R.id.reset_pattern);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(getResources().getString(R.string.disguise_title));
        patternLocker = (PatternLockerView) findViewById(R.id.pattern_lock_view);
        messageView = (TextView) findViewById(R.id.massage);
        layoutContainer = (LinearLayout) findViewById(R.id.layout_container);
    }

    @Override
    public void onPatternComplete(PatternLockerView patternView, List<Cell> progressPattern) {
        handlePattern(patternView.getSide(), progressPattern);//设置手势界面的手势逻辑
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(PatternLockerView patternView, List<Cell> progressPattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    private void setListeners() {
        cancelButton.setOnClickListener(this); //设置设置手势界面的取消按钮监听
        patternLocker.setOnPatternChangedListener(this);  //设置设置手势界面的手势主题监听
        resetButton.setOnClickListener(this); //设置设置手势界面的重绘按钮监听
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.reset_pattern: //重新绘制
                // Only the hint text and this flag change; firstPattern is left as it is, so the
                // next drawing is still checked against it.
                isSetupMode = false;
                messageView.setText(getResources().getString(R.string.disguise_redraw));
                break;
        }
    }
}
