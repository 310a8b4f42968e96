package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Abstract hook for confirm dialogs. An implementation must be registered through setInstance
 * before getInstance is called, or SDKException is thrown.
 */
public abstract class ConfirmDialogController {
	
	/**
	 * Singleton instance
	 */
	private static ConfirmDialogController instance = null;
    
    /**
     * Obtains an instance of the confirm dialog controller.
     * 
     * @return the confirm dialog controller instance
     */
    public static ConfirmDialogController getInstance() throws SDKException {
    	if (instance == null) {
    		throw new SDKException("ConfirmDialogController is not initialized yet.");
    	}
    	return instance;
    }
    
    /**
     * Sets the confirm dialog controller instance.
     * 
     * @param instance the ConfirmDialogController instance
     */
    public static void setInstance(ConfirmDialogController instance) {
		ConfirmDialogController.instance = instance;
	}
    
    /**
     * Single-button form reporting dismissal, and a two-button form reporting confirm or cancel.
     */
    public abstract void showConfirmDialog(String title, String message, String okLabel, DismissCallback dismissCallback);
    public abstract void showConfirmDialog(String title, String message, String okLabel, String cancelLabel, ConfirmCallbacks confirmCallbacks);
    
    public interface ConfirmCallbacks {
		void onConfirm();
		void onCancel();
    }
    
    public interface DismissCallback {
        void onDismiss();
    }
}
