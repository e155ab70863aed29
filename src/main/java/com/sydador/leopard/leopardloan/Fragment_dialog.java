/*
 * Builds a popup listing loan-term items. The constructor inflates the layout, fills its ListView
 * through TermListAdapter, and hands the caller's listener to the cancel view. It then sizes the
 * window to full width and content height.
 */
package com.sydador.leopard.leopardloan;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydador.leopard.leopardloan.adapter.TermListAdapter;
import com.sydador.leopard.leopardloan.userInfo.StyleItem;

import java.util.ArrayList;

/**
 * Description 选择贷款期限的弹出窗口
 */
public class Fragment_dialog extends PopupWindow {

    public Fragment_dialog(Activity context, ArrayList<StyleItem> items, View.OnClickListener itemsOnClick) {
        super(context);
        // The null parent suits a popup that has no view hierarchy yet; the size comes from
        // setWidth and setHeight below.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.loan_term_list);
        listView.setAdapter(new TermListAdapter(context, items));
        // 取消按钮
        view.findViewById(R.id.anim_cancel).setOnClickListener(itemsOnClick);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable makes the popup take input focus, so key events such as back go to it rather
        // than the activity beneath.
        setFocusable(true);
    }
}
