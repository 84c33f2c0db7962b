package com.talnodex.report.module;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.activity.GrayChatActivity;
import com.talnodex.activity.VisitChartActivity;
import com.talnodex.report.ReportBaseActivity;

/**
 * Base of the filter menus of the report screens (and of the lists they open). It gives them the
 * host report screen, its filter (sift) and the ways to leave: a list opened from a menu goes back
 * to the menu, a menu is closed by its host screen. Confirming a changed filter marks the host for
 * a reload when the menu closes.
 */
public abstract class ReportLocationBaseFragment extends Fragment {

    /** Told when the user confirms a new filter. */
    public interface OnSiftChangedListener {
        void onSiftChanged();
    }

    protected Context context;
    protected ReportBaseActivity activity;
    /** The host screen's filter; reportSift is the same object. */
    protected ReportSift sift;
    protected ReportSift reportSift;
    protected OnSiftChangedListener siftListener;

    @Override
    public void onAttach(Activity host) {
        super.onAttach(host);
        context = host;
        if (host instanceof ReportBaseActivity) {
            activity = (ReportBaseActivity) host;
            sift = activity.getSift();
            reportSift = sift;
            siftListener = new OnSiftChangedListener() {
                @Override
                public void onSiftChanged() {
                    activity.markNeedRefresh();
                }
            };
        }
    }

    /** Leaves this fragment: a list goes back to the menu that opened it, a menu closes. */
    public void dismiss() {
        if (getTargetFragment() != null) {
            getFragmentManager().popBackStack();
        } else {
            closeMenu();
        }
    }

    public void goBack() {
        dismiss();
    }

    /** Has the host screen close its menu (and reload when the filter changed). */
    public void closeMenu() {
        Activity host = getActivity();
        if (host instanceof CustomVisitPieActivity) {
            ((CustomVisitPieActivity) host).dismissMenu();
        } else if (host instanceof GrayChatActivity) {
            ((GrayChatActivity) host).hideMenu();
        } else if (host instanceof VisitChartActivity) {
            ((VisitChartActivity) host).hideMenu();
        }
    }

    /*
     * Hooks the menus override under the names of their versions; by default they do nothing.
     */

    public void applyAnimations(FragmentTransaction transaction) {
    }

    public void setAnimation(FragmentTransaction transaction) {
    }

    public void setTransactionAnimation(FragmentTransaction transaction) {
    }

    public void refreshViews() {
    }

    public void onLocationUpdate() {
    }

    public void popBackStack2() {
    }

    public void dismissMenu() {
    }
}
