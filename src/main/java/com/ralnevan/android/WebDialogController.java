package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Abstract hook for web dialogs. getInstance throws SDKException until an implementation has been
 * set through setInstance.
 */
public abstract class WebDialogController {
	
	/**
	 * Singleton instance
	 */
	private static WebDialogController instance = null;
    
    /**
     * Obtains an instance of the web dialog controller.
     * 
     * @return the web dialog controller instance
     */
    public static WebDialogController getInstance() throws SDKException {
    	if (instance == null) {
    		throw new SDKException("WebDialogController is not initialized yet.");
    	}
    	return instance;
    }
    
    /**
     * Sets the web dialog controller instance.
     * 
     * @param instance the WebDialogController instance
     */
    public static void setInstance(WebDialogController instance) {
		WebDialogController.instance = instance;
	}
    
    public abstract void handleOutgoingResponse(String url);
    public abstract void handleLaunchingResponse(String url);
    public abstract void handleTStorePurchaseResponse(String url);
    public abstract void handleInAppBillingResponse(String url);
    
    public abstract void openUrl(String url) throws SDKException;
    public abstract void show() throws SDKException;
    
    public abstract void dismiss();
    public abstract void cancelTimeout();
}
