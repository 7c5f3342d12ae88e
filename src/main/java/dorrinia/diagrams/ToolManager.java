/*
 * Builds two SWT toolbars inside a cool bar for a diagram editor: one whose buttons come from the
 * primary selection's actions, or the diagram's actions when nothing is selected, and one for
 * zooming that holds buttons plus an editable combo of preset zoom levels. The selection toolbar
 * is created once by createSelectionDependentToolbar and then rebuilt in place by
 * refreshSelectionDependentToolBar, which does nothing until creation has happened. The zoom combo
 * sends picked or typed text to diagramController.modifyZoom, and updateZoomToolbar writes the
 * controller's current zoom back into it. getCompatibleSecondarySelectionsActions collects the
 * actions of the other selected elements that share an id with a given action.
 */
package dorrinia.diagrams;

import dorrinia.actions.Action;
import dorrinia.actions.ActionExecuter;
import dorrinia.actions.ActionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ToolManager extends ActionManager {
	protected DiagramController diagramController;

	protected CoolItem selectedElementCoolItem;

	protected ToolBar selectedElementToolBar;

	protected ToolBar zoomToolBar;

	protected Combo zoomCombo;

	public ToolManager(DiagramController diagramController) {
		this.diagramController = diagramController;
	}

	public List<Action> getActions() {
		Element primarySelection = diagramController.getPrimarySelection();
		// The primary selection wins; only when nothing is primarily selected do the diagram's own
		// actions fill the toolbar.
		if (primarySelection != null) return primarySelection.getActions(diagramController);
		return diagramController.getDiagram().getActions(diagramController);
	}

	public ActionExecuter getActionExecuter() {
		return diagramController.getActionExecuter();
	}

	public List<Action> getCompatibleSecondarySelectionsActions(Action referenceAction) {
		List<Action> actions = new ArrayList<Action>();
		for (Element selectedElement : diagramController.getSelectedElements()) {
			// The primary selection is skipped by reference, so its actions are never in the
			// result; each other selected element adds every action that matches.
			if (selectedElement != diagramController.getPrimarySelection()) {
				for (Action action : selectedElement.getActions(diagramController)) {
					if (isCompatible(action, referenceAction)) actions.add(action);
				}
			}
		}
		return actions;
	}

	protected boolean isCompatible(Action action, Action referenceAction) {
		// Compatibility is plain id equality, so an action with a null id throws here.
		return action.getId().equals(referenceAction.getId());
	}

	public void createSelectionDependentToolbar(CoolBar coolBar, int orientation) {
		selectedElementToolBar = new ToolBar(coolBar, SWT.FLAT | orientation);

		// Items are added before pack so the packed size, and with it the cool item's preferred
		// size, covers all the buttons.
		createSelectionDependentToolbarItems();

		selectedElementToolBar.pack();
		Point size = selectedElementToolBar.getSize();
		selectedElementCoolItem = new CoolItem(coolBar, SWT.NULL);
		selectedElementCoolItem.setControl(selectedElementToolBar);
		Point preferred = selectedElementCoolItem.computeSize(size.x, size.y);
		selectedElementCoolItem.setPreferredSize(preferred);
	}

	protected void refreshSelectionDependentToolBar() {
		if (selectedElementToolBar != null) {
			// Redraw is off while every old item is disposed and new ones are made from the
			// current selection, so the toolbar is not repainted half-built.
			selectedElementToolBar.setRedraw(false);
			ToolItem[] toolItems = selectedElementToolBar.getItems();
			for (int i = 0; i < toolItems.length; i++) {
				ToolItem toolItem = toolItems[i];
				toolItem.dispose();
			}
			createSelectionDependentToolbarItems();
			selectedElementToolBar.pack();
			selectedElementToolBar.setRedraw(true);
			selectedElementToolBar.update();
		}
	}

	protected void createSelectionDependentToolbarItems() {
		for (Action action : getActions()) {
			// Only actions carrying style 4 get a button; the rest are left out of this toolbar.
			if (action.hasStyle(4)) createToolItem(action, selectedElementToolBar);
		}
	}

	public void refreshSelectionDependentToolBars() {
		refreshSelectionDependentToolBar();
	}

	public void createZoomToolbar(CoolBar coolBar, List<Action> actions, int orientation) {
		List<Action> buttonActions = new ArrayList<Action>();
		List<Action> comboActions = new ArrayList<Action>();
		for (Action action : actions) {
			// The two checks are independent, so an action with both styles goes into both lists.
			if (action.hasStyle(4)) buttonActions.add(action);
			if (action.hasStyle(3)) comboActions.add(action);
		}
		createZoomToolbar(coolBar, buttonActions, comboActions, orientation);
	}

	public void createZoomToolbar(CoolBar coolBar, List<Action> buttonActions, List<Action> comboActions, int orientation) {
		createZoomToolbar(coolBar, buttonActions, comboActions, true, orientation);
	}

	public void createZoomToolbar(CoolBar coolBar, List<Action> buttonActions, List<Action> comboActions, boolean createZoomCombo,
			int orientation) {
		zoomToolBar = new ToolBar(coolBar, SWT.FLAT | orientation);
		for (Action action : buttonActions) {
			// Button actions are filtered by style 4 again, since callers of this overload may
			// pass unfiltered lists.
			if (action.hasStyle(4)) createToolItem(action, zoomToolBar);
		}
		if (createZoomCombo) createZoomingCombo(zoomToolBar, comboActions);
		zoomToolBar.pack();
		Point size = zoomToolBar.getSize();
		CoolItem coolItem = new CoolItem(coolBar, SWT.NULL);
		coolItem.setControl(zoomToolBar);
		coolItem.setPreferredSize(coolItem.computeSize(size.x, size.y));
	}

	/**
	 * Order matters: the first ten combo entries are these values in this order, so combo index 5
	 * is the 1.0 preset selected at startup.
	 */
	protected float[] presetZooms = { 8, 4, 2, 1.5f, 1.25f, 1.0f, 0.5f, 0.25f, 0.125f, 0.0833f };

	protected void createZoomingCombo(ToolBar toolBar, final List<Action> actions) {
		// A separator tool item hosts the combo; its width is set to the packed combo width below
		// so the combo fits.
		final ToolItem sep = new ToolItem(toolBar, SWT.SEPARATOR);

		zoomCombo = new Combo(toolBar, SWT.FLAT);
		for (int i = 0; i < presetZooms.length; i++) {
			zoomCombo.add(diagramController.zoomToString(presetZooms[i]));
		}
		final List<Action> comboActions = new ArrayList<Action>();
		for (Action action : actions) {
			if (action.hasStyle(3)) {
				comboActions.add(action);
				// Action labels come after all presets, so their combo index is the action's list
				// index plus presetZooms.length.
				zoomCombo.add(action.getLabel());
			}
		}
		zoomCombo.select(5);
		zoomCombo.pack();
		sep.setWidth(zoomCombo.getSize().x);
		sep.setControl(zoomCombo);
		zoomCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				// A preset index sends the shown text to modifyZoom; a higher index is shifted
				// down, e.g. index 11 minus 10 presets gives the second combo action, which is
				// then executed.
				int index = zoomCombo.getSelectionIndex();
				if (index >= 0 && index < presetZooms.length) {
					String zoomItem = zoomCombo.getItem(index);
					diagramController.modifyZoom(zoomItem);
					return;
				}
				index -= presetZooms.length;
				if (index >= 0 && index <= comboActions.size()) {
					getActionExecuter().executeAction(comboActions.get(index));
					return;
				}
			}
		});
		zoomCombo.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Pressing Enter applies whatever text the user typed, not just a listed preset.
				if (e.character == SWT.CR) diagramController.modifyZoom(zoomCombo.getText());
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		zoomCombo.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				// Leaving the combo also applies its text, so an edit takes effect without Enter.
				diagramController.modifyZoom(zoomCombo.getText());
			}
		});

	}

	public void updateZoomToolbar() {
		// Zooming Toolbar
		if (zoomToolBar != null && !zoomToolBar.isDisposed()) {
			refreshToolBar(zoomToolBar);
		}
		if (zoomCombo != null && !zoomCombo.isDisposed()) {
			String newZoomString = diagramController.zoomToString(diagramController.getZoom());
			// The text is replaced only when the formatted current zoom differs from what is
			// shown.
			if (!newZoomString.equals(zoomCombo.getText())) {
				zoomCombo.setText(newZoomString);
			}
		}
	}

}
