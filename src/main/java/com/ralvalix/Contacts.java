/*
 * Bridges two contact-book actions from a web page to the system Contacts app and reports the
 * results through JS callbacks. pick opens the phone-entry picker, and save opens the insert or
 * insert-or-edit screen prefilled from a JSON object. Each one registers a one-time
 * activity-result listener and then starts the activity with its own request code, 1 for pick and
 * 2 for save, so the results are told apart by that code. Both report through callback, where
 * state 0 means success, -1 means cancel and, for save, -2 means no row was found.
 * readFileSdcardFile supplies the photo bytes for save.
 */
package com.ralvalix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends StandardFeature {

	/**
	 * Wraps state, message and data into one JSON object. Any nonzero state is sent with status
	 * 404. The final false means the JS callback is not kept, so each callback id is answered
	 * once.
	 */
	private void callback(IWebview pWebview, String CallBackID, int state, String message, String data)  {
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
			retJSONObj.putOpt("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();			
		}
		JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state==0 ? JSUtil.OK : 404, false);
	}
	
	/**
	 * Reads the whole file into a byte array sized by available(). Any exception, including a
	 * missing file, is printed and yields null instead of being thrown.
	 */
	private byte[] readFileSdcardFile(String fileName){
        byte[] buffer = null;  
        try {
            FileInputStream fin = new FileInputStream(fileName);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);    
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
            buffer=null;
        }
        return buffer;     
    }
	
	/**
	 * Argument 0 is the callback id. On success the JS side gets the data1 column of the chosen
	 * row as a string, or null if the query returned no rows.
	 */
	public void pick(final IWebview pWebview, JSONArray array) {
		
		final String callBackID = array.optString(0);
		final Activity activity = pWebview.getActivity();
		final Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		
		// The listener is registered before startActivityForResult so that the result event is not
		// missed.
		final IApp _app = pWebview.obtainFrameView().obtainApp();
		_app.registerSysEventListener(new ISysEventListener(){
			@Override
			public boolean onExecute(SysEventType pEventType, Object pArgs) {
				// The event arguments arrive as an array holding the request code, the result code
				// and the returned Intent.
				Object[] _args = (Object[])pArgs;
				int requestCode = (Integer)_args[0];//请求码
				int resultCode = (Integer)_args[1];//返回码
				Intent data = (Intent)_args[2];//数据
				if(pEventType==SysEventType.onActivityResult){//获取返回值
					_app.unregisterSysEventListener(this, SysEventType.onActivityResult);//移除，否则多次弹框会多次触发
					// Request code 1 matches the value passed to startActivityForResult below, and
					// results from other requests are ignored. The listener is removed before this
					// check, so it handles at most one activity result.
					if(requestCode == 1){
						if(resultCode==Activity.RESULT_OK){
							Uri contactData = data.getData();
							@SuppressWarnings("deprecation")
							Cursor c = mApplicationContext.getContentResolver().query(contactData,null,null,null,null);
							
							String num = null;
							
							// Every row overwrites num, so the data1 of the last row is what gets
							// returned.
							while(c.moveToNext()){
								num = c.getString(c.getColumnIndex("data1"));
							}						

							c.close();
							callback(pWebview, callBackID, 0, "success", num);
							
						}else{
							callback(pWebview, callBackID, -1, "cancel", "");
						}
					}
				}
				return false;
			}
		}, ISysEventListener.SysEventType.onActivityResult);

		// Intent.setType also clears the data URI given to the constructor, so the picker is
		// chosen by this phone-entry MIME type alone.
		intent.setType("vnd.android.cursor.dir/phone_v2");
		
		activity.startActivityForResult(intent, 1);
    }
	
	/**
	 * Argument 0 is the callback id, argument 1 selects a fresh insert (true) or insert-or-edit
	 * (false), and argument 2 is the contact object. Missing keys read as empty strings, and every
	 * empty field is skipped. Fields that have a standard insert extra go into intent extras, and
	 * the rest become ContentValues rows in the "data" list. On success the JS side gets the saved
	 * contact's _ID.
	 */
	public void save(final IWebview pWebview, JSONArray array) {
		final String callBackID = array.optString(0);
		final boolean isNew = array.optBoolean(1);
		final JSONObject info = array.optJSONObject(2);
		
		final String photoFilePath = info.optString("photoFilePath");
		final String nickName = info.optString("nickName");
		final String lastName = info.optString("lastName");//姓
		final String middleName = info.optString("middleName");//中
		final String firstName = info.optString("firstName");//名
		final String remark = info.optString("remark");
		final String mobilePhoneNumber = info.optString("mobilePhoneNumber");
		final String weChatNumber = info.optString("weChatNumber");
		final String addressCountry = info.optString("addressCountry");
		final String addressState = info.optString("addressState");
		final String addressCity = info.optString("addressCity");
		final String addressStreet = info.optString("addressStreet");
		final String addressPostalCode = info.optString("addressPostalCode");
		final String organization = info.optString("organization");
		final String title = info.optString("title");
		final String workFaxNumber = info.optString("workFaxNumber");
		final String workPhoneNumber = info.optString("workPhoneNumber");
		final String hostNumber = info.optString("hostNumber");
		final String email = info.optString("email");
		final String url = info.optString("url");
		final String workAddressCountry = info.optString("workAddressCountry");
		final String workAddressState = info.optString("workAddressState");
		final String workAddressCity = info.optString("workAddressCity");
		final String workAddressStreet = info.optString("workAddressStreet");
		final String workAddressPostalCode = info.optString("workAddressPostalCode");
		final String homeFaxNumber = info.optString("homeFaxNumber");
		final String homePhoneNumber = info.optString("homePhoneNumber");
		final String homeAddressCountry = info.optString("homeAddressCountry");
		final String homeAddressState = info.optString("homeAddressState");
		final String homeAddressCity = info.optString("homeAddressCity");
		final String homeAddressStreet = info.optString("homeAddressStreet");
		final String homeAddressPostalCode = info.optString("homeAddressPostalCode");
	
		final Activity activity = pWebview.getActivity();
				
		Intent intent;
		if(isNew){
			// Each setType call replaces the previous type, so the intent leaves with raw_contact
			// as its type.
			intent = new Intent(Intent.ACTION_INSERT,Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),"contacts"));
			intent.setType("vnd.android.cursor.dir/person"); 
			intent.setType("vnd.android.cursor.dir/contact");  
			intent.setType("vnd.android.cursor.dir/raw_contact");
		}else{
			// INSERT_OR_EDIT lets the user either pick an existing contact to receive these values
			// or create a new one.
			intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType("vnd.android.cursor.item/contact");
		}
				
		// Extra data rows, each carrying its own MIMETYPE, for kinds that have no insert extra
		// here or that need a specific phone or address type.
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();

		if(photoFilePath.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
	        // If the file cannot be read, readFileSdcardFile returns null and the row carries a
	        // null photo.
	        op.put(CommonDataKinds.Photo.PHOTO, readFileSdcardFile(photoFilePath));
	        data.add(op);
		}
		
		if(nickName.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Nickname.NAME,nickName);
	        data.add(op);
		}
		
		// The parts are joined with single spaces whether or not each is empty. For example,
		// firstName "Ann", no middle name and lastName "Lee" give "Ann  Lee" with two spaces.
		if(firstName.length() > 0 || middleName.length() > 0 || lastName.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + middleName + " "+ lastName);
		}
		if(remark.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.NOTES,remark);
		}
		
		if(mobilePhoneNumber.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.PHONE,mobilePhoneNumber);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		
		if(weChatNumber.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Im.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Im.DATA,weChatNumber);
	        // Protocol -1 is CommonDataKinds.Im.PROTOCOL_CUSTOM, so the label stored in
	        // CUSTOM_PROTOCOL is the one that names this entry.
	        op.put(CommonDataKinds.Im.PROTOCOL, -1);
	        op.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, "微信");
	        data.add(op);
		}
		
		if(addressCountry.length() > 0 || addressState.length() > 0 || addressCity.length() > 0 || addressStreet.length() > 0 || addressPostalCode.length() > 0){
			// As with the name, empty parts still leave their separating spaces. This general
			// address is typed OTHER, while the work and home addresses below go in as data rows.
			intent.putExtra(ContactsContract.Intents.Insert.POSTAL, addressCountry + " " + addressState + " "+ addressCity + " "+ addressStreet + " "+ addressPostalCode);
			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
		}
		
		if(organization.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY,organization);
		}
		if(title.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,title);
		}
		if(workFaxNumber.length() > 0){
			// Work fax and work phone use the secondary and tertiary phone slots, so they sit
			// beside the mobile number, each with its own type.
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,workFaxNumber);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		}
		if(workPhoneNumber.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,workPhoneNumber);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		
		// The three phone extras are already taken, so this number is added as a phone data row
		// typed as work pager.
		if(hostNumber.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Phone.NUMBER, hostNumber);
	        op.put(CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER);
	        data.add(op);
		}
		
		if(email.length() > 0){
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL,email);		
		}
		if(url.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Website.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Website.URL,url);
	        data.add(op);
		}
		
		// The structured postal row keeps only a formatted address string, built with the same
		// space-joining as the other addresses.
		if(workAddressCountry.length() > 0 || workAddressState.length() > 0 || workAddressCity.length() > 0 || workAddressStreet.length() > 0 || workAddressPostalCode.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,workAddressCountry + " "+ workAddressState + " "+ workAddressCity + " "+ workAddressStreet + " "+ workAddressPostalCode);//data1
	        op.put(CommonDataKinds.StructuredPostal.TYPE,android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);//data2
	        data.add(op);
		}
		
		if(homeFaxNumber.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Phone.NUMBER, homeFaxNumber);
	        op.put(CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
	        data.add(op);
		}
		
		if(homePhoneNumber.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.Phone.NUMBER, homePhoneNumber);
	        op.put(CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
	        data.add(op);
		}
		
		if(homeAddressCountry.length() > 0 || homeAddressState.length() > 0 || homeAddressCity.length() > 0 || homeAddressStreet.length() > 0 || homeAddressPostalCode.length() > 0){
			ContentValues op = new ContentValues();
	        op.put(android.provider.ContactsContract.Data.MIMETYPE,CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	        op.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,homeAddressCountry + " "+ homeAddressState + " "+ homeAddressCity + " "+ homeAddressStreet + " "+ homeAddressPostalCode);//data1
	        op.put(CommonDataKinds.StructuredPostal.TYPE,android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);//data2
	        data.add(op);
		}
		
		intent.putExtra("full_mode", true);
		// "data" is the key of ContactsContract.Intents.Insert.DATA, which the Contacts app reads
		// as extra rows to add.
		intent.putParcelableArrayListExtra("data",data); 
		final IApp _app = pWebview.obtainFrameView().obtainApp();	
		_app.registerSysEventListener(new ISysEventListener(){
			@Override
			public boolean onExecute(SysEventType pEventType, Object pArgs) {
				Object[] _args = (Object[])pArgs;
				int requestCode = (Integer)_args[0];//请求码
				int resultCode = (Integer)_args[1];//返回码
				Intent data = (Intent)_args[2];//数据
				if(pEventType==SysEventType.onActivityResult){//获取返回值
					_app.unregisterSysEventListener(this, SysEventType.onActivityResult);//移除，否则多次弹框会多次触发
					// Request code 2 is the one passed to startActivityForResult at the end of
					// this method. The listener was removed just above, so only one result is
					// handled.
					if(requestCode == 2){
						if(resultCode==Activity.RESULT_OK){
							Uri contactData = data.getData();
							@SuppressWarnings("deprecation")
							Cursor c = mApplicationContext.getContentResolver().query(contactData,null,null,null,null);
							// The returned URI names the saved contact. Only its first row is
							// read, and an empty cursor is reported as state -2.
							if(c.moveToFirst()){
								String uid = c.getString(c.getColumnIndex(android.provider.ContactsContract.Contacts._ID));								
								callback(pWebview, callBackID, 0, "success", uid);
							}else{
								callback(pWebview, callBackID, -2, "error", "");
							}
							c.close();
						}else{
							callback(pWebview, callBackID, -1, "cancel", "");
						}
					}
				}
				return false;
			}
			
		}, ISysEventListener.SysEventType.onActivityResult);
		
		// The activity is started only after the listener is in place, so its result reaches the
		// handler above.
		activity.startActivityForResult(intent, 2);
	}
}
