/*
 * Lazily created singleton shared by the scanner classes. It holds the scanned code strings, the
 * torch flag, the camera parameters saved across a pause and the BeepManager. Each putQRCode
 * writes the whole list into the "Reader.savedQrCode" preferences, and restoreFromSavedState
 * rebuilds the list from there. The filter methods read codes made of five ';'-separated fields.
 */
package com.torririo.citymap.qrcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * manager for qrcode
 *
 */
public class QrCodeManager {

    static QrCodeManager INSTANCE = null;
    /**
     * Insertion-ordered; getQRCodes hands out this list itself.
     */
    private List<String> QRCodeData;
    
    public Camera.Parameters params;
    
    public boolean isLedOn;
    
    Context context;
    public BeepManager beep;
    
    public void setBeep(BeepManager beep) {
    	this.beep = beep;
    }
    
    private QrCodeManager()
    {
    	QRCodeData = new LinkedList<String>();
    	cleardatas();
    }
    
    /**
     * Leaves the saved preferences as they are; clearFileCache clears those.
     */
    public void cleardatas() {
        
    	isLedOn = false;
    	QRCodeData.clear();
    }
    
    /**
     * clear file cache
     */
    public void clearFileCache() {
        if(context != null) {
            SharedPreferences preferences = context.getSharedPreferences("Reader.savedQrCode", Context.MODE_PRIVATE);
            
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            
            editor.commit();
        }
    }
    
    public List<String> getFilteredQRCodes(List<String> storeIDs)
    {
    	List<String> filteredQRCodes = null;
    	if (storeIDs == null || storeIDs.isEmpty())
    		filteredQRCodes = new LinkedList<String>();
    	else {
    		filteredQRCodes = new ArrayList<String>(storeIDs.size());
    		// Keeps a code only if split gives exactly five fields and the second is a wanted ID,
    		// e.g. "a;42;b;c;d" with IDs ["42"]. split drops trailing empty fields, so "a;42;;;"
    		// gives two fields and is skipped.
    		for (String code : QRCodeData)
    		{
    			if (code != null) {
	    			String[] splitedCode = code.split("\\;");
	    			if (splitedCode.length == 5) {
	    				if (storeIDs.contains(splitedCode[1]))
	    					filteredQRCodes.add(code);
	    			}
    			}
    		}
    	}
    	return filteredQRCodes;
    }
    
    public List<String> getCouponCodes()
    {
    	List<String> listCoupons = new ArrayList<String>(QRCodeData.size());
    	List<String> qrCodes = getQRCodes();
    	for(String qrCode : qrCodes)
    	{
    		if (qrCode != null) {
    			String[] splitedCode = qrCode.split("\\;");
    			if (splitedCode.length == 5) {
    				// The second field is taken as the coupon code; codes with any other field
    				// count are skipped.
    				listCoupons.add(splitedCode[1]);
    			}
    		}
    	}
    	return listCoupons;
    }
        
	public static QrCodeManager getInstance()
	{

		if(INSTANCE == null) {

			INSTANCE = new QrCodeManager();
		}
		return INSTANCE;
	}
	
	public void getPreviewFrame(byte[] datas, Camera.Size size) {
		// keep data into task and send to decode
		TaskManager.getInstance().putData(size, datas);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void putQRCode(String result) {
		QRCodeData.add(result);
		
	    // Requires setContext to have been called.
	    SharedPreferences preferences = context.getSharedPreferences("Reader.savedQrCode", Context.MODE_PRIVATE);
	    
        SharedPreferences.Editor editor = preferences.edit();
        // Stores List.toString without its brackets, e.g. ["a", "b"] prints as "[a, b]" and is
        // saved as "a, b".
        editor.putString("savedList", QRCodeData.toString().substring(1, QRCodeData.toString().length() - 1));
	    
	    editor.commit();
	}
	
	public void restoreFromSavedState() {
        cleardatas();
        
	    SharedPreferences preferences = context.getSharedPreferences("Reader.savedQrCode", Context.MODE_PRIVATE);
	    
	    String saved = preferences.getString("savedList", "");

	    // Splitting "a, b" on commas gives "a" and " b"; all whitespace is then removed, giving
	    // "a" and "b". Empty pieces, such as the one from an empty saved string, are skipped.
	    String[] savedCodes = saved.split(",");
	    
	    for(String savedCode : savedCodes) {
	    	savedCode = savedCode.replaceAll("\\s+", "");
	    	System.err.println(savedCode);
	    	if(!savedCode.equals("")) {
	    		QRCodeData.add(savedCode);
	    	}
	    }
	}
	
	/**
	 * getSize
	 */
	public int getSize() {
		return	QRCodeData.size();
	}
	
	public List<String> getQRCodes() {
		return QRCodeData;
	}
}
