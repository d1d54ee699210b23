/*
 * Collects menu items as titles with parallel commands and analytics ids and shows them in an
 * AlertDialog built on the app handler. show() posts internalShow, which handles an empty menu,
 * can run a lone item directly and adds optional positive and negative buttons. It also tells an
 * activity that implements OnShowMenuListener when the menu is shown and when it is dismissed.
 * Subclasses change only how items are placed, through setItems: the multiple choice menu adds
 * checkboxes, tracks each item's state and object, and reports the final and changed sets from its
 * positive button, while the single choice menu marks one current item.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MightyMenu {
    /**
     * Index i of _menuItems, _commands and _analytics describes the same item; addItem appends to
     * all three together.
     */
    protected ArrayList<String> _menuItems = new ArrayList<String>();
    protected ArrayList<Runnable> _commands = new ArrayList<Runnable>();
    protected ArrayList<Integer> _analytics = new ArrayList<Integer>();
    private String _title;
    private String _positiveButtonTitle = null;
    private Runnable _positiveButtonAction = null;
    private String _negativeButtonTitle = null;
    private Runnable _negativeButtonAction = null;
    protected Activity _activity;
    private boolean _isExecuteIfHasOnlyOneOption = false;
    private String _titleOfMenuForAnalytics;

    @Deprecated
    public MightyMenu(Activity activity, String title) {
        this._activity = activity;
        this._title = title;
    }

    public MightyMenu(Activity activity, String title, String titleOfMenuForAnalytics) {
        this._activity = activity;
        this._title = title;
        this._titleOfMenuForAnalytics = titleOfMenuForAnalytics;
    }

    public MightyMenu(Activity activity, int resTitle) {
        this(activity, activity.getString(resTitle), activity.getString(resTitle));
    }

    public Activity activity() {
        return _activity;
    }

    public int size() {
        return _menuItems.size();
    }

    public Runnable getRunnableAt(int index) {
        return _commands.get(index);
    }

    /**
     * A null title adds nothing and returns -1; otherwise the new item's index is returned, and a
     * null action is allowed, so the item does nothing when clicked.
     */
    public int addItem(String title, int analytics, Runnable action) {
        if (title == null) {
            return -1;
        }
        _menuItems.add(title);
        _commands.add(action);
        _analytics.add(analytics);
        return size() - 1;
    }

    public void addItem(int title, Runnable action) {
        // The resource id doubles as the analytics value.
        addItem(getString(title), title, action);
    }

    /**
     * Only one positive button exists, so a later call replaces the earlier one; having one also
     * keeps the dialog open when an item is clicked.
     */
    protected void addPositiveButton(String title, Runnable action) {
        _positiveButtonTitle = title;
        _positiveButtonAction = action;
    }

    // -------------------------------------------------------------------------------------------
    // Negative

    public void addNegativeButton(String title, Runnable action) {
        _negativeButtonTitle = title;
        _negativeButtonAction = action;
    }

    public void addCancel() {
        // With a null action the button only closes the menu.
        addNegativeButton(Rx.r().title_cancel(), null);
    }

    public void addClose() {
        addNegativeButton(Rx.r().title_close(), null);
    }


    public void onBeforeShow() {
        MightyLog.i("UI Show menu: " + _title);
        if (activity() instanceof OnShowMenuListener) {
            ((OnShowMenuListener)activity()).onShowMenu(this);
        }
    }

    public void onDismissed() {
        MightyLog.i("UI Dismiss menu: " + _title);
        if (activity() instanceof OnShowMenuListener) {
            ((OnShowMenuListener)activity()).onDismissMenu(this);
        }
    }
    public void show() {
        show(0);
    }

    public void show(final int msgIfEmpty) {
        // The dialog is built when the handler runs the post, so items added after show() but
        // before then still appear.
        ThisApp.handler().post(new Runnable() {
            public void run() {
                internalShow(msgIfEmpty);
            }
        });
    }

    private void internalShow(int msgIfEmpty) {
        if (size() <= 0) {
            // Zero means no message, and the empty menu is then skipped without any notice.
            if (msgIfEmpty > 0) {
                UIHelper.showMessage(activity(),
                    Rx.string(msgIfEmpty),
                    Rx.about().appName(),
                    null);
            }
            return;
        }
        // If only one visible option
        if (_isExecuteIfHasOnlyOneOption && size() == 1) {
            if (size() == 1) {
                Runnable runnable = getRunnableAt(0);
                if (runnable != null) {
                    runnable.run();
                    return;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(_title);
        setItems(builder, _menuItems.toArray(new CharSequence[] {}), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes outside the commands list and null commands are skipped, so such a click
                // only affects whether the dialog closes.
                if (which >= 0 && which < _commands.size()) {
                    Runnable command = _commands.get(which);
                    if (command != null) {
                        command.run();
                    }
                }

                // Dismiss only if no positive button
                if (!hasPositiveButton()) {
                    dialog.dismiss();
                }
            }
        });

        // Buttons
        if (hasPositiveButton()) {
            builder.setPositiveButton(_positiveButtonTitle, new MightyMenuButtonClickListener(_positiveButtonAction));
        }
        if (hasNegativeButton()) {
            builder.setNegativeButton(_negativeButtonTitle, new MightyMenuButtonClickListener(_negativeButtonAction));
        }

        onBeforeShow();
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
        if (!activity().isFinishing()) {
            dialog.show();
        }
    }

    class MightyMenuButtonClickListener implements DialogInterface.OnClickListener {
        private Runnable _action;

        public MightyMenuButtonClickListener(Runnable action) {
            _action = action;
        }

        /**
         * Runs the button's action first, then closes the dialog and reports the dismissal.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (_action != null) {
                _action.run();
            }
            dialog.dismiss();
            onDismissed();
        }
    }

    protected boolean hasPositiveButton() {
        return _positiveButtonTitle != null;
    }

    protected boolean hasNegativeButton() {
        return _negativeButtonTitle != null;
    }

    /**
     * Hook that subclasses override to place items as checkboxes or radio buttons; this one uses a
     * plain list.
     */
    protected void setItems(AlertDialog.Builder builder, CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
    }


    // -------------------------------------------------------------------------------------------
    public void setExecuteIfHasOnlyOneOption(boolean isExecuteIfHasOnlyOneOption) {
        _isExecuteIfHasOnlyOneOption = isExecuteIfHasOnlyOneOption;
    }

    protected String getString(int res) {
        return _activity.getString(res);
    }



    // -------------------------------------------------------------------------------------------
    // Multiple choice

    public static class MultipleSelectRunnable<T>  {
        /**
         * Filled only with items whose checked state differs from the state they were added with;
         * both lists are cleared before each positive click, so a reused runnable does not keep
         * old entries.
         */
        protected List<T> newSelected = new ArrayList<T>();
        protected List<T> newUnselected = new ArrayList<T>();

        public void run(List<T> selected, List<T> unselected) {}
    }

    /**
     * _isSelected and _objects run parallel to the base lists. Every addItem overload that adds an
     * item appends to both to keep indexes aligned.
     */
    public static class MightyMultipleChoiceMenu<T> extends MightyMenu {
        private ArrayList<Boolean> _isSelected = new ArrayList<Boolean>();
        private ArrayList<T> _objects = new ArrayList<T>();
        /**
         * Objects that were added as selected, compared by equals and hashCode; null objects are
         * never stored.
         */
        private Set<T> _wasSelected = new HashSet<T>();

        public MightyMultipleChoiceMenu(Activity activity, int resTitle) {
            super(activity, resTitle);
        }

        public MightyMultipleChoiceMenu(Activity activity, String title) {
            super(activity, title);
        }

        public int addItem(String title, int analytics, Runnable action) {
            // The base addItem(int, Runnable) also reaches this override, so items added without
            // an object get a null object and start unchecked, which keeps the parallel lists the
            // same length.
            int result = super.addItem(title, analytics, action);
            if (result >= 0) {
                _isSelected.add(false);
                _objects.add(null);
            }
            return result;

        }

        public void addItem(String title, T object, boolean selected, Runnable action) {
            // Object items get analytics id 0.
            if (super.addItem(title, 0, action) < 0) {
                return;
            }
            _isSelected.add(selected);
            _objects.add(object);
            if (selected && object != null) {
                _wasSelected.add(object);
            }

        }



        public void addPositiveButton(int resTitle, final MultipleSelectRunnable<T> action) {
            addPositiveButton(getString(resTitle), action);
        }

        public void addPositiveButton(String title, final MultipleSelectRunnable<T> action) {
            // The sets are computed from the current checkbox states when the button is clicked;
            // for example, A added as selected and B not, with the user unchecking A and checking
            // B, gives selected [B], unselected [A], newSelected [B] and newUnselected [A].
            addPositiveButton(title, new Runnable() {
                public void run() {
                    action.newSelected.clear();
                    action.newUnselected.clear();
                    List<T> selected = new ArrayList<T>();
                    List<T> unselected = new ArrayList<T>();
                    for (int i = 0; i < _objects.size(); i++) {
                        T o = _objects.get(i);
                        boolean newIsSelected = _isSelected.get(i);
                        // All selected - checkboxes
                        List<T> list = newIsSelected ? selected : unselected;
                        list.add(o);

                        // Membership is looked up by object, so equal objects on two items share
                        // one initial state.
                        boolean oldIsSelected = _wasSelected.contains(o);
                        if (oldIsSelected != newIsSelected) {
                            List<T> list2 = newIsSelected ? action.newSelected : action.newUnselected;
                            list2.add(o);
                        }
                    }
                    action.run(selected, unselected);
                }
            });
        }

        protected void setItems(AlertDialog.Builder builder, CharSequence[] items, final DialogInterface.OnClickListener listener) {
            int size = items.length;
            // Initial check states come from _isSelected, which has one entry per item because
            // every add goes through this class's overrides.
            boolean[] boolItems = new boolean[size];
            for (int i = 0; i < size; i++) {
                boolItems[i] = _isSelected.get(i);
            }
            builder.setMultiChoiceItems(items, boolItems, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The item's command runs through the base listener before the new checked
                    // state is recorded.
                    listener.onClick(dialog, which);
                    _isSelected.set(which, isChecked);
                }
            });
        }
    }

    // Single choice
    public static class MightySingleChoiceMenu extends MightyMenu {
        /**
         * -1 leaves no item checked when the dialog opens.
         */
        private int _currentIndex = -1;

        public MightySingleChoiceMenu(Activity activity, int resTitle) {
            super(activity, resTitle);
        }

        public MightySingleChoiceMenu(Activity activity, String title) {
            super(activity, title);
        }

        public int addItem(int resTitle, boolean isCurrent, Runnable action) {
            return addItem(Rx.string(resTitle), isCurrent, action);
        }

        public int addItem(String title, boolean isCurrent, Runnable action) {
            // When several items are added as current, the last one wins.
            int result = addItem(title, 0, action);
            if (isCurrent && result >= 0) {
                _currentIndex = result;
            }
            return result;
        }

        public int currentIndex() {
            return _currentIndex;
        }

        public void setCurrentIndex(int index) {
            _currentIndex = index;
        }


        protected void setItems(AlertDialog.Builder builder, CharSequence[] items, final DialogInterface.OnClickListener listener) {
            // Clicks go to the base listener, which runs the command and closes the dialog unless
            // a positive button exists; a click does not update _currentIndex.
            builder.setSingleChoiceItems(items, _currentIndex, listener);
        }
    }



    // -----------------------------------------------------------------------------
    // Callback on show menu

    public interface OnShowMenuListener {
        void onShowMenu(MightyMenu menu);
        void onDismissMenu(MightyMenu menu);
    }
}
