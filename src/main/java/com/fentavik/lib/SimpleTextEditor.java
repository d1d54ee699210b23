package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

/**
 * Allows quickly and easily to display a dialog prompt to edit a new text field.
 */
public class SimpleTextEditor implements DialogInterface.OnDismissListener
{
    public static final String CAPITALIZATION_NONE = "none";
    public static final String CAPITALIZATION_SENTENCE = "SENTENCE";
    public static final String CAPITALIZATION_WORDS = "words";
    public static final String CAPITALIZATION_ALL = "all";

    private String _value = "";

    private String _title = Rx.string(Rx.r().title_enter_text_id());
    private String _capitalization = CAPITALIZATION_SENTENCE;
    private boolean _isNumeric = false;
    private boolean _isAllowATM = false;
    private boolean _passwordMode = false;
    private boolean _emailMode = false;
    private String _details;

    protected boolean _isFormattingInput = false;

    protected View layout;

    protected Activity _activity;

    /**
     * Creates editor for the given activity.
     * After filling in various parameters, you can call show() to call the dialog.
     *
     * @param context The activity from which the calling of dialog is requested.
     */
    public SimpleTextEditor(Activity context)
    {
        _activity = context;
    }

    /**
     * Get the activity from which the dialog was fired.
     *
     * @return Activity from which show was called.
     */
    protected Activity activity()
    {
        return _activity;
    }

    /**
     * Get the default value that is used to initially populate the edit control.
     *
     * @return String default value for the edit control.
     * @see #getValueFromControl()
     * @see #setValue(String)
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * Get the current value that user typed, more precisely the text from the edit control.
     * This is also the text that is returned from the dialog.
     *
     * @return String value that was typed by user in the dialog.
     * @see #getValue()
     */
    public String getValueFromControl()
    {
        EditText et = (EditText) layout.findViewById(Rx.r().EditTextField_id());

        return et.getText().toString();
    }

    /**
     * Initial value you want to be proposed for edit as the content.
     *
     * @param value String default value for the edit control.
     */
    public void setValue(String value)
    {
        _value = value;
    }

    /**
     * Title of what the text represents.
     *
     * @param titleId String resource id of the title
     */
    public void setTitle(int titleId)
    {
        _title = Rx.string(titleId);
    }

    /**
     * Title of what the text represents.
     *
     * @param title String you wish to proposed as title of the dialog
     */
    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * More detailed explanation of the text in the dialog.
     * This can be large text and it will be nicely shown under the text field.
     *
     * @param details The optional text with more detailed explanation of the textfield value
     */
    public void setDetails(String details)
    {
        _details = details;
    }

    /**
     * Desired capitalization to be used for the text when user types in the field.
     *
     * @param capitalization The string representing capitalization, one of the CAPITALIZATION_ constants of this class
     */
    public void setCapitalization(String capitalization)
    {
        _capitalization = capitalization;
    }

    /**
     * Flag to show the text field prepared for entry of numbers only.
     *
     * @return boolean true if the field allows only numeric values to be entered
     */
    public boolean isNumeric()
    {
        return _isNumeric;
    }

    /**
     * Flag to set the text field prepared for entry of numbers only.
     *
     * @param isNumeric True if the field should only permit numeric info
     */
    public void setIsNumeric(boolean isNumeric)
    {
        _isNumeric = isNumeric;
    }

    /**
     * Flag to show if the edit field allows entry of ATM amounts (where right-aligned float is entered, and numeric buttons act as right shift)
     *
     * @return boolean true if the field should be permitted for entry of monetary info
     */
    public boolean isAllowATM()
    {
        return _isAllowATM && isNumeric();
    }

    /**
     * Flag to allow the editor to behave as monetary input, ie. float right-aligned with numeric types acting as right shift operation.
     *
     * @param isAllowATM True if the field should be prepared for entry of monetary information
     */
    public void setAllowATM(boolean isAllowATM)
    {
        _isAllowATM = isAllowATM;
    }

    /**
     * Flag to set the password mode on regardless of any rules.
     *
     * @param password boolean true for password mode, false for other modes
     */
    public void setPassword(boolean password)
    {
        _passwordMode = password;
    }

    /**
     * Flag to set the email mode on regardless of any rules.
     *
     * @param eMail boolean true for email mode, false for other modes
     */
    public void setEmail(boolean eMail)
    {
        _emailMode = eMail;
    }

    /**
     * Show the prepared dialog.
     */
    public void show()
    {
        ThisApp.handler().post(new Runnable()
        {
            public void run()
            {
                run2();
            }
        });
    }

    /**
     * Called from show method of SimpleTextEditor when it is time that the dialog is actually displayed.
     * This is called asynchronously.
     */
    protected void run2()
    {
        ThisApp.instance().fixKeyboardPan(activity());

        LayoutInflater factory = LayoutInflater.from(activity());

        layout = factory.inflate(Rx.r().single_field_editor_id(), null);

        final EditText editText = (EditText) layout.findViewById(Rx.r().EditTextField_id());

        editText.setText(getValue());

        if (_details != null)
        {
            UIHelper.bindView(_details, layout, Rx.r().LabelDetails_id());
        }

        int t = editText.getInputType();

        if (CAPITALIZATION_SENTENCE.equals(_capitalization))
            t |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        else if (CAPITALIZATION_WORDS.equals(_capitalization))
            t |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        else if (CAPITALIZATION_ALL.equals(_capitalization))
            t |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

        t |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        if (_passwordMode)
            t = cleanInputType(t, InputType.TYPE_TEXT_VARIATION_PASSWORD);

        if (_emailMode)
            t = cleanInputType(t, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        if (t != editText.getInputType())
            editText.setInputType(t);

        // NUMERIC VALUES USE THE PHONE KEYPAD

        if (isNumeric())
        {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        final DialogReferenceCarrier dlgCarrier = new DialogReferenceCarrier();

        final AlertDialog dlg = new AlertDialog.Builder(activity())
                .setTitle(_title)
                .setView(layout)
                .setPositiveButton(Rx.r().title_ok_id(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // READ THE VALUE BEFORE THE DIALOG IS DISMISSED

                        String newValue = editText.getText().toString();

                        MightyLog.i("[Edit text] Save field");

                        dlgCarrier._dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

                        onSaveNewValue(newValue);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(Rx.r().title_cancel_id(), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        MightyLog.i("[Edit text] Cancel");

                        onCancel();

                        dlgCarrier._dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

                        dialog.dismiss();
                    }
                })
                .create();

        dlg.setOnDismissListener(this);

        dlgCarrier._dlg = dlg;

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // SHOW THE KEYBOARD WHEN THE FIELD GETS FOCUS

                if (hasFocus)
                {
                    try
                    {
                        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        });

        // REFORMAT ATM INPUT AS THE USER TYPES

        editText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                onAfterTextChanged(editText, s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });

        // CALC BUTTON

        View edCalc = layout.findViewById(Rx.r().ButtonCalc_id());
        if (edCalc != null)
        {
            edCalc.setVisibility(isNumeric() ? View.VISIBLE : View.GONE);

            edCalc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onOpenCalcClick(v);
                }
            });
        }

        // ATM BUTTON

        ToggleButton btnATM = (ToggleButton) layout.findViewById(Rx.r().ButtonATM_id());

        if (btnATM != null && editText != null)
        {
            btnATM.setVisibility(isAllowATM() ? View.VISIBLE : View.GONE);

            // RESTORE THE LAST ATM MODE

            if (isAllowATM())
            {
                boolean isATM = ThisApp.instance().isATM();
                btnATM.setChecked(isATM);

                if (isATM)
                {
                    prepareATM(editText);
                }

                btnATM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        ThisApp.instance().setATM(isChecked);

                        if (isChecked)
                        {
                            prepareATM(editText);
                        }
                    }
                });
            }
        }

        editText.selectAll();

        try
        {
            dlg.show();
        }
        catch (Exception e)
        {
            MightyLog.i("ERROR: could not show dialog box!" + "\n" + e.toString());
        }

    }

    protected void prepareATM(EditText editText)
    {
        ATMPriceEntry pe = new ATMPriceEntry();

        String text = pe.getReady(editText.getText().toString());

        editText.setText(text);

        editText.setSelection(0, text.length());
    }

    protected void onAfterTextChanged(EditText editText, String input)
    {
        if (isATM() && !_isFormattingInput)
        {
            _isFormattingInput = true;

            try
            {
                ATMPriceEntry pe = new ATMPriceEntry();

                String newInput = pe.processInput(input);

                editText.setText(newInput);

                editText.setSelection(newInput.length());
            }
            finally
            {
                _isFormattingInput = false;
            }
        }
    }

    protected boolean isATM()
    {
        if (isAllowATM() && isNumeric())
        {
            View btnATM = layout.findViewById(Rx.r().ButtonATM_id());
            if (btnATM != null)
            {
                return ((ToggleButton) btnATM).isChecked();
            }
        }

        return false;
    }

    public void onOpenCalcClick(View v)
    {
        String[] a = {
                "com.digitalchemy.calculator.freedecimal",
                "uk.co.nickfines.RealCalcPlus",
                "uk.co.nickfines.RealCalc",
                "my.android.procalc",
                "my.android.calc",
                "com.sec.android.app.calculator",
                "com.android.calculator2",
        };

        for (String packageName : a)
        {
            try
            {
                Activity activity = activity();

                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

                if (intent != null)
                {
                    activity.startActivity(intent);

                    return;
                }
            }
            catch (Exception e)
            {

            }
        }

        Rx.r().onCalculatorNotFoundError(activity());
    }

    private int cleanInputType(int t, int bitmask)
    {
        t &= ~(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        t &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        t |= bitmask;

        return t;
    }

    public void onCancel()
    {
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    public void onSaveNewValue(String newValue)
    {
    }

    public static class DialogReferenceCarrier
    {
        public AlertDialog _dlg;
    }

}
