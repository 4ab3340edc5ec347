/*
 * Builds a floating dialog with an optional title, content text and up to two buttons, on top of
 * BaseFloatView, which provides close and the close icon. Every setter stores its value and reruns
 * updateViews, which writes all texts and then recomputes visibility, text style and button layout
 * from the stored values. The final state therefore depends only on the last values set, not on
 * the order of the setters. Views whose text is empty are hidden. Without a title, the content's
 * margins are tuned after layout by line count. A confirm or cancel tap closes the dialog and then
 * calls the matching DialogCallback method.
 */
package com.garvabex.widget.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvabex.widget.BaseFloatView;
import com.garvabex.widget.ClickTextView;
import com.garvabex.widget.R;
import com.garvabex.widget.util.TypefaceUtils;

/**
 * 通用弹窗
 */
public class CommonDialogView extends BaseFloatView {

    private TextView tvTitle;
    private TextView tvContent;
    private ClickTextView tvCancel;
    private ClickTextView tvConfirm;
    private LinearLayout llDialog;
    private LinearLayout llContent;

    /**
     * Stored texts start empty, which means everything is hidden until a setter supplies text.
     */
    private String title = "";
    private String content = "";
    /**
     * Holds styled content. At most one of content and contentCharSequence is non-empty, because
     * each setContent overload clears the other.
     */
    private CharSequence contentCharSequence = "";
    private String cancelText = "";
    private String confirmText = "";
    /**
     * When true and exactly one button has text, that button is sized to its text instead of the
     * fixed button width.
     */
    private boolean strongButton = false;


    private DialogCallback dialogCallback;
    
    public CommonDialogView(Context context) {
        super(context);
        initDialogViews();
    }

    public CommonDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDialogViews();
    }

    public CommonDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDialogViews();
    }

    @Override
    protected void addContentView(ViewGroup viewGroup) {
        // Inflates into the given container and then looks the views up again, so the references
        // point at the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.w_view_common_dialog, viewGroup, true);
        // 初始化视图引用
        initDialogViews();
    }
    
    /**
     * Runs from each constructor and from addContentView. Each run rebinds views and listeners and
     * resets all four texts to empty, clearing any text set before it.
     */
    private void initDialogViews() {
        // 设置可以拦截点击事件
        setInterceptTouch(true);
        setEnableDrag(false);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvCancel = findViewById(R.id.tv_cancel);
        tvConfirm = findViewById(R.id.tv_confirm);
        llDialog = findViewById(R.id.ll_dialog);
        llContent = findViewById(R.id.ll_content);
        // 设置点击事件
        setupClickListeners();
        // 设置默认文本样式
        setupDefaultTextStyles();

        // Each of these setters reruns updateViews, so afterwards the title, the content, both
        // buttons and the button row are all hidden.
        setTitle("");
        setContent("");
        setCancelText("");
        setConfirmText("");
    }
    
    private void setupClickListeners() {
        if (tvCancel != null) {
            // Closes before notifying, so a callback that reopens or reconfigures the dialog acts
            // after it is closed.
            tvCancel.setOnClickListener(v -> {
                close();
                if (dialogCallback != null) {
                    dialogCallback.onCancel();
                }
            });
        }
        if (tvConfirm != null) {
            tvConfirm.setOnClickListener(v -> {
                close();
                if (dialogCallback != null) {
                    dialogCallback.onConfirm();
                }
            });
        }
    }

    /**
     * These sizes and colors are the titled-dialog defaults. updateViewsVisibility switches the
     * content to its no-title style when the title is empty.
     */
    private void setupDefaultTextStyles() {
        // 设置标题文本样式
        tvTitle.setTextColor(getContext().getResources().getColor(R.color.w_dialog_title_color));
        TypefaceUtils.setFontWeight(tvTitle, 600);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9); // 9sp

        // 设置内容文本样式（默认样式，如果没有标题时会动态调整）
        tvContent.setTextColor(getContext().getResources().getColor(R.color.w_dialog_content_color));
        TypefaceUtils.setFontWeight(tvContent, 500);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 8sp
    }
    
    private void updateViews() {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (tvContent != null) {
            // Styled content wins when non-empty. Otherwise the plain string is shown, and that
            // may also be empty.
            if (!TextUtils.isEmpty(contentCharSequence)) {
                tvContent.setText(contentCharSequence);
            } else {
                tvContent.setText(content);
            }
        }
        if (tvCancel != null) {
            tvCancel.setText(cancelText);
        }
        if (tvConfirm != null) {
            tvConfirm.setText(confirmText);
        }
        
        // 根据内容是否为空，动态隐藏/显示控件
        updateViewsVisibility();
    }
    
    private void updateViewsVisibility() {
        // 标题：如果为空，隐藏
        if (tvTitle != null) {
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        
        // 内容：如果为空，隐藏
        boolean isUnitContentEmpty = TextUtils.isEmpty(content) && TextUtils.isEmpty(contentCharSequence);
        if (tvContent != null) {
            tvContent.setVisibility(isUnitContentEmpty ? View.GONE : View.VISIBLE);
            // With a title the content keeps the 8 sp style. Without one it grows to 9 sp with its
            // own color, and its margins follow its line count once laid out.
            if (!TextUtils.isEmpty(title)) {
                tvContent.setTextColor(getContext().getResources().getColor(R.color.w_dialog_content_color));
                tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 8sp
            } else {
                tvContent.setTextColor(getContext().getResources().getColor(R.color.w_dialog_content_no_title_color));
                tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                // A listener is added only for non-empty content. A GONE view with no text would
                // not produce a useful line count.
                if (!TextUtils.isEmpty(content) || !TextUtils.isEmpty(contentCharSequence)) {
                    adjustContentMarginsByLineCount();
                }
            }
        }
        
        // 按钮：取消和确认按钮都为空，隐藏整个按钮容器
        updateButtonsVisibilityAndLayout();
    }
    
    /**
     * Line count is only known after layout, so the margins are set from a one-shot global-layout
     * listener. Each updateViews without a title adds another listener, and each removes itself
     * after it runs once.
     */
    private void adjustContentMarginsByLineCount() {
        if (tvContent == null) return;
        
        // 使用ViewTreeObserver监听布局完成
        tvContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除监听器，避免重复调用
                tvContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A title set before this layout keeps the titled dialog's margins.
                if (!TextUtils.isEmpty(title)) return;
                
                int lineCount = tvContent.getLineCount();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvContent.getLayoutParams();
                if (params != null) {
                    int topMargin = 0;
                    int bottomMargin = 0;
                    
                    // Example: content wrapping to 2 lines gets the two-line margins. Any other
                    // count, including 3 or more, takes the multi-line margins.
                    if (lineCount == 1) {
                        // 单行文本
                        topMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_one_line_top_margin);
                        bottomMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_one_line_bottom_margin);
                    } else if (lineCount == 2) {
                        // 双行文本
                        topMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_two_lines_top_margin);
                        bottomMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_two_lines_bottom_margin);
                    } else {
                        // 多行文本（3行及以上）
                        topMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_multi_lines_top_margin);
                        bottomMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_content_multi_lines_bottom_margin);
                    }
                    
                    // 更新布局参数
                    params.topMargin = topMargin;
                    params.bottomMargin = bottomMargin;
                    
                    // 应用布局参数
                    tvContent.setLayoutParams(params);
                }
            }
        });
    }
    
    /**
     * Picks one of three button layouts. With both buttons empty, the row is hidden. With both
     * set, fixed widths are used. With one set, it is centered. The strong style is applied last
     * so that its width and padding override the centering.
     */
    private void updateButtonsVisibilityAndLayout() {
        boolean isUnitCancelEmpty = TextUtils.isEmpty(cancelText);
        boolean isUnitConfirmEmpty =  TextUtils.isEmpty(confirmText);

        // 控制按钮显示/隐藏
        if (tvCancel != null) {
            tvCancel.setVisibility(isUnitCancelEmpty ? View.GONE : View.VISIBLE);
        }

        if(tvConfirm != null) {
            tvConfirm.setVisibility(isUnitConfirmEmpty ? View.GONE : View.VISIBLE);
        }

        // llContent容器可见性处理
        if (llContent != null) {
            boolean isUnitBothButtonsEmpty = (isUnitCancelEmpty && isUnitConfirmEmpty);

            if (isUnitBothButtonsEmpty) {
                llContent.setVisibility(View.GONE);
            } else if (!isUnitCancelEmpty && !isUnitConfirmEmpty) {
                llContent.setVisibility(View.VISIBLE);
                resetButtonsLayout();
            } else {
                llContent.setVisibility(View.VISIBLE);
                // The argument is true when cancel is the button left showing. Example: cancel ""
                // and confirm "OK" passes false, so the confirm button is centered and its left
                // margin is zeroed.
                centerSingleButton(!isUnitCancelEmpty);
            }
        }

        // 应用强按钮样式
        applyStrongButtonStyle();
    }

    /**
     * Restores the two-button layout. Container side padding from a strong-style pass is zeroed
     * and both buttons get the fixed width. Cancel keeps the gap margin on its right as the space
     * between the buttons.
     */
    private void resetButtonsLayout() {
        // 恢复llContent的原始样式
        if (llContent != null) {
            llContent.setPadding(0, llContent.getPaddingTop(), 0, llContent.getPaddingBottom());
            llContent.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // 恢复两个按钮的原始布局
        if (tvCancel != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvCancel.getLayoutParams();
            if (params != null) {
                params.weight = 0;
                params.width = getResources().getDimensionPixelSize(R.dimen.w_dialog_button_width);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_button_margin);
                tvCancel.setLayoutParams(params);
            }
        }
        if (tvConfirm != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvConfirm.getLayoutParams();
            if (params != null) {
                params.weight = 0;
                params.width = getResources().getDimensionPixelSize(R.dimen.w_dialog_button_width);
                tvConfirm.setLayoutParams(params);
            }
        }
    }

    /**
     * Centers the lone button in the row at the fixed width and drops the margin that faced the
     * hidden button.
     */
    private void centerSingleButton(boolean isCancelButton) {
        ClickTextView activeButton = isCancelButton ? tvCancel : tvConfirm;
        if (activeButton == null || llContent == null) return;
        llContent.setPadding(0, llContent.getPaddingTop(), 0, llContent.getPaddingBottom());
        llContent.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activeButton.getLayoutParams();
        if (params != null) {
            params.weight = 0;
            params.width = getResources().getDimensionPixelSize(R.dimen.w_dialog_button_width);
            if(isCancelButton) {
                params.rightMargin = 0;
            } else {
                params.leftMargin = 0;
            }
            activeButton.setLayoutParams(params);
        }
    }

    private void applyStrongButtonStyle() {
        if (!strongButton) {
            return;
        }

        boolean hasCancel = !TextUtils.isEmpty(cancelText);
        boolean hasConfirm =  !TextUtils.isEmpty(confirmText);
        // 如果没有单个按钮，强按钮无效
        if (!((hasCancel && !hasConfirm) || (!hasCancel && hasConfirm))) {
            return;
        }

        // 找到有内容的按钮
        ClickTextView activeButton = hasCancel ? tvCancel : tvConfirm;
        if (activeButton == null || llContent == null) {
            return;
        }

        // 设置按钮布局参数 - 按钮宽度由内容撑开
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activeButton.getLayoutParams();
        if (params != null) {
            // WRAP_CONTENT lets the text set the width. The container's side padding and the
            // button's own horizontal padding then give the button its minimum breathing room.
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.leftMargin = 0;
            params.rightMargin = 0;
            activeButton.setLayoutParams(params);
        }

        // 设置容器左右紧贴按钮，实现按钮宽度由文字撑开
        int minMargin = getResources().getDimensionPixelSize(R.dimen.w_dialog_strong_button_min_margin);
        llContent.setPadding(minMargin, llContent.getPaddingTop(), minMargin, llContent.getPaddingBottom());

        int hPadding = getResources().getDimensionPixelSize(R.dimen.w_dialog_strong_button_padding);
        llContent.setGravity(Gravity.CENTER);
        activeButton.setPadding(hPadding, activeButton.getPaddingTop(), hPadding, activeButton.getPaddingBottom());
    }

    public void setTitle(String title) {
        this.title = title;
        updateViews();
    }

    public void setContent(String content) {
        this.content = content;
        this.contentCharSequence = "";
        updateViews();
    }

    /**
     * Chosen for non-String CharSequence arguments such as spanned text. A String literal binds to
     * the String overload.
     */
    public void setContent(CharSequence content) {
        this.contentCharSequence = content;
        this.content = "";
        updateViews();
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
        updateViews();
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        updateViews();
    }

    /**
     * Delegates to BaseFloatView's close icon. This does not rerun updateViews.
     */
    public void setShowCloseIcon(boolean show) {
        showCloseView(show);
    }

    public void setStrongButton(boolean strongButton) {
        this.strongButton = strongButton;
        updateViews();
    }

    public void setDialogCallback(DialogCallback callback) {
        this.dialogCallback = callback;
    }
    
    public interface DialogCallback {
        void onCancel();
        void onConfirm();
    }
}
