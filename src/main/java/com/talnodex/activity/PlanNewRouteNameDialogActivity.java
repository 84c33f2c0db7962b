/*
 * Collects a route name in a small screen and saves a new route for the customer codes given in
 * the "cusCode" extra. Confirm with a non-empty name shows a toast, saves through RouteHandler
 * with a null route code and closes; cancel only closes. When no codes were passed, confirm with a
 * name does nothing.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.handler.RouteHandler;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class PlanNewRouteNameDialogActivity extends Activity implements OnClickListener {
    private EditText nameEdit;
    private TextView confirmButton;
    private TextView cancelButton;
    private View contentView;

    private List<String> cusCodes;
    private RouteHandler routeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent, so the layout becomes the whole window content.
        contentView = LayoutInflater.from(this).inflate(
                R.layout.plan_new_route_name_dialog, null);
        setContentView(contentView);

        nameEdit = (EditText) findViewById(R.id.newplanname);
        confirmButton = (TextView) findViewById(R.id.newplanconfirm);
        cancelButton = (TextView) findViewById(R.id.newplancancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Null when the extra is missing; onClick then skips saving.
        cusCodes = getIntent().getStringArrayListExtra("cusCode");
        routeManager = new RouteHandler(this);
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            // A blank name only shows a toast and leaves the screen open.
            if (TextUtils.isEmpty(nameEdit.getText())) {
                Toast.makeText(this, "线路名称不能为空", Toast.LENGTH_SHORT).show();
            } else {
                if (cusCodes != null) {
                    Toast.makeText(this, "新增线路成功", Toast.LENGTH_SHORT).show();
                    // Codes are copied into a fresh list before being handed to saveRoute, so the
                    // save receives a list separate from the one read from the intent.
                    List<String> codes = new ArrayList<String>();
                    for (int i = 0; i < cusCodes.size(); i++) {
                        codes.add(cusCodes.get(i));
                    }
                    // A null route code is passed for a new route, as the edit screen does in
                    // customer mode.
                    routeManager.saveRoute(null, nameEdit.getText().toString(),
                            codes);
                    this.finish();
                }
            }
        } else if (v == cancelButton) {
            this.finish();
        }
    }

}
