/*
 * Serializable holder for the payment amounts of one visit, identified by hospital id and hic_sn.
 * The full constructor sets every field except membId and MedAllMoney. toString prints all fields.
 * toJson writes all but appScheme, membId and MedAllMoney under lower-camel keys, except the A1,
 * A4 and A6 amounts, which keep their uppercase keys.
 */
package com.talmelia.hospital.activity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPayInfo implements Serializable {

	private String membId;
	private String HospId;// 医院编号
	private String MembIdSocial;
	private String Hic_sn;
	private String MedAllMoney;
	private String InvoiceMoney;
	private String SelfMoney;
	private String ZlMoney;
	private String ZfuMoney;
	private String A1Money;
	private String A4Money;
	private String A6Money;
	private String MissMoney;
	private String CashMoney;
	private String ClinicSpecMoney;
	private String MedicalSpecMoney;
	/**
	 * Only set by the constructor and printed by toString; toJson does not write it.
	 */
	private int appScheme;

	public OtherPayInfo() {

	}

	public OtherPayInfo(String hospId, String membIdSocial, String hic_sn,
			String invoiceMoney, String selfMoney, String zlMoney,
			String zfuMoney, String a1Money, String a4Money, String a6Money,
			String missMoney, String cashMoney, String clinicSpecMoney,
			String medicalSpecMoney, int appScheme) {
		super();
		HospId = hospId;
		MembIdSocial = membIdSocial;
		Hic_sn = hic_sn;
		InvoiceMoney = invoiceMoney;
		SelfMoney = selfMoney;
		ZlMoney = zlMoney;
		ZfuMoney = zfuMoney;
		A1Money = a1Money;
		A4Money = a4Money;
		A6Money = a6Money;
		MissMoney = missMoney;
		CashMoney = cashMoney;
		ClinicSpecMoney = clinicSpecMoney;
		MedicalSpecMoney = medicalSpecMoney;
		this.appScheme = appScheme;
	}

	@Override
	public String toString() {
		return "OtherPayInfo [HospId=" + HospId + ", MembIdSocial="
				+ MembIdSocial + ", Hic_sn=" + Hic_sn + ", InvoiceMoney="
				+ InvoiceMoney + ", SelfMoney=" + SelfMoney + ", ZlMoney="
				+ ZlMoney + ", ZfuMoney=" + ZfuMoney + ", A1Money=" + A1Money
				+ ", A4Money=" + A4Money + ", A6Money=" + A6Money
				+ ", MissMoney=" + MissMoney + ", CashMoney=" + CashMoney
				+ ", ClinicSpecMoney=" + ClinicSpecMoney + ", MedicalSpecMoney="
				+ MedicalSpecMoney + ", appScheme=" + appScheme + ", membId="
				+ membId + ", medAllMoney=" + MedAllMoney + "]";
	}

	/**
	 * Android's JSONObject.put removes the key when the value is null, so null fields do not
	 * appear in the output.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("hospId", HospId);
			json.put("membIdSocial", MembIdSocial);
			json.put("hic_sn", Hic_sn);
			json.put("invoiceMoney", InvoiceMoney);
			json.put("selfMoney", SelfMoney);
			json.put("zlMoney", ZlMoney);
			json.put("zfuMoney", ZfuMoney);
			json.put("A1Money", A1Money);
			json.put("A4Money", A4Money);
			json.put("A6Money", A6Money);
			json.put("missMoney", MissMoney);
			json.put("cashMoney", CashMoney);
			json.put("clinicSpecMoney", ClinicSpecMoney);
			json.put("medicalSpecMoney",
					MedicalSpecMoney);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns compact JSON text with no indentation.
		return json.toString();
	}
}
