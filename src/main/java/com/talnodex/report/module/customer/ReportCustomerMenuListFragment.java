/*
 * A slide-in menu that lists customer levels from the inherited reportSift, keeping the first
 * level first and sorting the rest by the first letter of their pinyin. Tapping a level puts it in
 * an Intent and passes it straight to the target fragment's onActivityResult with RESULT_OK, then
 * goes back. The back label and handleBack also go back, and dismissMenu pops the whole back
 * stack. A row shows a check mark when its name equals the sift's current customerlevel, and the
 * root view consumes every touch.
 */
package com.talnodex.report.module.customer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportLocationBaseFragment;
import com.talnodex.sales.R;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class: 客户级别筛选菜单
 */
public class ReportCustomerMenuListFragment extends ReportLocationBaseFragment implements View.OnClickListener, View.OnTouchListener {

    private TextView backView;
    private ListView listView;
    private PinyinHelper pinyinHelper;
    private PinyinComparator comparator;

    private ArrayList<CustomerLevel> levels;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_list_fragment_customer, container, false);

        backView = (TextView) view.findViewById(R.id.tv_back);
        listView = (ListView) view.findViewById(R.id.lv_child);

        backView.setOnClickListener(this);
        loadLevels();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The levels field is the same list the adapter was given, so click positions
                // match the displayed rows.
                CustomerLevel level = levels.get(position);
                Intent intent = new Intent();
                // The extra key is the class name string, and the level travels as an Intent
                // extra, so CustomerLevel must be a type putExtra accepts.
                intent.putExtra("ReportCustomerMenuListFragment", level);
                // A target fragment must have been set with setTargetFragment; the result is
                // delivered by a direct call, not through the activity.
                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        Activity.RESULT_OK, intent);
                goBack();
            }
        });
        return view;
    }

    // 第一项保持在首位，其余级别按拼音首字母排序
    private void loadLevels() {
        // A null or empty level list leaves the list view without an adapter.
        if(reportSift.customerlevels != null && reportSift.customerlevels.size() > 0) {
            // With exactly one level, the sift's own list is shown unchanged.
            levels = reportSift.customerlevels;
            if(levels.size() > 1) {
                pinyinHelper = PinyinHelper.getInstance();
                // A view of all levels after the first; sortLevels copies it into a new list, so
                // the sort below does not reorder the sift's list, though sortLevels does set sort
                // letters on the shared level objects.
                List<CustomerLevel> list = levels.subList(1, levels.size());
                ArrayList<CustomerLevel> cusList = sortLevels(list);
                comparator = new PinyinComparator();
                // Sorted with PinyinComparator after sortLevels has set each level's sort letters.
                Collections.sort(cusList, comparator);
                CustomerLevel firstLevel = levels.get(0);
                // From here the field holds a new list: [first, B-level, A-level] becomes [first,
                // A-level, B-level].
                levels = new ArrayList<>();
                levels.add(firstLevel);
                levels.addAll(cusList);
            }
            listView.setAdapter(new LevelMenuAdapter(levels));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onTouch returns true, so touches on the menu's blank areas are consumed and do not reach
        // views underneath.
        view.setOnTouchListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.tv_back:
                goBack();
                break;
        }
    }

    @Override
    public void setTransactionAnimation(FragmentTransaction transaction) {
        // The menu enters and leaves with the short right-side pop animators.
        transaction.setCustomAnimations(R.animator.short_menu_pop_right_in,
                R.animator.short_menu_pop_right_out);
    }

    @Override
    public void dismissMenu() {
        // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just this
        // menu.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Returns true so the caller treats the back press as handled.
     */
    public boolean handleBack() {
        goBack();
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }


    private class LevelMenuAdapter extends BaseAdapter {

        private ArrayList<CustomerLevel> levels;

        @Override
        public Object getItem(int position) {
            return getLevel(position);
        }

        public LevelMenuAdapter(ArrayList<CustomerLevel> levels) {
            this.levels = levels;
        }

        @Override
        public int getCount() {
            return levels.size();
        }

        public CustomerLevel getLevel(int position) {
            return levels.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            LevelItemHolder holder;

            if(null == convertView) {
                holder = new LevelItemHolder();
                // Uses the context field from the base fragment for inflation.
                view = View.inflate(context,
                        R.layout.report_sift_with_letter_item, null);

                holder.letterLayout = (RelativeLayout) view.findViewById(R.id.rl_letter);
                holder.letterView = (TextView) view.findViewById(R.id.tv_letter);

                holder.nameView = (TextView) view.findViewById(R.id.tv_sift_name);
                holder.checkedView = (ImageView) view.findViewById(R.id.iv_sift_selected);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (LevelItemHolder) convertView.getTag();
            }

            CustomerLevel item = levels.get(position);

            holder.nameView.setText(item.getName());
            // The match is by name string against the sift's selected level; a level whose name is
            // null would throw here.
            if(item.getName().equals(ReportCustomerMenuListFragment.this.reportSift.customerlevel)) {
                holder.checkedView.setVisibility(View.VISIBLE);
            } else {
                holder.checkedView.setVisibility(View.GONE);
            }

            return view;
        }

        class LevelItemHolder {
            RelativeLayout letterLayout;
            TextView letterView;
            TextView nameView;
            ImageView checkedView;
        }
    }

    // 按拼音首字母为每个级别设置排序字母，非字母归为 "#"
    private ArrayList<CustomerLevel> sortLevels(List<CustomerLevel> list) {
        ArrayList<CustomerLevel> customerLevels = new ArrayList<CustomerLevel>();
        if (list != null) {
            for(CustomerLevel level : list) {
                String pinyin = pinyinHelper.getPinyin(level.getName());
                if(!TextUtils.isEmpty(pinyin)) {
                    // Takes the pinyin's first character in upper case: a pinyin starting with "z"
                    // gives "Z".
                    String sortString = pinyin.substring(0,1).toUpperCase();

                    // Anything outside A-Z gets "#" and its first letter is left unchanged; a
                    // level with empty pinyin gets neither field set but is still added.
                    if(sortString.matches("[A-Z]")) {
                        level.setSortLetters(sortString.toUpperCase());
                        level.setFirstLetter(sortString.charAt(0));
                    }else{
                        level.setSortLetters("#");
                    }
                }

                customerLevels.add(level);
            }
        }

        return customerLevels;
    }

}
