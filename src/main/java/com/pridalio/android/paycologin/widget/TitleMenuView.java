package com.pridalio.android.paycologin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalio.android.paycologin.R;
import com.pridalio.android.paycologin.log.Logger;

/**
 * Title menu view
 */
public class TitleMenuView extends RelativeLayout {

    private static final String TAG = TitleMenuView.class.getSimpleName();

    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView centerTitle;
    private ImageView centerIcon;

    private RelativeLayout leftIconLayout;
    private RelativeLayout rightIconLayout;

    private RelativeLayout titlebarlayout;

    private TitleClickListener listener;

    /**
     * Instantiates a new title menu view.
     *
     * @param context the context
     */
    public TitleMenuView(final Context context) {
        super(context);
        // Unlike the other two constructors, this one inflates even in the layout editor.
        initView(null);
    }

    /**
     * Instantiates a new title menu view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TitleMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // In edit mode initView is skipped, so every child view field stays null.
        if (!isInEditMode()) {
            initView(attrs);
        }
    }

    /**
     * Instantiates a new title menu view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public TitleMenuView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initView(attrs);
        }
    }

    /**
     * Init view.
     *
     * @param attrs the attrs
     */
    private void initView(final AttributeSet attrs) {
        // Inflates into this view. Every id looked up below must exist in that layout, or the
        // calls on the results fail.
        final View view = inflate(getContext(), R.layout.com_pridalio_android_paycologin_title_menu_view, this);

        leftIcon = view.findViewById(R.id.com_pridalio_android_paycologin_main_left_icon);
        leftIconLayout = view.findViewById(R.id.com_pridalio_android_paycologin_titlebar_left_button_layout);
        rightIcon = view.findViewById(R.id.com_pridalio_android_paycologin_main_right_icon);
        rightIconLayout = view.findViewById(R.id.com_pridalio_android_paycologin_main_right_icon_layout);
        centerTitle = view.findViewById(R.id.com_pridalio_android_paycologin_main_center_title);
        centerIcon = view.findViewById(R.id.com_pridalio_android_paycologin_main_center_icon);
        LinearLayout centerLayout = view.findViewById(R.id.com_pridalio_android_paycologin_main_center_layout);
        titlebarlayout = view.findViewById(R.id.com_pridalio_android_paycologin_titlebar_layout);

        // The bar starts white. setBackgroundColor(String) can change it later.
        titlebarlayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // Each area reports its own TitleEventType. Clicks are dropped while no listener is set.
        leftIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleClicked(TitleEventType.LEFT);
                }
            }
        });

        centerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleClicked(TitleEventType.CENTER);
                }
            }
        });

        rightIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleClicked(TitleEventType.RIGHT);
                }
            }
        });

        applyAttributeSet(attrs);
    }

    /**
     * Apply attribute set title menu.
     *
     * @param attrs the attrs
     */
    private void applyAttributeSet(final AttributeSet attrs) {
        // Views built in code pass null and keep the layout's defaults.
        if (attrs == null) {
            return;
        }
        try {
            final Context context = getContext();
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.com_pridalio_android_paycologin_title_menu_view_style);
            final int count = typedArray.getIndexCount();
            for(int i = 0; i < count; i++) {
                // getIndex walks only the attributes actually present, so views whose attributes
                // are unset stay as inflated.
                int idx = typedArray.getIndex(i);
                if (idx == R.styleable.com_pridalio_android_paycologin_title_menu_view_style_left_menu_icon) {
                    // A missing resource gives 0, and setBackgroundResource(0) clears the
                    // background.
                    int resource = typedArray.getResourceId(idx, 0);
                    // The description is read by its own index, whatever order the attributes come
                    // in. It is null when not set.
                    String description = typedArray.getString(R.styleable.com_pridalio_android_paycologin_title_menu_view_style_left_menu_icon_description);
                    leftIconLayout.setVisibility(View.VISIBLE);
                    leftIcon.setVisibility(View.VISIBLE);
                    leftIcon.setContentDescription(description);
                    leftIcon.setBackgroundResource(resource);

                } else if (idx == R.styleable.com_pridalio_android_paycologin_title_menu_view_style_right_menu_icon) {
                    int resource = typedArray.getResourceId(idx, 0);
                    String description = typedArray.getString(R.styleable.com_pridalio_android_paycologin_title_menu_view_style_right_menu_icon_description);
                    rightIconLayout.setVisibility(View.VISIBLE);
                    rightIcon.setVisibility(View.VISIBLE);
                    rightIcon.setContentDescription(description);
                    rightIcon.setBackgroundResource(resource);

                } else if (idx == R.styleable.com_pridalio_android_paycologin_title_menu_view_style_center_title) {
                    String title = typedArray.getString(idx);
                    centerTitle.setVisibility(View.VISIBLE);
                    centerTitle.setText(title);
                } else if (idx == R.styleable.com_pridalio_android_paycologin_title_menu_view_style_center_icon) {
                    int resource = typedArray.getResourceId(idx, 0);
                    String description = typedArray.getString(R.styleable.com_pridalio_android_paycologin_title_menu_view_style_center_icon_description);
                    centerIcon.setVisibility(View.VISIBLE);
                    centerIcon.setContentDescription(description);
                    centerIcon.setBackgroundResource(resource);
                }
            }
            typedArray.recycle();
        } catch (Exception e) {
            // A failure while reading attributes is only logged, and the view keeps whatever was
            // applied before it.
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Set title click listener.
     *
     * @param titleClickListener the listener
     */
    public void setTitleClickListener(final TitleClickListener titleClickListener) {
        listener = titleClickListener;
    }

    /**
     * Set left button.
     *
     * @param resourceId the resource id
     */
    public void setLeftIcon(int resourceId) {
        // leftIcon is null when initView did not run, and the call is then ignored.
        if (leftIcon != null) {
            leftIcon.setBackgroundResource(resourceId);
            leftIcon.setVisibility(View.VISIBLE);
            leftIconLayout.setVisibility(View.VISIBLE);
        }
    }

    /**오른쪽 버튼을 안보이도록 합니다.
     * */
    public void invisibleRightIconButton() {
        rightIconLayout.setVisibility(View.GONE);
    }

    /**오른쪽 버튼을 보이도록 합니다.
     * */
    public void visibleRightIconButton() {
        rightIconLayout.setVisibility(View.VISIBLE);
    }

    /**오른쪽 버튼 터치가 안되도록 합니다.
     * */
    public void blockEventRightButton() {
        // Only the clickable flag is cleared. The click listener stays registered.
        rightIconLayout.setClickable(false);
    }

    /**
     * Set right button.
     *
     * @param resourceId the resource id
     */
    public void setRightIcon(int resourceId) {
        if (rightIcon != null) {
            // This sets the image source, whereas the other icon setters and the attributes set
            // the background.
            rightIcon.setImageResource(resourceId);
            rightIconLayout.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide center title.
     */
    public void invisibleCenterTitle() {
        centerTitle.setVisibility(View.GONE);
    }

    /**
     * Set center title.
     *
     * @param title the title
     */
    public void setCenterTitle(String title) {
        // A null title leaves the current text and visibility unchanged.
        if (centerTitle != null && title != null) {
            centerTitle.setText(title);
            centerTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set center icon.
     *
     * @param resourceId the resource id
     */
    public void setCenterIcon(int resourceId) {
        if (centerIcon != null) {
            centerIcon.setBackgroundResource(resourceId);
            centerIcon.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Set background color.
     *
     * @param colorCode the color code
     */
    public void setBackgroundColor(String colorCode) {
        // Takes a color string such as "#ffffff". Color.parseColor throws IllegalArgumentException
        // for one it cannot parse. The title bar layout is colored, not this view itself.
        titlebarlayout.setBackgroundColor(Color.parseColor(colorCode));
    }

    /**
     * 인증 타이틀 이벤트 인터페이스 패널에 등록 된
     * leftmenu, rightmenu, centermenu 가 눌렸을 경우 생성
     */
    public interface TitleClickListener {
        /**
         * 인증 타이틀 이벤트
         * @param eventType 각가 타이틀의 열거 형 메뉴
         */
        void onTitleClicked(final TitleEventType eventType);
    }

    /**
     * 인증 타이틀 이벤트
     */
    public enum TitleEventType {

        LEFT,

        RIGHT,

        CENTER

    }
}
