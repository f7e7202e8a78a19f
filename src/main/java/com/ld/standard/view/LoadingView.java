/*
 * Swaps a target view for a sibling RelativeLayout that shows one state screen at a time: loading,
 * no internet, failure, a message, or screens the caller adds. The constructors build the default
 * screens, hide the target and insert the container next to it in the same parent. Every screen is
 * found by its tag. show() makes the screens whose tag matches visible and hides the target and
 * all other screens. showLoadingFinishView() hides every screen and brings the target back.
 */
package com.ld.standard.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ld.standard.R;

import java.util.ArrayList;

public class LoadingView {
    /**
     * Must be an Activity, since both constructors cast it to get the inflater.
     */
    private Context mContext;

    private LayoutInflater mInflater;

    private View mTargetView;

    /**
     * Parent of every state screen. It takes over the target's slot in the target's parent.
     */
    private  RelativeLayout mContainer;

    private ArrayList<View> mCustomViews;

    /**
     * Fixed order, relied on by index elsewhere: 0 no internet, 1 loading, 2 other exception, 3
     * message.
     */
    private ArrayList<View> mDefaultViews;

    /**
     * Still null while the constructors build the default screens, so their reload buttons only
     * get a real listener through setOnClickListener.
     */
    private View.OnClickListener mClickListener;

    private ImageView mAnimIV;

    private AnimationDrawable animationDrawable;

    /**
     * Screens are matched on getTag().toString() equal to one of these.
     */
    private final String TAG_INTERNET_OFF = "INTERNET_OFF";
    private final String TAG_LOADING_CONTENT = "LOADING_CONTENT";
    private final String TAG_OTHER_EXCEPTION = "OTHER_EXCEPTION";
    private final String TAG_MSG = "MSG";

    private final String MESSAGE_LOADING = "";
    private final String TITLE_LOADING = "";

    private final String MESSAGE_NO_INTERNET = "";
    private final String TITLE_NO_INTERNET = "网络未连接,点击重新加载";

    private final String MESSAGE_FAILURE = "";
    private final String TITLE_FAILURE = "网络出错,点击重新加载";

    /**
     * Precondition: the id must resolve in the activity's current content and its view must have a
     * ViewGroup parent, or initializeView fails.
     */
    public LoadingView(Context context, int viewID) {
        mContext = context;
        mInflater = ((Activity) mContext).getLayoutInflater();
        // The target is the activity's view with that id, so it already has a parent.
        mTargetView = ((Activity) mContext).findViewById(viewID);
        mContainer = new RelativeLayout(mContext);
        mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        mCustomViews = new ArrayList<View>();
        mDefaultViews = new ArrayList<View>();
        initializeView();
    }

    /**
     * Here the target must already be attached to a ViewGroup parent. This path sets no background
     * color on the container.
     */
    public LoadingView(Context context, View targetView) {
        mContext = context;
        mInflater = ((Activity) mContext).getLayoutInflater();
        mTargetView = targetView;
        mContainer = new RelativeLayout(mContext);
        mCustomViews = new ArrayList<>();
        mDefaultViews = new ArrayList<>();
        initializeView();
    }

    /**
     * 设置默认的布局
     */
    private void setDefaultViews() {
        // Inflated against mContainer without attaching, so layout params fit a RelativeLayout
        // child; the views are added below.
        View mLayoutInternetOff = initView(R.layout.loading_no_internet, mContainer, TAG_INTERNET_OFF, TITLE_NO_INTERNET, MESSAGE_NO_INTERNET);
        View mLayoutLoadingContent = initView(R.layout.loading_pro, mContainer, TAG_LOADING_CONTENT, TITLE_LOADING, MESSAGE_LOADING);
        View mLayoutOther = initView(R.layout.loading_failure, mContainer, TAG_OTHER_EXCEPTION, TITLE_FAILURE, MESSAGE_FAILURE);
        View mLayoutMsg = initView(R.layout.loading_msg, mContainer, TAG_MSG, TITLE_FAILURE, MESSAGE_FAILURE);

        // Explicit indexes keep the order that get(2) and get(3) depend on.
        mDefaultViews.add(0, mLayoutInternetOff);
        mDefaultViews.add(1, mLayoutLoadingContent);
        mDefaultViews.add(2, mLayoutOther);
        mDefaultViews.add(3, mLayoutMsg);

        mLayoutInternetOff.setVisibility(View.GONE);
        mLayoutLoadingContent.setVisibility(View.GONE);
        mLayoutOther.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.GONE);
        // Only one screen is visible at a time, so this child order, which differs from the list
        // order, does not change what shows.
        mContainer.addView(mLayoutLoadingContent);
        mContainer.addView(mLayoutInternetOff);
        mContainer.addView(mLayoutOther);
        mContainer.addView(mLayoutMsg);
    }

    /**
     * 初始化
     */
    private void initializeView() {
        setDefaultViews();
        mTargetView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) mTargetView.getParent();

        if (mContainer == null) {
            throw new IllegalArgumentException("mContainer is null !");
        }

        // The container takes the target's layout params and is placed right after the target,
        // so it fills the same slot.
        mContainer.setLayoutParams(mTargetView.getLayoutParams());
        // The container gets the target's params and sits right after it: a target at child index
        // 2 puts the container at index 3.
        parent.addView(mContainer, parent.indexOfChild(mTargetView) + 1);

    }

    /**
     * 显示加载圈view
     */
    public void showLoadingView() {
        show(TAG_LOADING_CONTENT);
    }

    /**
     * 显示网络异常view
     */
    public void showInternetOffView() {
        show(TAG_INTERNET_OFF);
    }

    /**
     * 显示其他异常view
     */
    public void showExceptionView() {
        show(TAG_OTHER_EXCEPTION);
    }

    /**
     * 显示提示消息view
     */
    public void showMsgView(String message) {
        ((TextView) mDefaultViews.get(3).findViewById(R.id.exception_title)).setText(message);
        show(TAG_MSG);
    }


    /**
     * 显示加载完成view
     */
    public void showLoadingFinishView() {
        // The reverse of show(): no screen stays visible.
        hideAll();
        mTargetView.setVisibility(View.VISIBLE);
    }


    /**
     * 显示提示IVview
     */
    public void showMsgView(int msgId, int iconId) {
        // Each call inflates a new view and registers it under the tag "msgIV" before showing that
        // tag.
        View msgView = mInflater.inflate(R.layout.loading_remind, mContainer, false);
        ((ImageView) msgView.findViewById(R.id.msg_iv)).setImageResource(msgId);
        ((ImageView) msgView.findViewById(R.id.icon_iv)).setImageResource(iconId);
        msgView.findViewById(R.id.msg_btn).setVisibility(View.GONE);
        addCustomView(msgView, "msgIV");
        showCustomView("msgIV");
    }

    /**
     * 显示提示IVview
     */
    public void showMsgView(int msgId, int iconId, String msgBtn, View.OnClickListener clickListener) {
        View msgView = mInflater.inflate(R.layout.loading_remind, mContainer, false);
        ((ImageView) msgView.findViewById(R.id.msg_iv)).setImageResource(msgId);
        ((ImageView) msgView.findViewById(R.id.icon_iv)).setImageResource(iconId);
        // The button is wired only when a listener is given. Otherwise it is hidden and msgBtn is
        // ignored.
        if (clickListener != null) {
            ((Button) msgView.findViewById(R.id.msg_btn)).setText(msgBtn);
            msgView.findViewById(R.id.msg_btn).setOnClickListener(clickListener);
        } else {
            msgView.findViewById(R.id.msg_btn).setVisibility(View.GONE);
        }
        addCustomView(msgView, "msgIV");
        showCustomView("msgIV");
    }





    /**
     * 显示自定义view
     */
    public void showCustomView(String tag) {
        show(tag);
    }



    //加载圈动画
    private void showLoadingAnimWork(View view){
        // The loading layout must hold probar_iv with an AnimationDrawable background, or this
        // cast throws.
        mAnimIV = (ImageView) view.findViewById(R.id.probar_iv);
        animationDrawable = (AnimationDrawable) mAnimIV.getBackground();
        // Started from a runnable posted on the image view, 100 ms later, not inside show()
        // itself.
        mAnimIV.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationDrawable.start();
            }
        },100);
    }


    /**
     * 隐藏所有view
     */
    public void hideAll() {
        // Default screens and custom screens together. The target's visibility is left unchanged
        // here.
        ArrayList<View> views = new ArrayList<View>(mDefaultViews);
        views.addAll(mCustomViews);
        for (View v : views) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * 显示指定tag的view，隐藏其他view
     */
    private void show(String tag) {
        // Hidden on every show, even when no screen matches the tag. In that case nothing stays
        // visible.
        mTargetView.setVisibility(View.GONE);
        ArrayList<View> views = new ArrayList<View>(mDefaultViews);
        views.addAll(mCustomViews);
        for (View v : views) {
            // Views with a null tag are always hidden. Every view whose tag equals the given one
            // is shown.
            if (v.getTag() != null && v.getTag().toString().equals(tag)) {
                v.setVisibility(View.VISIBLE);
                // Each call to showLoadingView restarts the animation lookup and posts a fresh
                // start.
                if(tag.equals(TAG_LOADING_CONTENT)){
                    showLoadingAnimWork(v);
                }
            }else{
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化view
     */
    private View initView(int layout, ViewGroup root, String tag, String title, String msg) {
        View view = mInflater.inflate(layout, root, false);
        view.setTag(tag);
        view.setVisibility(View.GONE);
        // Not every layout has a title or a reload button, so both lookups are null-checked.
        TextView titleTV = ((TextView) view.findViewById(R.id.exception_title));
        if (titleTV != null) {
            titleTV.setText(title);
        }

        View btnView = view.findViewById(R.id.reload_btn);
        if (btnView != null) {
            btnView.setOnClickListener(mClickListener);
        }
        return view;
    }


    /**
     * 设置其他异常title
     */
    public void setOtherExceptionTitle(String title) {
        ((TextView) mDefaultViews.get(2).findViewById(R.id.exception_title)).setText(title);
    }

    /**
     * 设置监听器
     */
    public void setOnClickListener(View.OnClickListener clickListener) {

        this.mClickListener = clickListener;
        // Only default screens are rewired. Custom views keep whatever listeners they already had.
        for (View v : mDefaultViews) {
            View btnView = v.findViewById(R.id.reload_btn);
            if (btnView != null) {
                btnView.setOnClickListener(mClickListener);
            }
        }
    }

    /**
     * 添加自定义view
     */
    public void addCustomView(View customView, String tag) {
        // The tag is what show(tag) matches on. The view starts hidden and is appended to the
        // container.
        customView.setTag(tag);
        customView.setVisibility(View.GONE);
        mCustomViews.add(customView);
        mContainer.addView(customView);
    }

}
