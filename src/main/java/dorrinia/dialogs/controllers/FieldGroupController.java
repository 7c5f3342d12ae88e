/*
 * Base class for a controller that owns a subject object and an action executer and builds a
 * CompositeField for them. The refresh, update and dispose hooks do nothing here, and subclasses
 * override the ones they need.
 */
package dorrinia.dialogs.controllers;

import dorrinia.actions.ActionExecuter;
import dorrinia.dialogs.CompositeField;
import dorrinia.dialogs.IField;

public abstract class FieldGroupController<T> {
    
    protected T subject;
    
    protected ActionExecuter actionExecuter;
    public ActionExecuter getActionExecuter() {
        return this.actionExecuter;
    }
    public void setActionExecuter(ActionExecuter pActionExecuter) {
        this.actionExecuter = pActionExecuter;
    }
    public T getSubject() {
        return subject;
    }
    
    public void setSubject(T pSubject) {
        this.subject = pSubject;
    }

    /**
     * Each subclass supplies the fields it manages.
     */
    public abstract CompositeField createFields();
    
    public void refreshFields() {
    }
    

    /**
     * Returns true when this controller handled the field; the base handles none.
     */
    public boolean updateModel(IField field) {
        return false;
    }
    
    
    public void dispose()
    {
        
    }
    
    /**
     * Routes through setSubject so subclass overrides, such as the compound one, still run; it
     * returns false only when the cast throws ClassCastException.
     */
    public final boolean setObjectSubject(Object subject)
    {
        try
        {
            @SuppressWarnings("unchecked")
            T subjectCasted = (T)subject;
            setSubject(subjectCasted);
            return true;
        }
        catch(ClassCastException ex)
        {
            return false;
        }
    }
}
