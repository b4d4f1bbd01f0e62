/*
 * Preference page that edits the inactivity auto-exit minutes and an immediate-mode flag, both
 * kept in the auto-exit preference store. On OK it refreshes a cached immediate-mode value, but
 * only when the flag actually changed.
 */
package com.talmetra.cityengine;

import com.talmetra.cga.CGAUtilities;

import org.corebounce.rcp.AutoExit;
import org.corebounce.ui.preferences.PositiveIntegerFieldEditor;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MiscPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public MiscPreferencePage() {
		super(GRID);
		// Both field editors read and write this store, so both keys below are kept in it.
		setPreferenceStore(AutoExit.getPreferenceStore());
		setDescription(I18N.AppName_APP_NAME_CAN_AUTOMATICALLY_EXIT_AFTER_A_GIVEN_NUMBER_OF_MINUTES_OF_INACTIVITY_BEFORE_EXITING_ALL_OPEN_FILES_WILL_BE_SAVED_ENTER_0_MINUTES_IN_ORDER_TO_DISABLE_AUTOMATIC_EXIT.value("CityEngine"));
	}

	@Override
	protected void createFieldEditors() {
		addField(new PositiveIntegerFieldEditor("autoShutdownMinutes", I18N.EXIT_AppName_APP_NAME_AFTER_MINUTES.value("CityEngine"), getFieldEditorParent()));
		addField(new BooleanFieldEditor("immediateMode", I18N.ENABLE_IMMEDIATE_MODE.value(), getFieldEditorParent()));
		// The page loads its editors only after this method returns, so this default is already in
		// place when the checkbox is filled.
		getPreferenceStore().setDefault("immediateMode", true);
	}

	@Override
	public void init(IWorkbench workbench) {
	}
	
	@Override
	public boolean performOk() {
		// Read before super.performOk stores the editors' values; comparing with the value read
		// afterwards detects a real change.
		boolean immediateMode = getPreferenceStore().getBoolean("immediateMode");
		boolean ok = super.performOk();
		if (immediateMode != getPreferenceStore().getBoolean("immediateMode")) {
			CGAUtilities.updateImmediateModeCachedValue();
		}
		return ok;
	}
}
