/*
 * Stand-in for the Play Store's purchase screen: it names the product and offers only "キャンセル",
 * which (like the back key) returns RESULT_CANCELED with RESPONSE_CODE 1 (user canceled).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StorePurchaseActivity extends Activity {
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PACKAGE = "package";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new android.content.Intent().putExtra("RESPONSE_CODE", 1));
        TextView product = new TextView(this);
        product.setText(getIntent().getStringExtra(EXTRA_SKU) + " (" + getIntent().getStringExtra(EXTRA_PACKAGE) + ")");
        Button cancel = new Button(this);
        cancel.setText("キャンセル");
        cancel.setOnClickListener(v -> finish());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(product);
        layout.addView(cancel);
        setContentView(layout);
    }
}
