/*
 * Shows a full-width popup built from an inflated layout with three title/content text pairs. The
 * constructor inflates the layout, binds the six fields through ButterKnife and fills them with
 * fixed text sized by px2dip. It then installs a touch handler that dismisses the popup when a tap
 * ends above pop_layout. px2dip reads mcontext, so it can only run once that field is set.
 */
package com.quanoza.PlayModule.impl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quanoza.R;

public class TakePhotoPopWin extends PopupWindow {

    private View view;
    private Context mcontext;

    @Bind(R.id.liveTitle)
    TextView mLiveTitle;
    @Bind(R.id.liveContent)
    TextView mLiveContent;
    @Bind(R.id.liveTitle2)
    TextView mLiveTitle2;
    @Bind(R.id.liveContent2)
    TextView mLiveContent2;
     @Bind(R.id.liveTitle3)
    TextView mLiveTitle3;
    @Bind(R.id.liveContent3)
    TextView mLiveContent3;


    public TakePhotoPopWin(Context mContext) {
        view = LayoutInflater.from(mContext).inflate(R.layout.take_photo_pop, null);
        mcontext=mContext;
        // Must run before any setText below, since the six fields stay null until they are bound.
        ButterKnife.bind(this,view);

        mLiveTitle.setText("标题");
        mLiveTitle.setTextSize(px2dip(45));
        mLiveContent.setText("淄博科技企业投融资常态化路演");
        mLiveContent.setTextSize(px2dip(45));

        mLiveTitle2.setText("宣传语");
        mLiveTitle2.setTextSize(px2dip(45));
        mLiveContent2.setText("资本和项目高效对接");
        mLiveContent2.setTextSize(px2dip(45));

        mLiveTitle3.setText("介绍");
        mLiveTitle3.setTextSize(px2dip(45));
        mLiveContent3.setText("　　齐鲁股权托管交易中心是依据国家“蓝黄”两大经济区发展战略的政策规定，按照省委、省政府（鲁发[2010]10号）“完善发展全省性齐鲁股权托管交易中心是依据国家“蓝黄”两大经济区发展战略的政策规定，按照省委、省政府（鲁发[2010]10号）“完善发展全省性齐鲁股权托管交易中心是依据国家“蓝黄”两大经济区发展战略的政策规定，按照省委、省政府（鲁发[2010]10号）“完善发展全省性");
        mLiveContent3.setTextSize(px2dip(40));
        mLiveContent3.setTextScaleX(1.0f);


        setOutsideTouchable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //popwindow弹出后的主界面，可以用popview也可以给外层布局
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                // Compares the release y with pop_layout's top. A release above it, for example y
                // 120 against a top of 300, dismisses the popup, while a release at or below the
                // top leaves it open.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returns true for every event, so the root view consumes all touches, including
                // those inside pop_layout.
                return true;
            }
        });

        this.setContentView(view);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.take_photo_anim);
    }

       /**
        * @param pxValue 像素值
        * @return 像素px转换成dip
        */
  public int px2dip(float pxValue) {
                float scale = mcontext.getResources().getDisplayMetrics().density;
                // Divides by screen density and adds 0.5 so that the int cast rounds to the
                // nearest value: 45 at density 2.0 gives 22.5 + 0.5 = 23.
                return (int)(pxValue/scale + 0.5f);
           }
}
