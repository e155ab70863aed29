/*
 * Inflates the personal page and shows the number stored under "mobile" in the private
 * "borrowdata" preferences. The field stays blank when no number is stored.
 */
package com.sydador.leopard.leopardloan.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydador.leopard.leopardloan.R;

/**
 * 个人中心：显示登录的手机号
 */
public class PersonalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        // The number is read on every view creation, so a number saved later appears once the view
        // is rebuilt.
        String mobile = getActivity().getSharedPreferences("borrowdata", Context.MODE_PRIVATE)
                .getString("mobile", "");
        ((TextView) view.findViewById(R.id.personal_mobile)).setText(mobile);
        return view;
    }
}
