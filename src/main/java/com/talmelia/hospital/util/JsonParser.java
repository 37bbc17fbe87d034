/*
 * Turns JSON response text into string maps. Most parse methods read a top-level "list" array and
 * copy the requested field names from its elements, either from every element or from the first
 * only. parseCodeMsg and parseResult read the top-level code and msg. Every method catches
 * JSONException, prints it and returns what it had built so far, so malformed JSON gives an empty
 * or partial result. parseResult alone returns null, when its flag is not TRUE.
 */
package com.talmelia.hospital.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class JsonParser {

	private static Gson gson = null;


    /**
     * A field missing from any element makes getString throw, so the result holds only the
     * elements completed before that one.
     */
    public static  List<Map<String,String>> parseList(String[] fields,String json){
        List<Map<String,String>> listReturn =new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i=0;i<jsonArray.length();i++){
                Map<String,String> item = new HashMap<>();
                for (int j=0;j<fields.length;j++){
                    item.put(fields[j],jsonArray.getJSONObject(i).getString(fields[j]));
                }
                listReturn.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listReturn;
    }


    /**
     * Reads only the first element of list and expands the array nested inside it. An empty list
     * makes getJSONObject(0) throw and gives an empty result.
     */
    public static  List<Map<String,String>> parseNestedList(String[] fields,String json){
        List<Map<String,String>> listReturn =new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject nestedObject = jsonObject.getJSONArray("list").getJSONObject(0);
            JSONArray nestedArray =nestedObject.getJSONArray("");

            for (int i=0;i<nestedArray.length();i++){
                Map<String,String> item = new HashMap<>();
                for (int j=0;j<fields.length;j++){
                    item.put(fields[j],nestedArray.getJSONObject(i).getString(fields[j]));
                }
                listReturn.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listReturn;
    }

    /**
     * optString lets a missing field map to a default instead of aborting, so every requested
     * field is present as a key whenever list has a first element.
     */
    public static Map<String,String> parseFirst(String[] fields,String json){
        Map<String,String> mapReturn =new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int j=0;j<fields.length;j++) {
                mapReturn.put(fields[j], jsonArray.getJSONObject(0).optString(fields[j]));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mapReturn;
    }

    /**
     * When the first element has a sign key, every field is read strictly. Otherwise a requested
     * sign field is filled with an empty string and the others are still read strictly, so sign is
     * the only field allowed to be absent.
     */
    public static Map<String,String> parseWithSign(String[] fields,String json){
        Map<String,String> mapReturn =new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");

            for (int j=0;j<fields.length;j++) {
                if (jsonArray.getJSONObject(0).has("sign")) {
                    mapReturn.put(fields[j], jsonArray.getJSONObject(0).getString(fields[j]));
                } else if(fields[j].equals("sign")) {
                    mapReturn.put(fields[j], "");
                }else{
                    mapReturn.put(fields[j], jsonArray.getJSONObject(0).getString(fields[j]));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mapReturn;
    }

    /**
     * A missing code leaves the map empty, and a missing msg leaves only code in it.
     */
    public static Map<String,String> parseCodeMsg(String json){
        Map<String,String> mapReturn =new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            mapReturn.put("code",jsonObject.getString("code"));
            mapReturn.put("msg",jsonObject.getString("msg"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mapReturn;
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, so the map is null unless flag is TRUE.
     */
    public static Map<String,String> parseResult(String json,Boolean flag){
        Map<String,String> mapReturn =null;
        if(Boolean.TRUE.equals(flag)) {
            mapReturn = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(json);
                mapReturn.put("code", jsonObject.getString("code"));
                mapReturn.put("msg", jsonObject.getString("msg"));
                mapReturn.put("list", jsonObject.getString("list"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mapReturn;
    }

    /**
     * Elements lacking the key tested here get every field except the last name in fields, so the
     * optional field has to come last.
     */
    public static  List<Map<String,String>> parseListOptional(String[] fields,String json){
        List<Map<String,String>> listReturn =new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i=0;i<jsonArray.length();i++){
                Map<String,String> item = new HashMap<>();
                if(jsonArray.getJSONObject(i).has("")) {
                    for (int j = 0; j < fields.length; j++) {

                        item.put(fields[j], jsonArray.getJSONObject(i).getString(fields[j]));

                    }
                }else{
                    for (int j=0;j<fields.length-1;j++){
                        item.put(fields[j],jsonArray.getJSONObject(i).getString(fields[j]));
                    }

                }
                listReturn.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listReturn;
    }

    /**
     * The enums below are lists of field names. The shown code gives their constants no values or
     * behaviour beyond the names.
     */
    public enum RegisterFields{
        membIdSocial,
        membName,
        membPhoneNO,
        headImg,
        smsState,
        membId,
        password
    }

    public enum MemberFields{
        membId,
        membIdSocial,
        fingerState,
        termUnique,
        cookieCode,
        aes_key,
        aes_iv
    }

    public enum InvoiceFields{
        membIdSocial,
        membName,
        hospName,
        applyDate,
        invoiceMoney,
        selfMoney,
        zlMoney,
        zfuMoney,
        A1Money,
        A4Money,
        A6Money,
        missMoney,
        cashMoney
    }

    public enum SettlementFields{
        hic_sn,
        hospName,
        defrayDate,
        totalMoney
    }

    public enum DefrayFields{
        hospName,
        defrayDate,
        medTotalType,
        medTotalPrice
    }

    public enum UserInfoFields{
        membName,
        headImg,
        sign,
        level,
        points,
        days
    }

    public enum MedicineFields{
        mName,
        mPrice,
        mSpec,
        amount
    }
}
