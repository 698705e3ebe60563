/*
 * Mutable holder for one bank account that members deposit into: an id, a display name, a logo
 * reference, the account holder and the account number, with no checks on any of them.
 */
package com.sollatec.entity;

public class BankEntity {

	/**
	 * Used as the list item id, and sent on as the idn extra when the bank's row is tapped.
	 */
	private int id;
	private String bankName;
	private String bankImage;
	private String accountName;
	private String accountNumber;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankImage() {
		return bankImage;
	}

	public void setBankImage(String bankImage) {
		this.bankImage = bankImage;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
}
