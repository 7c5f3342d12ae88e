/*
 * Spreads every controller call across a list of sub-controllers and then runs the same call on
 * the parent itself. Sub-controllers are declared once with declareSubController and then get
 * their subject, action executer and refresh in declaration order, always before the parent does.
 * Only sub-controllers declared before a setSubject or setActionExecuter call receive that value,
 * so declare them first. Field updates stop at the first sub-controller that claims the field.
 */
package dorrinia.dialogs.controllers;

import dorrinia.actions.ActionExecuter;
import dorrinia.dialogs.IField;

import java.util.ArrayList;
import java.util.List;

public abstract class CompoundFieldGroupController<T>  extends FieldGroupController<T> {
	private List<FieldGroupController<?>> subControllers = new ArrayList<FieldGroupController<?>>();

    /**
     * Returns its argument with its own type, so a subclass can declare and keep a typed reference
     * in one step.
     */
    public <U extends FieldGroupController<?>> U declareSubController(U c)
    {
    	this.subControllers.add(c);
        return c;
    }
    
    public FieldGroupController<?> getSubController(int pos)
    {
        // Position follows declaration order, starting at 0.
        return this.subControllers.get(pos);
    }

    @Override
    public void refreshFields()
    {
        for (FieldGroupController<?> ctrl : this.subControllers)
            ctrl.refreshFields();
        super.refreshFields();
    }

    @Override
    public boolean updateModel(IField field)
    {
        // The first sub-controller returning true ends the loop, so later ones and the parent
        // never see that field.
        for (FieldGroupController<?> subController : this.subControllers)
            if (subController.updateModel(field))
                return true;
        return super.updateModel(field);
    }
    @Override
    public void setSubject(T pSubject)
    {
        // The same subject object goes to every sub-controller through the untyped setter, and the
        // boolean it returns is not checked.
        for (FieldGroupController<?> subController : this.subControllers)
            subController.setObjectSubject(pSubject);
        super.setSubject(pSubject);
    }

    @Override
    public void setActionExecuter(ActionExecuter pActionExecuter) {
        for (FieldGroupController<?> subController : this.subControllers)
            subController.setActionExecuter(pActionExecuter);
        super.setActionExecuter(pActionExecuter);
    }

}
