/*
 * Marks messages as read by setting readType to "Y" in one or two adapter-backed lists.
 * markReadAsync does it after the server confirms, and markRead does it at once without a network
 * call. With otherList non-null, every entry in both lists whose uniq_sn equals uniqSn is updated;
 * with otherList null, only list's entry at position is. success is one static flag that both
 * methods set and neither resets.
 */
package com.talmelia.hospital.service;

import android.os.AsyncTask;

import com.talmelia.hospital.adapter.MapListAdapter;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.JsonParser;

import java.util.List;
import java.util.Map;

/**
 * 设置已读状态
 */
public class ReadStatusHelper {

	/**
	 * Shared by all callers; no shown code sets it back to false.
	 */
	public static boolean success = false;

	/**
	 * 异步设置已读状态
	 */
	public static boolean markReadAsync(
			final String member,
			final String uniqSn,
			final int position,
			final List<Map<String, String>> list,
			final MapListAdapter mapListAdapter, 
			final List<Map<String, String>> otherList, 
			final MapListAdapter otherAdapter) {

		// The request runs in the background with both values encrypted; list changes happen in
		// onPostExecute on the main thread.
		new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return SipWebService.readMessage(encryptParam((String) params[0]),
						encryptParam((String) params[1]));
			}

			protected void onPostExecute(Object result) {
				// A null result leaves both lists and success unchanged.
				if (result != null) {
					Map<String, String> resultMap = JsonParser
							.parseCodeMsg(result.toString());
					// Only code "0" counts as success.
					if (resultMap.get("code").equals("0")) {//设置已读状态成功

						if (otherList!=null) {
						    
                            // The loop does not stop at the first match, so every entry with that
                            // uniq_sn is marked and the adapter is refreshed once per match.
                            for (int j = 0; j < list.size(); j++)
                            {
                                if (list.get(j).get("uniq_sn").equals(uniqSn))
                                {
                                    list.get(j).put("readType", "Y");
                                    mapListAdapter.setItems(list);
                                    mapListAdapter.notifyDataSetChanged();
                                }
                            }
                            for (int j = 0; j < otherList.size(); j++)
                            {
                                if (otherList.get(j).get("uniq_sn").equals(uniqSn))
                                {
                                    otherList.get(j).put("readType", "Y");
                                    otherAdapter.setItems(otherList);
                                    otherAdapter.notifyDataSetChanged();
                                }
                            }
                            success=true;
                        }else {
                             // position must be a valid index into list.
                             list.get(position).put("readType", "Y");
                             mapListAdapter.setItems(list);
                             mapListAdapter.notifyDataSetChanged();
                             
                             success=true;
                        }//end else
						
					}

				}
				
			}
		}.execute(member, uniqSn);
		// Returns true at once, before the request finishes; the outcome shows only in the lists
		// and in success.
		return true;
	}
	
	private static String encryptParam(String param){
		return CryptoUtil.encryptString(param, false);
	}
	
	
	/**
	 * 选择要更改详细信息的已读状态
	 */
	public static boolean markRead(String member,
			final String uniqSn,
			int position,
			final List<Map<String, String>> list,
			final MapListAdapter mapListAdapter, 
			final List<Map<String, String>> otherList, 
			final MapListAdapter otherAdapter) {

		
		if (otherList!=null) {
				
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).get("uniq_sn").equals(uniqSn)) {
					list.get(j).put("readType", "Y");
					mapListAdapter.setItems(list);
					mapListAdapter.notifyDataSetChanged();
				}
			}

			for (int j = 0; j < otherList.size(); j++) {
				if (otherList.get(j).get("uniq_sn").equals(uniqSn)) {
					otherList.get(j).put("readType", "Y");
					otherAdapter.setItems(otherList);
					otherAdapter.notifyDataSetChanged();
				}
				// Runs on every pass, so success becomes true whenever otherList has any entries,
				// matching or not; an empty otherList leaves it as it was.
				success=true;
			}
		}else {
			
				list.get(position).put("readType", "Y");
			    mapListAdapter.setItems(list);
			    mapListAdapter.notifyDataSetChanged();
			    
			    success=true;
		}
			
		
		// May report true from an earlier call even if nothing was changed now.
		return success;
	}
	
	
}
