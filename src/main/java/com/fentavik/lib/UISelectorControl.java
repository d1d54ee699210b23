/*
 * Shows a single-choice picker for an integer setting. It uses two parallel string-array
 * resources: display labels and their matching numeric values. attach stores the ids and the
 * current value, opens the menu when one view is clicked, and shows the current label in a text
 * view. Picking an item stores the new value, passes it to the subclass through onSelectedId, and
 * then refreshes the text.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.view.View;

import com.dorsaza.radarnow.util.appcontext.App;

public abstract class UISelectorControl {
	
	private View _parentView;
	private int _titleId;
	private int _textCtrlId;
	private int _optionsId;
	private int _valuesId;
	MightyMenu.MightySingleChoiceMenu _menu;
	int _currentId;
	private Activity _activity;

	public UISelectorControl(Activity activity) {
		_activity = activity;
	}

	public void attach(View parentView, int titleId, int clickControlId, int textCtrlId, int optionsId, int valuesId, int currentId) {
		_titleId = titleId;
		_textCtrlId = textCtrlId;
		_parentView = parentView;
		_optionsId = optionsId;
		_valuesId = valuesId;
		_currentId = currentId;
		UIHelper.setOnClickListener(parentView, clickControlId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowSelector();
			}
		});
		updateUI();
	}

	protected void onShowSelector() {
		_menu = new MightyMenu.MightySingleChoiceMenu(_activity, _titleId);
		String[] options = App.context().getResources().getStringArray(_optionsId);
		String[] values = App.context().getResources().getStringArray(_valuesId);
		for (int i=0; i<options.length; ++i) {
			// Entries of values must parse as integers, or this throws NumberFormatException.
			// Index i pairs options[i] with values[i], so values needs at least as many entries as
			// options.
			final int selectedId = Integer.parseInt(values[i]);
			_menu.addItem(options[i], selectedId==_currentId, new Runnable() {
				public void run() {
					_currentId = selectedId;
					onSelectedId(selectedId);
					updateUI();
				}
			});
		}
		_menu.addCancel();
		_menu.show();
	}

	abstract public void onSelectedId(int newId);
	
	protected void updateUI() {
		// The value is found as a string in values, and the label at the same index in options is
		// shown. Example: values {"5","10"} and options {"Five","Ten"} with current 10 give index
		// 1, which shows "Ten".
		int index = GenericUtils.getIndexOfStringInArray(_valuesId, String.valueOf(_currentId));
		String str = GenericUtils.getStringFromArray(_optionsId, index);
		UIHelper.setText(_parentView, _textCtrlId, str);
	}
}
