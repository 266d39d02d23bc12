/*
 * Keeps one shared navigation controller: it owns the ViewManager, the subscribed mediators,
 * screen and button sizes with their listeners, and the link last saved for history. setContext
 * must be called before any view or jump call, because it creates the ViewManager those calls use
 * and resets each mediator. A jump backs up the current views, offers the JumpLink to the
 * mediators through a shared JumpState, then either lays out the new views and runs each accepting
 * mediator's post-jump step, or restores the backup and falls back to the configured default link.
 */
package com.ralnotor.reader.ui.components;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralnotor.reader.Defines;
import com.ralnotor.reader.Reader;
import com.ralnotor.reader.listeners.SizeChangeListener;
import com.ralnotor.reader.models.AnchorTableModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.RALNOTORLogger;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Central singleton of the reader. It coordinates the view manager, the
 * subscribed mediators and navigation jumps.
 */
public class Manager {

	private static Manager _manager;
	/**
	 * The Reader activity given to setContext; used for system services, its handler and reset.
	 */
	private Reader context;
	private int screenWidth;
	
	private int screenHeight;
	private String _historyName;
    private Object _storage;
    
    private ViewManager _viewManager = null;
    /**
     * Updated by every jump that passes the enable and animation checks, and replayed by reJump.
     */
    private JumpLink lastJump = null;
    
    private int buttonSize;
    private final Vector<Mediator> _mediators = new Vector<Mediator>();
    private final ArrayList<SizeChangeListener> sizeListeners = new ArrayList<SizeChangeListener>();
    
    /**
     * Last link a handled jump saved for history, or null when that jump was not to be saved.
     */
    private JumpLink storageLink;
    private Vector<AnchorTableModel.Anchor> htmlAnchors;
    /**
     * When false, every jump returns before touching views or mediators.
     */
    private boolean enableJump = true;
    
    private Manager() {
    };

    public void setContext(Reader context) {
        this.context = context;
        // The old controlled screen is cleared before its ViewManager is replaced, dropping views
        // from the previous context.
        if(_viewManager != null){
            _viewManager.getControlledScreen().clear(null);
        }
        this._viewManager = new ViewManager(context);
        int size = _mediators.size();
        // Mediators are reset in subscription order, after the new ViewManager exists.
        for (int i = 0; i < size; i++) {
            Mediator mediator = _mediators.elementAt(i);
            mediator.contextReset();
        }
        
    }

    public Reader getContext() {
        return context;
    }

    public Context getApplicationContext(){
    	return context.getApplicationContext();
    }
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized Manager getInstance() {
        if (_manager == null) {
            _manager = new Manager();
        }

        return _manager;
    }

    public void subscribeMediator(Mediator mediator) {
        _mediators.addElement(mediator);
    }



    public void setView(ViewPosition position){
        _viewManager.setView(position);
    }

    public void setModal(View view){
        _viewManager.setModal(view);
        
    }
    
    public void setHistoryName(String name){
        this._historyName = name;
    }

    public String getHistoryName(){
        return _historyName;
    }
    
    /**
     * Assigns the storage object.
     */
    public void setStorage(Object storage) {
        this._storage = storage;
    }

    public Object getStorage() {
        return _storage;
    }
    
    public void reJump(boolean dismissView) {
        JumpLink currentJump = History.getInstance().peekCurrent();
        // Copied first because the jump below overwrites the lastJump field.
        JumpLink lastJump = this.lastJump;
        
        if (currentJump != null) {
            // Replays the current history entry, then the last jump if it differs, both saved to
            // history; nothing happens when history is empty.
            jump(currentJump, true, dismissView);
		
		    if (lastJump != null && currentJump.equals(lastJump) == false) {
				jump(lastJump, true, dismissView);
		    }
        }
    }
    
    public void setLastJump(JumpLink link) {
        this.lastJump = link;
    }
    
    public void jump(JumpLink link, boolean saveInHistory) {
        jump(link, saveInHistory, true);
    }
    
    synchronized private void jump(JumpLink link, boolean saveInHistory, boolean dismissView) {
		jump(link, saveInHistory, dismissView, true);
    }
      
    public void jump(JumpLink link, boolean saveInHistory, boolean dismissView, boolean enableTransitions) {
    	synchronized(this) {
    		RALNOTORLogger.d("MNGR","JUMP: " + enableJump);
    		if(enableJump == false) return;
    		// A jump requested while the controlled screen reports an animation is dropped, not
    		// queued.
    		if(_viewManager.getControlledScreen().getAnimationStatus() == true){
    			return;
    		}
    		lastJump = link;
    		if(dismissView){
    			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(_viewManager.getControlledScreen().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    		}
    		synchronized(this){
	           // Whether there were views to back up decides below between securing and rolling
	           // back the backup list when the jump fails.
	           boolean backuped = _viewManager.backupViews();
	            
	            JumpState jumpState = new JumpState();
	            
	            Vector<Mediator> jumpedMediators  = new Vector<Mediator>();
	
	            if (link != null) {
	               
	                link.dump();
	                // process mediators
	            
	                synchronized (_mediators) {
	                    int iNum = _mediators.size();
	                    
	                    // Mediators are asked last-subscribed first. Example: with A, B, C
	                    // subscribed, C, B, A are asked; if C and A return true, jumpedMediators
	                    // is [C, A] and postLowLevelJump then runs on A and then C.
	                    for (int i = iNum - 1; i > -1; i--) {
	                        try {
	                            Mediator _mediator = _mediators.elementAt(i);
	                            boolean jumpResult = _mediator.lowLevelJump(link, jumpState);
	                                    
	                            // An exclusive state ends the loop at once, so the remaining
	                            // mediators are not asked.
	                            if (jumpState.exclusive) {
	                                // handling of the jump is solved in mediator itself
	                                _viewManager.clearSpecials();
	                                break;
	                            }
	                            
	                            if (jumpResult == true) {
	                                // remember the mediator to call post*JUMP() function afterwards
	                                jumpedMediators.addElement(_mediator);
	                            }
	                        }
	                        catch (Throwable e) {
	                            // A failing mediator is logged and skipped so the others are still
	                            // asked.
	                            RALNOTORLogger.e("JUMP","ERROR",e);
	                            e.printStackTrace();
	                        }
	                    }
	                    
	                }
	                _viewManager.unsecureBackupList();
	                // Views are laid out only when some mediator handled the jump without claiming
	                // it exclusively.
	                if (jumpState.exclusive != true && jumpState.handled == true) {
	                    if(enableTransitions){
	                    	_viewManager.enableTransitionOnce();
	                    }
	                    _viewManager.layoutViews();
	                        
	                    // A link marked no-save, or a call with saveInHistory false, stores null
	                    // instead.
	                    if (saveInHistory && !link.isNoSave()) {
	                        saveLink(link);
	                    } else {
	                        saveLink(null);
	                    }
	            
	                    for (int i = jumpedMediators.size() - 1; i > -1; i--) {
	                        try {
	                            Mediator _mediator = jumpedMediators.elementAt(i);
	                            _mediator.postLowLevelJump();
	                        }
	                        catch (Throwable e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }else{ // jump was exclusive or not handled
	                    if(!backuped){ // if there were no views in stack
	                        _viewManager.secureBackupList();
	                    }else{
	                        _viewManager.rollbackBackupViews();
	                    }
	                    if(!jumpState.exclusive){
	                    	// When no mediator handled the jump, a content error is shown and the
	                    	// default link is jumped to later through the handler, after this call
	                    	// has returned; if the failed link already has the default link's id,
	                    	// no retry is posted, so a failing default cannot loop.
	                    	Toast.makeText(context, Config.getString(Defines.LANG, "error.content"), Toast.LENGTH_LONG).show();
	                    	
	                    	final JumpLink defaultLink = Config.getDefaultLink();
	                    	
	                    	if(link.getId() != defaultLink.getId()) {
		                    	context.handler.post(new Runnable(){
									public void run() {
										Manager.getInstance().jump(defaultLink);
									}
		                    	});
	                    	}
	                    }
	                }
	                // Modals are shown after either outcome; a null link skips this and all
	                // mediator work.
	                _viewManager.showModals();
	            }
            }
        } 
    }
    
    private void saveLink(JumpLink jLink) {
        storageLink = jLink;
    }
    
    public JumpLink getLinkFromStorage() {
        return storageLink;
    }
       
    public void jump(JumpLink link) {
        jump(link, true);
    }
    
    public ViewManager getViewManager(){
        return _viewManager;
    }
    
    public void setSpecial(ViewPosition position){
        _viewManager.setSpecial(position);
    }
    
    public void setView(View view, int pos){
        setView( view, pos, 0);
    }
    
    public void setView(View view, int pos, int order){
        setView(new ViewPosition(view, pos, order));
    }
    
    public void enableAnimFromLeftOnce(){
        _viewManager.enableAnimFromLeftOnce();
    }
    /**
     * Stores the new size before notifying, so listeners can read it back through the getters.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        int size = sizeListeners.size();
        screenWidth = newWidth;
        screenHeight = newHeight;
        for (int i = 0; i < size; i++) {
            sizeListeners.get(i).sizeChanged(newWidth, newHeight);
        }
    }
    
    public int getScreenWidth(){
    	return screenWidth;
    }
    
    public int getScreenHeight(){
    	return screenHeight;
    }
    
    public void setButtonSize(int size){
    	// Listeners are told only on a change, and before the field is updated, so getButtonWidth
    	// still returns the old size during the callback.
    	if(size != buttonSize){
    		int sz = sizeListeners.size();
    		for (int i = 0; i < sz; i ++){
    			sizeListeners.get(i).buttonSizeChanged(size);
    		}
    	}
    	buttonSize = size;
    }
    public  int getButtonWidth(){
    	return buttonSize;
    }
    
    public void addSizeChangeListener(SizeChangeListener listener) {
        sizeListeners.add(listener);
    }

    public void removeSizeChangeListener(SizeChangeListener listener) {
        sizeListeners.remove(listener);
    }
 
    /**
     * Re-initializes each mediator in subscription order, then resets the Reader activity.
     */
    public void reset(){
        synchronized (_mediators) {
            int num = _mediators.size();
            for (int i = 0; i < num; i++) {
                Mediator _mediator = _mediators.elementAt(i);
                _mediator.init();
            }
        }
        context.reset();
    }

	/**
	 * Returns the live vector, so changes through it affect later jumps.
	 */
	public Vector<Mediator> getMediators() {
		return _mediators;
	}
	
	public void enableJump(boolean enable){
		enableJump = enable;
	}
	
	public boolean isJumpEnabled(){
		return enableJump;
	}
    public void showPopup(View v){
        this._viewManager.showPopup(v);
    }
    
    public void hidePopup(){
        this._viewManager.hidePopup();
    }
    
    public boolean isPopup(){
    	return this._viewManager.isPopup();
    }
    
    public void scrollCurrentHtmlViewToAnchor(final String anchor) {
    	this.getViewManager().scrollCurrentHtmlViewToAnchor(anchor);
    }
    
    public void setHtmlAnchors(Vector<AnchorTableModel.Anchor> anchors) {
    	this.htmlAnchors = anchors;
    }
    
    public Vector<AnchorTableModel.Anchor> getHtmlAnchors() {
    	return this.htmlAnchors;
    }
    
}
