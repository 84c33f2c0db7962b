/*
 * Animates the first welcome page with two springs from one SpringSystem: scaleSpring drives six
 * prop images and translateSpring drives the person image. After the first layout the springs are
 * placed at their start values and the person is made transparent. When the page becomes visible,
 * through setUserVisibleHint or onResume, an entrance is posted 1.2 s later; it fades the person
 * in and, as the fade starts, sends both springs to 0. onDestroyView detaches the listeners and
 * resets the flags so that a new view can play the entrance again.
 */
package com.talnodex.userdefined.welcome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;

/**
 * First welcome page. Props grow from nothing via a scale spring and the person rises into place
 * via a translate spring. The entrance plays once per created view, the first time the page is
 * both created and visible.
 */
@Instrumented
public class WelFragment1 extends Fragment {

    private ImageView treeImage;
    private ImageView coatImage;
    private ImageView medicineImage;
    private ImageView circleImage;
    private ImageView peopleImage;
    private ImageView iphoneImage;
    private ImageView wineImage;

    private int maxDuration = 800;
    private int bounciness = 20;

    private SpringSystem springSystem;
    private Spring scaleSpring;
    private Spring translateSpring;

    private boolean viewCreated = false;
    /**
     * Cleared on the first scheduling and set again when the view is destroyed, so the entrance
     * runs at most once per created view.
     */
    private boolean animationPending = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wel_fragment_1, container, false);

        coatImage = (ImageView) view.findViewById(R.id.iv_wel01_coat);
        treeImage = (ImageView) view.findViewById(R.id.iv_wel01_tree);
        circleImage = (ImageView) view.findViewById(R.id.iv_wel01_circle);
        iphoneImage = (ImageView) view.findViewById(R.id.iv_wel01_iphone);
        wineImage = (ImageView) view.findViewById(R.id.iv_wel01_wine);
        medicineImage = (ImageView) view.findViewById(R.id.iv_wel01_medicine);
        peopleImage = (ImageView) view.findViewById(R.id.iv_wel01_people);

        initSprings();
        bindSpringListeners();

        peopleImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                    // Removed after the first call so the start state is applied once, after the
                    // person image has a measured height for translateView to use.
                    peopleImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                resetStartState();
            }
        });
        return view;
    }

    private void initSprings() {
        springSystem = SpringSystem.create();
        scaleSpring = springSystem.createSpring();
        translateSpring = springSystem.createSpring();
        // Both springs share one configuration, so the props and the person settle at the same
        // pace.
        SpringConfig springConfig = SpringConfig.fromBouncinessAndSpeed(15, 5);
        scaleSpring.setSpringConfig(springConfig);
        translateSpring.setSpringConfig(springConfig);
    }

    private void bindSpringListeners() {
        scaleSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // scaleView maps value to 1 - value * 0.5: the start value 2 gives scale 0, a
                // value of 1 gives 0.5, and the end value 0 gives full size.
                scaleView(value, treeImage);
                scaleView(value, coatImage);
                scaleView(value, iphoneImage);
                scaleView(value, wineImage);
                scaleView(value, circleImage);
                scaleView(value, medicineImage);
            }
        });
        translateSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // translateView offsets the image by -height * value: the start value 1 places it
                // one full height above its layout position, and 0 puts it back in place.
                translateView(value, peopleImage);
            }
        });
    }

    private void resetStartState() {
        peopleImage.setAlpha(0.f);
        scaleSpring.setCurrentValue(2);
        translateSpring.setCurrentValue(1);
    }

    private void scheduleEntrance()
    {
        peopleImage.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startEntranceAnimation();
            }
        }, 1200);
    }

    protected void startEntranceAnimation()
    {
        // With a single value, the animator runs from the current alpha, which resetStartState set
        // to 0, up to 1 over 350 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(peopleImage, "alpha", 1f).setDuration(350);
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Setting the end values in onAnimationStart makes the scale and slide begin
                // together with the fade.
                scaleSpring.setEndValue(0);
                translateSpring.setEndValue(0);
            }
        });
        animator.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The flag is set only here, so a visibility hint that arrives earlier does nothing until
        // onResume checks again.
        viewCreated = true;
    }

    /**
     * This hint can arrive before the view exists, so onResume tries again. The viewCreated and
     * animationPending flags keep the entrance to a single run per created view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            maybeStartEntrance();
        }
    }

    // 仅在视图已创建且尚未播放时启动入场动画
    private void maybeStartEntrance()
    {
        if (viewCreated && animationPending)
        {
            // Cleared before scheduling, so another hint or resume during the 1200 ms delay does
            // not queue a second entrance.
            animationPending = false;
            scheduleEntrance();
        }
    }

    @Override
    public void onResume()
    {
        VdsAgent.onFragmentResume(this);
    	super.onResume();
        // Repeats the visibility check to cover a hint that arrived before the view existed.
        if (getUserVisibleHint())
        {
            maybeStartEntrance();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the listeners gone, later spring updates no longer touch the images of the
        // destroyed view; onCreateView builds new springs and listeners for the next view.
        scaleSpring.removeAllListeners();
        translateSpring.removeAllListeners();
        viewCreated = false;
        // Resetting the flag lets the next created view play its entrance.
        animationPending = true;
    }

    private void scaleView(float value, View view) {
        float scale = 1f - (value * 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void translateView(float value, View view) {
        view.setTranslationY(view.getHeight() * value * -1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        VdsAgent.onFragmentHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        VdsAgent.onFragmentPause(this);
    }
}
