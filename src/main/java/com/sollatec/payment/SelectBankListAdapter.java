/*
 * List adapter that shows each BankEntity as a row with its name, account holder and account
 * number, and starts BankCashInActivity with that bank's details when a row is tapped. Data
 * arrives through setData, which replaces the whole list at once.
 */
package com.sollatec.payment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollatec.entity.BankEntity;

import java.util.ArrayList;
import java.util.List;

public class SelectBankListAdapter extends BaseAdapter {

	private final Context context;
	private List<BankEntity> bankList = new ArrayList<BankEntity>();

	public SelectBankListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list itself and does not notify observers, so the ListView shows the new
	 * data only after notifyDataSetChanged.
	 */
	public void setData(List<BankEntity> bankList) {
		this.bankList = bankList;
	}

	@Override
	public int getCount() {
		return bankList.size();
	}

	@Override
	public Object getItem(int position) {
		return bankList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return bankList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view that is handed back is only refilled, and its click listener
		// is set anew so it always opens the bank now at this position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.select_bank_item, parent, false);
		}
		final BankEntity bank = bankList.get(position);
		((TextView) convertView.findViewById(R.id.text_bank_name)).setText(bank.getBankName());
		((TextView) convertView.findViewById(R.id.text_account_name)).setText(bank.getAccountName());
		((TextView) convertView.findViewById(R.id.text_account_number)).setText(bank.getAccountNumber());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, BankCashInActivity.class);
				i.putExtra("idn", bank.getId());
				i.putExtra("bank_image", bank.getBankImage());
				i.putExtra("bank_name", bank.getBankName());
				i.putExtra("bank_account_name", bank.getAccountName());
				i.putExtra("bank_account_number", bank.getAccountNumber());
				context.startActivity(i);
			}
		});
		return convertView;
	}
}
