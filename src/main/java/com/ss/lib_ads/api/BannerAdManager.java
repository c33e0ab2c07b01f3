/*
 * Places one banner ad from the mediation SDK inside an activity. showAd records the ad id and
 * activity, picks or builds a container (the caller's view, or a transparent FrameLayout added
 * over the activity content), sizes and positions a created container by width and top
 * percentages, then calls loadAd. loadAd adds an inner FrameLayout and asks the shared loader for
 * a banner. When one arrives, renderBannerAd shows it and forwards show, click, dismiss and render
 * failures to the stored BannerAdCallback and to AdStatistics. closeAd detaches and forgets the
 * container, so the next showAd must receive or create a new one.
 */
package com.ss.lib_ads.api;

import callback.BannerAdCallback;

import statistics.AdStatistics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ss.lib_ads.IAdStatisticsCallback;
import com.ss.lib_ads.utils.AdLog;
import com.ss.lib_ads.utils.AdSizeUtils;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

/**
 * 小米 banner 广告管理
 */
public class BannerAdManager {

    /**
     * Code id of the current loader; showAd compares it to decide whether the loader is rebuilt,
     * and every statistics event reports it.
     */
    private String adId;
    private String slotId;
    /**
     * Last scene id given to closeAd; a user dismissal passes this same value back through closeAd
     * and onDismiss.
     */
    private String sceneId;
    private String logTag="BannerAd";
    /**
     * Outer view holding the banner: null before showAd and after closeAd, which renderBannerAd
     * checks before showing a late load.
     */
    private ViewGroup container;
    private MMAdBanner bannerLoader; // 广告加载器 小米
    private MMBannerAd bannerAd;
    private Activity activity;
    private BannerAdCallback adCallback;
    /**
     * Fraction of screen height for the container's top edge, with -1 kept as a marker that docks
     * it at the bottom; showAd turns 25 into 0.25.
     */
    private float topPercent=-1;//顶部距离。
    /**
     * Fraction of screen width given to the container; showAd stores a percentage of 80 as 0.8.
     */
    private float widthPercent=1;
    public void prepareAd(Context ctx, String codeId, int width, int height, float aspectRatio){

    }

    public void prepareAdOther(Context ctx, String codeId, int width, int height, float aspectRatio) {
    }



    /**
     * The loader is built when there is none. showAd drops it when the id or the activity changes,
     * so each loader keeps the context and id it was built with.
     */
    private void createBannerLoader(Context context, String adId){
        this.adId=adId;
        if(bannerLoader == null) {
            bannerLoader = new MMAdBanner(context, adId);
            bannerLoader.onCreate();
        }
    }

    /**
     * 展示banner 广告
     */
    private void renderBannerAd(){
        // A banner closed before its load finished has no container left, and is not shown.
        if (container == null) {
            return;
        }
        // The parent is made visible before showing, so a banner is not rendered into a hidden
        // parent.
        setParentVisible(true);
        // The listener relays each display outcome to the callback and statistics; only a
        // dismissal also changes the view state.
        bannerAd.show(new MMBannerAd.AdBannerActionListener() {
                    @Override
                    public void onAdShow() {
                        // 渲染成功，广告显示出来
                        AdLog.d(logTag,"onAdShow");
                        if (adCallback != null) {
                            adCallback.onShow(0);
                        }
                        AdStatistics.reportShow(IAdStatisticsCallback.AdType.AD_BANNER, adId);
                    }

                    @Override
                    public void onAdRenderFail( int code, String msg) {
                        // 渲染失败，广告无法显示
                        AdLog.d(logTag,"onAdRenderFail code="+code+",msg="+msg);
                        if (adCallback != null) {
                            adCallback.onError(msg);
                        }
                    }

                    @Override
                    public void onAdDismissed() {
                        // 广告被用户主动关闭 , 比如按了广告右上角叉叉
                        AdLog.d(logTag,"onAdDismissed");
                        // A user close detaches and drops the container, so the next showAd has to
                        // be given or create a fresh one.
                        setParentVisible(false);
                        closeAd(sceneId);
                        if (adCallback != null) {
                            adCallback.onDismiss(sceneId);
                        }
                        AdStatistics.reportClose(IAdStatisticsCallback.AdType.AD_BANNER, adId);

                    }

                    @Override
                    public void onAdClicked() {
                        // 广告被用户点击
                        AdLog.d(logTag,"onAdClicked");
                        if (adCallback != null) {
                            adCallback.onClick();
                        }
                        AdStatistics.reportClick(IAdStatisticsCallback.AdType.AD_BANNER, adId);

                    }
                }
        );
    }

    /**
     * Hides the container, removes its children and detaches it from its parent, even when the
     * caller supplied it, then forgets it; with no container only the scene id is recorded.
     */
    public void closeAd(String sceneId) {
        AdLog.d(logTag,"closeAd:" + sceneId);
        if (container != null) {
             setContainerVisible(false);
            if(container.getChildCount()>0)
                container.removeAllViews();

            ViewGroup vg = (ViewGroup) container.getParent();
            if(vg != null)
                vg.removeView(container);

            container = null;
        }
        this.sceneId = sceneId;
    }



    /**
     * widthPercent and topPercent are whole percentages, and topPercent -1 means bottom. Returns
     * the container in use, which is a FrameLayout created here when container is null.
     */
    public View showAd(String slotId, String codeId, Activity activity, ViewGroup container, int widthPercent, int topPercent, BannerAdCallback callback) {
        AdLog.d(logTag,"showAd:" + container);

        if (null != container && container.getChildCount() > 0) {
            container.removeAllViews();//防止造成上一次广告的view未移除，先移除
        }
        AdLog.i(logTag," adId:" + codeId + " expressContainer:" + container);
        this.adCallback = callback;

        // A new activity or code id drops the loader, so createBannerLoader builds one bound to
        // the new activity and id.
        if (this.activity != activity || !TextUtils.equals(codeId, this.adId)) {
            bannerLoader = null;
        }
        this.adId = codeId;
        this.slotId = slotId;
        int hashCode = activity.hashCode();
        boolean isSameObj = false;

        // The activity check picks whether the previous container may be reused; a container from
        // another activity is cleared and dropped.
        if (this.activity != null && hashCode == this.activity.hashCode()) {
            isSameObj = true;
        }
        this.activity = activity;

        // -1 passes through as the bottom marker; any other value is scaled, e.g. 10 becomes 0.1
        // and 0 stays 0, which resizeView treats as top.
        if (topPercent == -1) {
            this.topPercent = -1;
        }else{
            this.topPercent = topPercent * 0.01f;
        }

        this.widthPercent = widthPercent * 0.01f;

        createBannerLoader(activity, adId);
        if (!isSameObj) {//activity 不是同一个实例

            // activity 对象的 hashcode 发生了变化
            if (null != this.container) {//activity 不同了，之前的 container 已经不能用了，所以需要先移除
                this.container.removeAllViews();
                this.container = null;
            }
            if (null != container) {
                this.container = container;
            } else {
                createContainer(activity);//传入的 expressContainer 为空时，内部创建一个 FrameLayout 作为广告的包裹View
            }
            this.container.bringToFront();
            // Layout is recomputed only for a container created here; a caller's container keeps
            // its own layout params.
            resizeView(this.widthPercent, this.topPercent, container == null);
        } else {
            if (container != null) {
                this.container = container;
                this.container.bringToFront();
                resizeView(this.widthPercent, this.topPercent,false);
            } else {
                // Same activity and no container passed, so an existing container is reused
                // after its old banner is removed.
                if (this.container == null) {
                    createContainer(activity);
                    this.container.bringToFront();
                    resizeView(this.widthPercent, this.topPercent,container==null);
                } else {
                    // Same activity and no container passed: the existing container is reused
                    // after its old banner views are removed.
                    this.container.removeAllViews();
                }
            }
        }
        // The load is asynchronous; the container turns visible now and the banner appears once
        // renderBannerAd runs.
        loadAd();
        setContainerVisible(true);
        return this.container;
	}
	@SuppressLint("ResourceType")
	public void createContainer(Activity activity) {
		if(activity==null){
			return;
		}
		// A centred wrap-size FrameLayout over the activity content; resizeView then replaces its
		// width, gravity and position.
		container = new FrameLayout(activity);
		AdLog.d(logTag,"CreateRelativeLayout");
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
		container.setBackgroundColor(Color.TRANSPARENT);
		activity.addContentView(container,layoutParams);
    }
    public void setHidden(boolean isHidden) {
        setContainerVisible(!isHidden);
    }
	public void setContainerVisible(boolean visible){
		if(container==null){ return;}
		if(visible){
            container.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so a hidden container takes no layout space.
            container.setVisibility(View.GONE);
        }
	}

    public void setParentVisible(boolean visible){
        AdLog.i(logTag,"SetContainerVisible");
        ViewGroup parent=(ViewGroup) container.getParent();
        if(parent != null){
            if(visible && parent.getVisibility() != View.VISIBLE){
                parent.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Sizes the container to widthPercent of the screen and places it: topPercent -1 docks at the
     * bottom, 0 at the top, anything else sets an explicit Y. E.g. a 1080x2340 screen at 0.8 and
     * 0.1 gives width 864, x 108 and y 234.
     */
    private void resizeView(float widthPercent, float topPercent,boolean needLayout) {
        AdLog.d(logTag,"ResizeView widthPercent:" + widthPercent + "   topPercent:" + topPercent);

        if(container == null)
            return;

        if(!needLayout){
            return;
        }

        // 获取屏幕宽高
        WindowManager wm = (WindowManager) activity.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, so percentages are taken of the full physical
        // screen.
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int screenHeight  = outMetrics.heightPixels;

        // 获取窗口可见区域
        Rect frame = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        // 获取需要显示banner的view的宽和高
        FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width=(int)(screenWidth*widthPercent);
        layoutParams.gravity=Gravity.NO_GRAVITY;
        AdLog.d(logTag,"topPercent="+topPercent+",w="+layoutParams.width+",h="+layoutParams.height);
        if(topPercent == -1){
            layoutParams.gravity = Gravity.BOTTOM;
            AdLog.d(logTag,"Gravity.BOTTOM;");
        }else if(topPercent == 0){
            layoutParams.gravity = Gravity.TOP;
            AdLog.d(logTag,"Gravity.TOP");
        }
        container.setLayoutParams(layoutParams);

        // Centres horizontally: x is half the unused width, e.g. 1080 * (1 - 0.8) / 2 = 108.
        container.setX(screenWidth*(1-widthPercent)/2.0f);

        if(layoutParams.gravity==Gravity.NO_GRAVITY){
            // Only an explicit top fraction sets Y; gravity handles the bottom and top cases.
            container.setY(screenHeight*topPercent);
            AdLog.d(logTag,"mExpressContainer.setY:"+(screenHeight*topPercent));
        }
    }

    /**
     * Needs showAd to have set the activity, the container and the loader first.
     */
    private void loadAd() {
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        AdLog.d(logTag, "loadad w=" + w);
        MMAdConfig adConfig = new MMAdConfig();
        // Each load adds a new inner wrapper. showAd clears the container's old children
        // beforehand.
        FrameLayout bannerContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.gravity = Gravity.CENTER;
        bannerContainer.setLayoutParams(bannerParams);
        this.container.addView(bannerContainer);

        adConfig.supportDeeplink=true;
        // The requested image and view sizes are fixed numbers and do not follow the screen width
        // w.
        adConfig.imageWidth = 640;
        adConfig.imageHeight=320;

        AdSizeUtils.setBannerSize(activity,w);

        adConfig.viewWidth=360;
        adConfig.viewHeight=54;
        AdLog.d(logTag, "loadAd viewWidth:" + adConfig.viewWidth + "," + adConfig.viewHeight);

        adConfig.setBannerContainer(bannerContainer);
        adConfig.setBannerActivity(activity);

        bannerLoader.load(adConfig, new MMAdBanner.BannerAdListener() {

            @Override
            public void onBannerAdLoaded(List<MMBannerAd> ads) {
                AdLog.d(logTag, "onBannerLoaded");
                AdStatistics.reportLoaded(IAdStatisticsCallback.AdType.AD_BANNER, adId);
                // Only the first banner in the list is shown; a null or empty list shows nothing
                // and sends nothing to the callback.
                if (ads != null && ads.size() > 0) {
                    bannerAd = ads.get(0);
                    renderBannerAd();
                }
            }

            @Override
            public void onBannerAdLoadError(MMAdError error) {
                // A load failure goes to the callback as the error's text; the container stays as
                // it is.
                if (adCallback != null)
                    adCallback.onError(error.toString());
                AdStatistics.reportError(IAdStatisticsCallback.AdType.AD_BANNER, adId);

            }
        });
    }

}
