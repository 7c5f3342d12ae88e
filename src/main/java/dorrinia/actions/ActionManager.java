/*
 * Builds SWT menu items and tool items from the Action list a subclass supplies, and runs the
 * actions when they are chosen. Every selection goes through execute, which calls run directly for
 * execution model 0 and passes any other model to the subclass's ActionExecuter. Menus are rebuilt
 * each time they are shown. Tool items are made once and refreshed from their actions' visibility
 * and toggle state after each click.
 */
package dorrinia.actions;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Shows the actions of getActions in menus and toolbars and runs them by their execution model.
 */
public abstract class ActionManager {
	public abstract List<Action> getActions();

	public abstract ActionExecuter getActionExecuter();

	private void execute(Action action) {
		// For any other model, getActionExecuter must return an executer.
		if (action.getExecutionModel() == 0)
			action.run();
		else
			getActionExecuter().executeAction(action);
	}

	/**
	 * The menu is refilled each time it is shown with the actions of the given style.
	 */
	public void addMenuListener(final Menu menu, final int style) {
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The old items are disposed so that each showing reflects the current list and
				// states.
				for (MenuItem item : menu.getItems())
					item.dispose();
				for (final Action action : getActions()) {
					if (!action.hasStyle(style))
						continue;
					// Bit 32 makes a check item whose tick shows getBooleanState.
					MenuItem item = new MenuItem(menu, action.hasStyle(32) ? SWT.CHECK : SWT.PUSH);
					item.setText(action.getLabel());
					// Any visibility other than 1, such as 3, still adds the item, but disabled.
					item.setEnabled(action.getVisibility() == 1);
					if (action.hasStyle(32))
						item.setSelection(action.getBooleanState());
					item.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent ev) {
							execute(action);
						}
					});
				}
			}
		});
	}

	public void createToolItem(final Action action, final ToolBar toolBar) {
		ToolItem item = new ToolItem(toolBar, action.hasStyle(32) ? SWT.CHECK : SWT.PUSH);
		// The action is stored on the item so that refreshToolItem can find it later.
		item.setData(action);
		if (action.getImage() != null)
			item.setImage(action.getImage());
		else
			item.setText(action.getLabel());
		item.setToolTipText(action.getLabel());
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) {
				execute(action);
				// A toggle can change the enabled state of its neighbours (AutoFit and Fit To Page).
				if (!toolBar.isDisposed())
					refreshToolBar(toolBar);
			}
		});
		// This sets the item's initial enabled and toggle state.
		refreshToolItem(item);
	}

	/**
	 * Items without an action, such as the separator holding the zoom combo, are left alone.
	 */
	public void refreshToolBar(ToolBar toolBar) {
		for (ToolItem item : toolBar.getItems())
			refreshToolItem(item);
	}

	private void refreshToolItem(ToolItem item) {
		Action action = (Action) item.getData();
		if (action == null)
			return;
		item.setEnabled(action.getVisibility() == 1);
		if (action.hasStyle(32))
			item.setSelection(action.getBooleanState());
	}

	/**
	 * Runs the first enabled action of getActions, if any.
	 */
	public void executeDefaultAction() {
		for (Action action : getActions()) {
			// The first action with visibility 1 wins. If there is none, nothing runs.
			if (action.getVisibility() == 1) {
				execute(action);
				return;
			}
		}
	}
}
