/*
 * Shows saved account names in a dropdown and marks the row at the selected index with a tick.
 * Each row has a delete button that hands the position to the DeleteListener. The adapter itself
 * removes nothing from its list; it only shifts its selected index so the tick stays on the same
 * account.
 */
package com.lannoria.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 登录界面下拉框中的账号列表，每项可删除
 */
public class AccountListAdapter extends BaseAdapter {

	private List<String> list;

	/**
	 * Index of the ticked row. setSelected does not refresh the rows, so a change shows only after
	 * the next bind.
	 */
	private int selected;

	private DeleteListener listener;

	public AccountListAdapter(List<String> list) {
		this.list = list;
	}

	public void setList(List<String> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void setListener(DeleteListener listener) {
		this.listener = listener;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when accounts before a row are deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Rows are inflated once and reused through the ViewHolder tag. Every bound field is
			// set again on each call so recycled rows show current data.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_list_item, null);
			holder = new ViewHolder();
			holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
			holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_selected);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvAccount.setText(list.get(position));
		holder.ivSelected.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
		// A new listener is set on each bind so the captured position matches the row a recycled
		// view now shows.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the index shift. For example, with selected at 3,
				// deleting row 1 moves it to 2. Deleting row 3 itself leaves it at 3, which now
				// points at the account that followed.
				listener.onDelete(position);
				// 删除了选中项之前的账号，选中项前移
				if (position < selected) {
					selected--;
				}
			}
		});
		return convertView;
	}

	/**
	 * 删除账号的回调，由调用方移除账号的保存
	 */
	public interface DeleteListener {
		void onDelete(int position);
	}

	public static class ViewHolder {
		public TextView tvAccount;
		ImageView ivSelected;
		ImageView ivDelete;
	}
}
