package com.sydador.leopard.leopardloan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.util.Util;
import com.sydador.leopard.leopardloan.R;
import com.sydador.leopard.leopardloan.fragment.LoanFragment;
import com.sydador.leopard.leopardloan.userInfo.User;

import java.util.List;

public class TopLoanListAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;// 首先通过加载布局的工具,将布局获得
	public List<User> list;// User用来定义要显示的数据类

	public TopLoanListAdapter(LoanFragment loanFragment, List<User> list) {
	}

	/**
	 * Stores the caller's list object rather than a copy, so rows appended to it show after the
	 * next notifyDataSetChanged.
	 */
	public TopLoanListAdapter(Context context, List<User> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		// 获得加载布局的工具inflater
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public String getItem(int position) {
		// Gives the User's String.valueOf text rather than the User itself.
		return String.valueOf(list.get(position));
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Swaps the list reference then redraws; the activity passes the same list each time, so in
	 * practice this only redraws.
	 */
	public void updateView(List<User> nowList){
		list = nowList ;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A null convertView means a new row must be inflated and its views looked up; otherwise
		// the cached holder is read from the tag.
		if (convertView == null) {
			// 将布局加载出来并保存在convertView中
			convertView = inflater.inflate(R.layout.item, null);
			// 获得布局中TextView控件和Button控件的id
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.textView1 = (TextView) convertView.findViewById(R.id.tv1);
			holder.textView2 = (TextView) convertView.findViewById(R.id.tv2);
			holder.textView3 = (TextView) convertView.findViewById(R.id.tv3);
			holder.imageButton = (ImageView) convertView
					.findViewById(R.id.imageButton);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = list.get(position);
		String photoImageUrl = user.getLoanIcon().toString();
		
		// 处理网络地址，有的是https开头，有的缺少http:
		String tmp = "";
		if (!"".equals(photoImageUrl)) {
			tmp = photoImageUrl.substring(0, 4);
		} else {
			tmp = "";
		}

		if (!tmp.equals("http")) {
			StringBuffer sb = new StringBuffer(photoImageUrl);
			sb.insert(0, "http://");
			photoImageUrl = sb.toString();
		}

		// The image is only requested when getView runs on the main thread, where Glide.with is
		// called; SOURCE caches the original download on disk.
		if (Util.isOnMainThread()) {
			Glide.with(inflater.getContext()).load(photoImageUrl)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(holder.imageView);
		}

		// 绑定数据
		holder.textView1.setText(list.get(position).getLoanType());
		String loanInterestRate = list.get(position).getLoanInterestRate();
		
		String tmp1 = "";
		String tmp2 = "";
		// Splits at "%": tmp1 is everything before the last "%", tmp2 everything after the first;
		// "1.2%xyz" shows as "xyz", the label, then "1.2%".
		if (!"".equals(loanInterestRate) && loanInterestRate != null) {
			tmp1 = loanInterestRate.substring(0,
					loanInterestRate.lastIndexOf("%"));
			tmp2 = loanInterestRate.substring(
					loanInterestRate.indexOf("%") + 1,
					loanInterestRate.length());
		} else {
			tmp1 = "";
			tmp2 = "";
		}

		holder.textView2.setText(tmp2 + "利率:" + tmp1 + "%");
		holder.textView3.setText("可贷: " + list.get(position).getLoanRange());
		holder.imageButton.setImageResource(R.drawable.skip_right);

		return convertView;
	}

	/**
	 * Per-row cache of child views, stored in the row's tag.
	 */
	static class ViewHolder {
		// 内部类,声明的ListView中子项布局中的控件
		ImageView imageView;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		ImageView imageButton;
	}

}
